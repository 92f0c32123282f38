package dev.bribeza.bankmod.core;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class Payments {
	/** The largest payment accepted, in cents. */
	private static final long MAX_CENTS = 30_000_000 * 10_000L;

	private final BankSession session;
	private final BankState state;

	/**
	 * What the bot returned when asked about a payment, before anything is committed.
	 */
	public record Review(String fromAccount, long toNumber, String toName, long amountCents,
			String amountDisplay, boolean enough, String entryUuid, boolean invitation, String discordId) {}

	public record Outcome(boolean sent, String reason, String message, String balanceDisplay) {}

	public record Reviewed(Review review, Outcome refusal) {}

	public Payments(BankSession session, BankState state) {
		this.session = session;
		this.state = state;
	}

	/**
	 * Parses what the player typed into cents, or -1 when it is not a positive
	 * amount within the cap.
	 *
	 * <p>A fraction finer than a cent rounds half up, so {@code 0.005} becomes one
	 * cent while {@code 0.004} comes to nothing and is refused.
	 */
	public static long cents(String typed) {
		if (typed == null) {
			return -1;
		}
		// Commas and dollar signs are stripped, so "$1,234.5" gives 123450 cents. BigDecimal also
		// accepts exponents such as "1e3".
		String cleaned = typed.replace(",", "").replace("$", "").trim();
		if (cleaned.isEmpty()) {
			return -1;
		}
		try {
			BigDecimal value = new BigDecimal(cleaned);
			// Rounding can still bring a positive value to zero, hence the second check below.
			if (value.signum() <= 0) {
				return -1;
			}
			// longValueExact throws ArithmeticException when the value does not fit a long. That
			// is caught below and refused.
			long cents = value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
			return cents > 0 && cents <= MAX_CENTS ? cents : -1;
		} catch (NumberFormatException | ArithmeticException error) {
			return -1;
		}
	}

	/**
	 * First half of a payment: asks the bot to look at it, commits nothing.
	 */
	public CompletableFuture<Reviewed> review(String fromAccount, String to, long cents) {
		JsonObject body = new JsonObject();
		body.addProperty("from_account", fromAccount);
		body.addProperty("to", to);
		body.addProperty("amount_cents", cents);
		return session.post("/v1/mod/transfers/review", body).thenApply(response -> {
			if (response.status() != 200) {
				return new Reviewed(null, problem(response));
			}
			// A missing "enough" reads as true, a missing "invitation" as false, and a missing
			// to_account_number as 0.
			return new Reviewed(new Review(fromAccount,
					response.body().has("to_account_number") ? response.body().get("to_account_number").getAsLong() : 0L,
					response.text("to_name"), cents, response.text("amount_display"),
					!response.body().has("enough") || response.body().get("enough").getAsBoolean(),
					UUID.randomUUID().toString(),
					response.body().has("invitation") && response.body().get("invitation").getAsBoolean(),
					response.text("discord_id")),
					null);
		});
	}

	/**
	 * Second half of a payment: commits it, under the entry UUID chosen at review.
	 */
	public CompletableFuture<Outcome> send(Review review) {
		JsonObject body = new JsonObject();
		body.addProperty("from_account", review.fromAccount());
		body.addProperty("to_account_number", review.toNumber());
		body.addProperty("amount_cents", review.amountCents());
		body.addProperty("entry_uuid", review.entryUuid());
		if (review.invitation()) {
			body.addProperty("action", "create");
			body.addProperty("discord_id", review.discordId());
		}
		// Invitations go to their own endpoint with action "create" and the Discord id.
		return session.post(review.invitation() ? "/v1/mod/invitations" : "/v1/mod/transfers", body).thenApply(response -> {
			if (response.status() != 200) {
				return problem(response);
			}
			// Cached accounts and the source ledger are refreshed only after a payment succeeds.
			state.refreshAccounts(true);
			state.refreshLedger(review.fromAccount(), true);
			return new Outcome(true, null, null, response.text("balance_display"));
		});
	}

	private static Outcome problem(BankApi.Response response) {
		// A refusal always carries a reason, "unknown" when the bot gave none.
		String reason = response.reason() == null ? "unknown" : response.reason();
		return new Outcome(false, reason, response.error(), null);
	}
}
