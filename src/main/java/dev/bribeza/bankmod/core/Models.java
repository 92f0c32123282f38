/*
 * Turns JSON response bodies into immutable records for accounts, ledger entries, devices, debts,
 * bond holdings, coin requests and payment requests, and formats action names and timestamps for
 * display. Each parser walks the array under one fixed key through array(), which yields an empty
 * array for a null body or a missing or non-array value, so these parsers return empty lists
 * rather than failing. Single fields go through text, number and nullableNumber, which turn an
 * absent or JSON-null value into null or 0. entries() sets each entry's direction from the balance
 * of the entry after it, so the order of the array matters.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Models {
	private Models() {}

	/**
	 * The balance comes both as cents and as a display string from the response; primary is true
	 * only when is_primary_holder is present, not null and true.
	 */
	public record Account(String uuid, long number, String name, long balanceCents,
			String balanceDisplay, String status, String role, boolean primary) {}

	/**
	 * direction is 1 for money in, -1 for money out and 0 when direction() cannot settle it;
	 * balanceAfterCents is boxed so a missing balance stays null instead of reading as 0.
	 */
	public record Entry(String action, long amountCents, String amountDisplay,
			Long balanceAfterCents, String balanceAfterDisplay, String note,
			String createdAt, int direction) {}

	/**
	 * Consulted by direction() only after the running balances fail to decide; an action in
	 * neither set gives 0.
	 */
	private static final Set<String> INCOMING = Set.of(
			"transfer_in", "deposit", "deposit_surplus", "interest", "interest_savings",
			"loan_issued", "bond_sold", "bond_resale", "bond_matured", "bond_matures",
			"withdraw_refund", "withdrawal_refunded", "refund", "account_reopened", "payout", "coinback");

	private static final Set<String> OUTGOING = Set.of(
			"transfer_out", "withdraw", "withdrawal_filed", "donate", "debt_payment",
			"bond_buy", "bond_buy_secondary", "bet_placed", "account_closed", "account_closed_in_credit");

	public record Device(String deviceId, String label, String minecraftName,
			String activatedAt, String lastSeenAt, boolean thisDevice) {}

	public record Debt(String reference, long amountCents, String amountDisplay,
			long minimumCents, String minimumDisplay, String interestRate, String createdAt) {}

	public record Bond(String id, String name, long quantity, long priceCents,
			String priceDisplay, String interestRate, String maturityDate, boolean listed) {}

	public record Bonds(long totalCents, String totalDisplay, List<Bond> holdings) {}

	public record CoinRequest(String uuid, long accountNumber, String type, long amountCents,
			String amountDisplay, String status, String requestedAt, String note) {}

	public record PaymentRequest(String uuid, boolean incoming, String status, long amountCents,
			String amountDisplay, String note, String createdAt, String expiresAt,
			String requesterName, String payerName, long toNumber, String toName) {
		/**
		 * The constant comes first, so a null status gives false rather than throwing.
		 */
		public boolean pending() { return "pending".equals(status); }
	}

	public record PaymentRequests(List<PaymentRequest> incoming, List<PaymentRequest> outgoing) {}

	public static List<Account> accounts(JsonObject body) {
		List<Account> out = new ArrayList<>();
		// A missing accounts key means no iterations and an empty list; an element that is not an
		// object makes getAsJsonObject throw.
		for (JsonElement element : array(body, "accounts")) {
			JsonObject a = element.getAsJsonObject();
			out.add(new Account(text(a, "account_uuid"), number(a, "account_number"),
					text(a, "display_name"), number(a, "balance_cents"),
					text(a, "balance_display"), text(a, "status"), text(a, "role"),
					a.has("is_primary_holder") && !a.get("is_primary_holder").isJsonNull() && a.get("is_primary_holder").getAsBoolean()));
		}
		return out;
	}

	/**
	 * Ledger entries, newest first. The direction is read off the running balance
	 * against the next (older) entry, with the action lists only as a fallback for
	 * anything the balances cannot settle.
	 */
	public static List<Entry> entries(JsonObject body) {
		// All entries are collected first so each one can read the balance of its neighbour at i +
		// 1.
		List<JsonObject> raw = new ArrayList<>();
		for (JsonElement element : array(body, "entries")) {
			raw.add(element.getAsJsonObject());
		}
		List<Entry> out = new ArrayList<>();
		for (int i = 0; i < raw.size(); i++) {
			JsonObject e = raw.get(i);
			String action = text(e, "action");
			long amount = number(e, "amount_cents");
			Long after = nullableNumber(e, "balance_after_cents");
			// The last entry has no older neighbour, so before is null and its direction comes
			// from the action sets alone.
			Long before = i + 1 < raw.size() ? nullableNumber(raw.get(i + 1), "balance_after_cents") : null;
			out.add(new Entry(action, amount, text(e, "amount_display"), after,
					text(e, "balance_after_display"), text(e, "note"), text(e, "created_at"),
					direction(action, amount, before, after)));
		}
		return out;
	}

	/**
	 * Example: before 1000, amount 250, after 1250 gives 1; after 750 gives -1; after 900 matches
	 * neither and falls through to the action. With amount 0 and an unchanged balance the first
	 * test matches, so the result is 1.
	 */
	static int direction(String action, long amount, Long before, Long after) {
		if (before != null && after != null) {
			if (before + amount == after) {
				return 1;
			}
			if (before - amount == after) {
				return -1;
			}
		}
		// Set.of sets throw on contains(null), so a null action has to return before the lookups.
		if (action == null) {
			return 0;
		}
		if (INCOMING.contains(action)) {
			return 1;
		}
		if (OUTGOING.contains(action)) {
			return -1;
		}
		return 0;
	}

	public static List<Device> devices(JsonObject body) {
		List<Device> out = new ArrayList<>();
		for (JsonElement element : array(body, "devices")) {
			JsonObject d = element.getAsJsonObject();
			out.add(new Device(text(d, "device_id"), text(d, "label"), text(d, "minecraft_name"),
					text(d, "activated_at"), text(d, "last_seen_at"),
					d.has("this_device") && d.get("this_device").getAsBoolean()));
		}
		return out;
	}

	public static List<Debt> debts(JsonObject body) {
		List<Debt> out = new ArrayList<>();
		for (JsonElement element : array(body, "debts")) {
			JsonObject d = element.getAsJsonObject();
			out.add(new Debt(text(d, "reference_id"), number(d, "amount_cents"),
					text(d, "amount_display"), number(d, "minimum_payment_cents"),
					text(d, "minimum_payment_display"), text(d, "interest_rate"), text(d, "created_at")));
		}
		return out;
	}

	public static Bonds bonds(JsonObject body) {
		List<Bond> out = new ArrayList<>();
		for (JsonElement element : array(body, "holdings")) {
			JsonObject b = element.getAsJsonObject();
			out.add(new Bond(text(b, "id"), text(b, "bond_name"), number(b, "quantity"),
					number(b, "purchase_price_cents"), text(b, "purchase_price_display"),
					text(b, "interest_rate"), text(b, "maturity_date"),
					b.has("is_listed") && !b.get("is_listed").isJsonNull() && b.get("is_listed").getAsBoolean()));
		}
		// A null body gives total 0 and a null display beside the empty holdings list.
		return new Bonds(body == null ? 0 : number(body, "total_value_cents"),
				body == null ? null : text(body, "total_value_display"), out);
	}

	public static List<CoinRequest> coinRequests(JsonObject body) {
		List<CoinRequest> out = new ArrayList<>();
		for (JsonElement element : array(body, "requests")) {
			JsonObject r = element.getAsJsonObject();
			out.add(new CoinRequest(text(r, "request_uuid"), number(r, "account_number"),
					text(r, "request_type"), number(r, "amount_cents"), text(r, "amount_display"),
					text(r, "status"), text(r, "requested_at"), text(r, "note")));
		}
		return out;
	}

	public static PaymentRequests paymentRequests(JsonObject body) {
		return new PaymentRequests(paymentRequestList(body, "incoming"),
				paymentRequestList(body, "outgoing"));
	}

	/**
	 * Shared by the incoming and outgoing keys so both lists are parsed the same way.
	 */
	private static List<PaymentRequest> paymentRequestList(JsonObject body, String key) {
		List<PaymentRequest> out = new ArrayList<>();
		for (JsonElement element : array(body, key)) {
			out.add(paymentRequest(element.getAsJsonObject()));
		}
		return out;
	}

	public static PaymentRequest paymentRequest(JsonObject r) {
		// incoming is true only when direction is exactly "incoming"; any other or missing value
		// gives false.
		return new PaymentRequest(text(r, "request_uuid"), "incoming".equals(text(r, "direction")),
				text(r, "status"), number(r, "amount_cents"), text(r, "amount_display"),
				text(r, "note"), text(r, "created_at"), text(r, "expires_at"),
				text(r, "requester_name"), text(r, "payer_name"),
				number(r, "to_account_number"), text(r, "to_account_name"));
	}

	/** "deposit_surplus" becomes the spaced "Deposit surplus". A missing action shows as N/A. */
	public static String actionLabel(String action) {
		// A null or whitespace-only action returns N/A; otherwise only the first character is
		// upper-cased and every underscore becomes a space.
		if (action == null || action.isBlank()) {
			return "N/A";
		}
		String spaced = action.replace('_', ' ');
		return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
	}

	private static final String[] MONTHS = {
			"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	/** An ISO timestamp as "14 Jul 21:22". Missing shows as N/A instead of claiming a date. */
	public static String shortTime(String stamp) {
		// Anything shorter than 16 characters cannot hold the date and minutes, so it is returned
		// unchanged unless null or blank.
		if (stamp == null || stamp.length() < 16) {
			return stamp == null || stamp.isBlank() ? "N/A" : stamp;
		}
		try {
			// Fixed positions: month at 5-6, day at 8-9, hours and minutes at 11-15. The day is
			// parsed to an int, so "07" prints as 7; a month outside 1-12 makes the array index
			// throw, which the catch turns into returning the raw stamp.
			int month = Integer.parseInt(stamp.substring(5, 7));
			int day = Integer.parseInt(stamp.substring(8, 10));
			return day + " " + MONTHS[month - 1] + " " + stamp.substring(11, 16);
		} catch (RuntimeException error) {
			return stamp;
		}
	}

	/**
	 * Returns a new empty array rather than null so every caller can loop without a check.
	 */
	private static JsonArray array(JsonObject body, String key) {
		JsonElement value = body == null ? null : body.get(key);
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
	}

	/**
	 * Objects and arrays yield null, as do absent and JSON-null values; other primitives are read
	 * as strings and passed through Clean.text.
	 */
	private static String text(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value != null && !value.isJsonNull() && value.isJsonPrimitive() ? Clean.text(value.getAsString()) : null;
	}

	/**
	 * Keeps a missing value as null so direction() can tell "unknown" from a real zero balance; a
	 * value that getAsLong cannot read throws and is not caught here.
	 */
	private static Long nullableNumber(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value != null && !value.isJsonNull() ? value.getAsLong() : null;
	}

	/**
	 * Same read as nullableNumber, but absent or null becomes 0.
	 */
	private static long number(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value != null && !value.isJsonNull() ? value.getAsLong() : 0L;
	}
}
