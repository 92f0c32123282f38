/*
 * Holds the client's display and notification settings in volatile fields, loads them once from
 * preferences.json in the given folder, and writes the whole set back after each setter. A save
 * writes a temporary file in the same folder and moves it over the old one, atomically where the
 * file system allows, and save is synchronized so concurrent setters do not interleave their
 * writes. Unless previews are on, the UI style is forced to REFINED and saved at startup. It also
 * picks which account the widget and scoreboard show from a live account list, falling back to the
 * primary account and then to the first.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Preferences {
	private final Path file;
	private final boolean uiPreviews;
	/**
	 * Card positions are fractions kept within 0 to 1 by clamp, both on load and on every move.
	 */
	private volatile double widgetX = 0.02;
	private volatile double widgetY = 0.04;
	/**
	 * Null until an account is chosen; it may name an account no longer in the list, in which case
	 * pick() falls back.
	 */
	private volatile String widgetAccount;
	private volatile double pauseX = 0.0;
	private volatile double pauseY = 0.0;
	private volatile boolean balancesHidden;
	private volatile boolean notifyIncoming = true;
	private volatile boolean notifyRequests = true;
	private volatile boolean inventoryCard = true;
	private volatile boolean pauseCard = true;
	private volatile boolean scoreboardBank = true;
	private volatile UiStyle uiStyle = UiStyle.CURRENT;
	/**
	 * Null means never chosen and defers to the primary-or-first default; an empty set means the
	 * player deselected everything. save() leaves the key out only when it is null.
	 */
	private volatile Set<String> scoreboardAccounts;

	/**
	 * Cap on remembered recipients, applied both when loading and in rememberRecipient.
	 */
	private static final int RECENT = 8;

	/** Newest first, capped at RECENT. */
	private volatile List<String> recentRecipients = List.of();

	public Preferences(Path folder) {
		this(folder, false);
	}

	/**
	 * load() runs before the style check, so a stored style other than REFINED is overridden when
	 * previews are off and save() rewrites the file with REFINED.
	 */
	public Preferences(Path folder, boolean uiPreviews) {
		this.uiPreviews = uiPreviews;
		file = folder.resolve("preferences.json");
		load();
		if (!uiPreviews && uiStyle != UiStyle.REFINED) {
			uiStyle = UiStyle.REFINED;
			save();
		}
	}

	public double widgetX() { return widgetX; }
	public double widgetY() { return widgetY; }
	public String widgetAccount() { return widgetAccount; }
	public double pauseX() { return pauseX; }
	public double pauseY() { return pauseY; }
	public boolean balancesHidden() { return balancesHidden; }
	public boolean notifyIncoming() { return notifyIncoming; }
	public void notifyIncoming(boolean on) {
		notifyIncoming = on;
		save();
	}

	public boolean notifyRequests() { return notifyRequests; }
	public void notifyRequests(boolean on) {
		notifyRequests = on;
		save();
	}

	public boolean inventoryCard() { return inventoryCard; }
	public void inventoryCard(boolean on) {
		inventoryCard = on;
		save();
	}

	public boolean pauseCard() { return pauseCard; }
	public void pauseCard(boolean on) {
		pauseCard = on;
		save();
	}

	public boolean scoreboardBank() { return scoreboardBank; }

	public UiStyle uiStyle() { return uiStyle; }

	public boolean uiPreviews() { return uiPreviews; }

	public void uiStyle(UiStyle style) {
		// With previews on, a null style becomes CURRENT; with them off every request becomes
		// REFINED.
		uiStyle = uiPreviews ? (style == null ? UiStyle.CURRENT : style) : UiStyle.REFINED;
		save();
	}

	public void scoreboardBank(boolean on) {
		scoreboardBank = on;
		save();
	}

	/** Account UUIDs to show in the scoreboard. Unset defaults to the primary account, else the first. */
	public Set<String> scoreboardAccounts(List<Models.Account> accounts) {
		// An explicit selection, even an empty one, is returned as stored.
		if (scoreboardAccounts != null) {
			return scoreboardAccounts;
		}
		// The first primary account wins, then the first in the list; an empty list gives an empty
		// set.
		Models.Account first = accounts.stream().filter(Models.Account::primary)
				.findFirst().orElse(accounts.isEmpty() ? null : accounts.getFirst());
		return first == null ? Set.of() : Set.of(first.uuid());
	}

	public void scoreboardAccount(String uuid, boolean selected, List<Models.Account> accounts) {
		// Starts from the effective selection, so the first toggle keeps the default: with default
		// {A}, selecting B stores {A, B}.
		Set<String> next = new HashSet<>(scoreboardAccounts(accounts));
		if (selected) {
			next.add(uuid);
		} else {
			next.remove(uuid);
		}
		// Stored as an immutable copy, so a set handed out by scoreboardAccounts cannot be changed
		// from outside.
		scoreboardAccounts = Set.copyOf(next);
		save();
	}

	public List<String> recentRecipients() { return recentRecipients; }

	public void rememberRecipient(String to) {
		if (to == null || to.isBlank()) {
			return;
		}
		// The trimmed name goes first and any older entry equal to it ignoring case is dropped;
		// for example [bob, Ann] with "ann" becomes [ann, bob]. Copying stops once 8 are held.
		String trimmed = to.trim();
		List<String> next = new ArrayList<>(RECENT);
		next.add(trimmed);
		for (String old : recentRecipients) {
			if (next.size() >= RECENT) {
				break;
			}
			if (!old.equalsIgnoreCase(trimmed)) {
				next.add(old);
			}
		}
		recentRecipients = List.copyOf(next);
		save();
	}

	/**
	 * Only the two card positions go back to their defaults; toggles and the chosen account are
	 * kept.
	 */
	public void resetCards() {
		widgetX = 0.02;
		widgetY = 0.04;
		pauseX = 0.0;
		pauseY = 0.0;
		save();
	}

	public void movePauseCard(double x, double y) {
		pauseX = clamp(x);
		pauseY = clamp(y);
		save();
	}

	public void hideBalances(boolean hidden) {
		balancesHidden = hidden;
		save();
	}

	public void moveWidget(double x, double y) {
		widgetX = clamp(x);
		widgetY = clamp(y);
		save();
	}

	public void chooseAccount(String accountUuid) {
		// A null account or the one already stored returns early, so no file write happens.
		if (accountUuid == null || accountUuid.equals(widgetAccount)) {
			return;
		}
		widgetAccount = accountUuid;
		save();
	}

	/**
	 * Moves the widget to the next account in list order, wrapping round.
	 */
	public void cycle(List<Models.Account> accounts) {
		// With fewer than two accounts there is nothing to move to.
		if (accounts.size() < 2) {
			return;
		}
		// pick() returns an element of this list, so indexOf finds it; with three accounts and the
		// shown one at index 2, (2 + 1) % 3 wraps to 0.
		int index = accounts.indexOf(pick(accounts));
		chooseAccount(accounts.get((index + 1) % accounts.size()).uuid());
	}

	/** The account shown for a list: the remembered one when still held, then primary, then any. */
	public Models.Account pick(List<Models.Account> accounts) {
		// A single pass: a match on the remembered UUID returns at once; otherwise the first
		// primary, then the first account. An empty list gives null.
		Models.Account first = null;
		Models.Account primary = null;
		for (Models.Account account : accounts) {
			if (account.uuid().equals(widgetAccount)) {
				return account;
			}
			if (first == null) {
				first = account;
			}
			if (primary == null && account.primary()) {
				primary = account;
			}
		}
		return primary != null ? primary : first;
	}

	/**
	 * NaN and infinities become 0.0; for example 1.4 becomes 1.0 and -0.2 becomes 0.0.
	 */
	private static double clamp(double value) {
		return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
	}

	private void load() {
		// A missing file leaves every default in place.
		if (!Files.isRegularFile(file)) {
			return;
		}
		try {
			// An error partway through keeps the values already read and defaults for the rest.
			JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
			if (json.has("ui_style") && json.get("ui_style").isJsonPrimitive()) {
				uiStyle = UiStyle.fromId(json.get("ui_style").getAsString());
			}
			if (json.has("widget_x")) { widgetX = clamp(json.get("widget_x").getAsDouble()); }
			if (json.has("widget_y")) { widgetY = clamp(json.get("widget_y").getAsDouble()); }
			if (json.has("pause_x")) { pauseX = clamp(json.get("pause_x").getAsDouble()); }
			if (json.has("pause_y")) { pauseY = clamp(json.get("pause_y").getAsDouble()); }
			if (json.has("balances_hidden")) { balancesHidden = json.get("balances_hidden").getAsBoolean(); }
			if (json.has("notify_incoming")) { notifyIncoming = json.get("notify_incoming").getAsBoolean(); }
			if (json.has("notify_requests")) { notifyRequests = json.get("notify_requests").getAsBoolean(); }
			if (json.has("inventory_card")) { inventoryCard = json.get("inventory_card").getAsBoolean(); }
			if (json.has("pause_card")) { pauseCard = json.get("pause_card").getAsBoolean(); }
			if (json.has("scoreboard_bank")) { scoreboardBank = json.get("scoreboard_bank").getAsBoolean(); }
			// Only string elements are kept; numbers and other values in the array are skipped.
			if (json.has("scoreboard_accounts") && json.get("scoreboard_accounts").isJsonArray()) {
				Set<String> loaded = new HashSet<>();
				for (JsonElement item : json.getAsJsonArray("scoreboard_accounts")) {
					if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
						loaded.add(item.getAsString());
					}
				}
				scoreboardAccounts = Set.copyOf(loaded);
			}
			// Reading stops at RECENT even if the file holds more; non-primitive items are
			// skipped.
			if (json.has("recent_to") && json.get("recent_to").isJsonArray()) {
				List<String> loaded = new ArrayList<>();
				for (JsonElement item : json.getAsJsonArray("recent_to")) {
					if (loaded.size() >= RECENT) {
						break;
					}
					if (item.isJsonPrimitive()) {
						loaded.add(item.getAsString());
					}
				}
				recentRecipients = List.copyOf(loaded);
			}
			if (json.has("widget_account") && !json.get("widget_account").isJsonNull()) {
				widgetAccount = json.get("widget_account").getAsString();
			}
		} catch (IOException | RuntimeException ignored) {
			// Unreadable preferences fall back to the defaults.
		}
	}

	/**
	 * Writes a full snapshot each time, including keys with default values.
	 */
	private synchronized void save() {
		JsonObject json = new JsonObject();
		json.addProperty("ui_style", uiStyle.id());
		json.addProperty("widget_x", widgetX);
		json.addProperty("widget_y", widgetY);
		json.addProperty("widget_account", widgetAccount);
		json.addProperty("pause_x", pauseX);
		json.addProperty("pause_y", pauseY);
		json.addProperty("balances_hidden", balancesHidden);
		json.addProperty("notify_incoming", notifyIncoming);
		json.addProperty("notify_requests", notifyRequests);
		json.addProperty("inventory_card", inventoryCard);
		json.addProperty("pause_card", pauseCard);
		json.addProperty("scoreboard_bank", scoreboardBank);
		if (scoreboardAccounts != null) {
			JsonArray selected = new JsonArray();
			// Sorted so the same selection always writes the same file content.
			scoreboardAccounts.stream().sorted().forEach(selected::add);
			json.add("scoreboard_accounts", selected);
		}
		JsonArray recent = new JsonArray();
		recentRecipients.forEach(recent::add);
		json.add("recent_to", recent);
		try {
			Files.createDirectories(file.getParent());
			// The temporary file sits in the target folder so the move stays on one file system,
			// where an atomic rename is possible.
			Path temporary = Files.createTempFile(file.getParent(), "preferences", ".tmp");
			try {
				Files.writeString(temporary, json.toString(), StandardCharsets.UTF_8);
				try {
					// Where the file system cannot move atomically, a plain replacing move is used
					// instead.
					Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException ignored) {
					Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				// After a successful move the temporary file is gone and this does nothing; after
				// a failed write or move it removes the leftover.
				Files.deleteIfExists(temporary);
			}
		} catch (IOException ignored) {
			// A failed save is ignored; the settings stay in memory.
		}
	}
}
