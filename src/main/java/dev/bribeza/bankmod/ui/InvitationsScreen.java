/*
 * Shows the player's invitations page by page and sends list, resend or cancel actions to one
 * endpoint. act posts the action, drops presses while a request is in flight and applies the
 * answer on the client thread. After a successful resend or cancel it refreshes accounts and lists
 * again. init runs on every rebuild and makes buttons only for pending rows on the current page. A
 * cancel takes two presses, tracked by confirmId.
 */
package dev.bribeza.bankmod.ui;

import com.google.gson.JsonObject;

import dev.bribeza.bankmod.BankModClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lists the player's invitations and lets pending ones be resent or cancelled. */
public final class InvitationsScreen extends Screen {
	private final Screen parent;
	private List<JsonObject> invitations = List.of();
	private String message = "";
	/**
	 * Invitation whose cancel button is armed; it is cleared when the page changes and after a
	 * successful action.
	 */
	private String confirmId;
	private boolean loading;
	private boolean failed;
	/**
	 * init runs again on each rebuild, so this flag makes only the first run fetch the list.
	 */
	private boolean requested;
	private int page;
	private int x;
	private int y;
	private int w;
	private int h;
	private int slots;

	public InvitationsScreen(Screen parent) {
		super(Component.translatable("bankmod.invites.title"));
		this.parent = parent;
	}

	boolean hasProblem() {
		return failed;
	}

	boolean isLoading() {
		return loading;
	}

	int pendingCount() {
		// Counts every loaded invitation, not only those on the current page.
		return (int) invitations.stream().filter(row -> "pending".equals(row.get("status").getAsString())).count();
	}

	private String tr(String key) {
		return Component.translatable(key).getString();
	}

	@Override
	protected void init() {
		w = Math.min(420, width - 16);
		h = Math.min(268, height - 16);
		x = (width - w) / 2;
		y = (height - h) / 2;
		// For example a 300 px tall screen gives h = 268 and (268 - 100) / 46 = 3 slots; a very
		// short screen still gets 1.
		slots = Math.max(1, (h - 100) / 46);
		// Keeps page valid after the list shrinks: 7 rows at 3 slots allow pages 0 to 2, and an
		// empty list gives page 0.
		page = Math.min(page, Math.max(0, (invitations.size() - 1) / slots));
		for (int i = 0; i < slots && page * slots + i < invitations.size(); i++) {
			JsonObject row = invitations.get(page * slots + i);
			String id = row.get("invitation_id").getAsString();
			// Rows that are not pending get no buttons, but rowY still uses i, so buttons stay in
			// line with the rows drawn later.
			if (!"pending".equals(row.get("status").getAsString())) continue;
			int rowY = y + 44 + i * 46;
			// First press arms the cancel, the second one sends it.
			BankButton cancel = addRenderableWidget(new BankButton(x + w - 84, rowY + 14, 76, 16,
					Component.translatable(id.equals(confirmId) ? "bankmod.pay.confirm" : "bankmod.invites.cancel"),
					() -> {
						if (!id.equals(confirmId)) {
							confirmId = id;
							rebuildWidgets();
						} else act("cancel", id);
					}));
			// Buttons are disabled while a request runs, matching the guard in act.
			cancel.active = !loading;
			BankButton resend = addRenderableWidget(new BankButton(x + w - 164, rowY + 14, 76, 16,
					Component.translatable("bankmod.invites.resend"), () -> act("resend", id)));
			resend.active = !loading;
		}
		BankButton reload = addRenderableWidget(new BankButton(x + 8, y + h - 27, 76, 18,
				Component.translatable("bankmod.retry"), () -> act("list", null)));
		reload.active = !loading;
		BankButton prev = addRenderableWidget(new BankButton(x + 88, y + h - 27, 34, 18, Component.literal("<"), () -> {
			page--;
			confirmId = null;
			rebuildWidgets();
		}));
		prev.active = !loading && page > 0;
		BankButton next = addRenderableWidget(new BankButton(x + 126, y + h - 27, 34, 18, Component.literal(">"), () -> {
			page++;
			confirmId = null;
			rebuildWidgets();
		}));
		// Next is enabled only while rows remain past this page.
		next.active = !loading && (page + 1) * slots < invitations.size();
		addRenderableWidget(new BankButton(x + w - 84, y + h - 27, 76, 18, Component.translatable("bankmod.settings.done"),
				this::onClose));
		if (!requested) {
			requested = true;
			act("list", null);
		}
	}

	private void act(String action, String id) {
		// Any call made while a request is in flight is ignored.
		if (loading) return;
		loading = true;
		failed = false;
		message = tr("bankmod.loading");
		JsonObject body = new JsonObject();
		body.addProperty("action", action);
		if (id != null) body.addProperty("invitation_id", id);
		// A null answer is treated as offline, and any answer that is not ok is described into
		// message.
		BankModClient.session().post("/v1/mod/invitations", body).whenComplete((answer, error) -> minecraft.execute(() -> {
			loading = false;
			if (answer == null || !answer.ok()) {
				failed = true;
				message = Problems.describe(answer == null ? "offline" : answer.reason(),
						answer == null ? null : answer.error());
			} else if ("list".equals(action)) {
				List<JsonObject> values = new ArrayList<>();
				// A body without the array gives an empty list.
				if (answer.body().has("invitations"))
					answer.body().getAsJsonArray("invitations").forEach(value -> values.add(value.getAsJsonObject()));
				invitations = List.copyOf(values);
				message = invitations.isEmpty() ? tr("bankmod.invites.empty") : "";
			} else {
				confirmId = null;
				BankModClient.state().refreshAccounts(true);
				// loading is already false here, so this list request goes through.
				act("list", null);
			}
			rebuildWidgets();
		}));
		// Rebuilding right away disables the buttons while the request is in flight.
		rebuildWidgets();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
		g.fill(0, 0, width, height, BankSkin.fade(0xFF0A0907, 0.45));
		BankSkin.panel(g, x, y, w, h, BankPalette.GOLD_DIM);
		g.text(font, title, x + 8, y + 10, BankPalette.GOLD_BRIGHT, false);
		g.text(font, BankSkin.clip(font, tr("bankmod.invites.how"), w - 16), x + 8, y + 25, BankPalette.MUTED, false);
		for (int i = 0; i < slots && page * slots + i < invitations.size(); i++) {
			JsonObject row = invitations.get(page * slots + i);
			int rowY = y + 44 + i * 46;
			String who = row.get("recipient_name").getAsString() + " · " + row.get("discord_id").getAsString();
			g.text(font, BankSkin.clip(font, who, w - 16), x + 8, rowY, BankPalette.INK, false);
			String status = tr("bankmod.invites.state." + row.get("status").getAsString());
			if ("pending".equals(row.get("status").getAsString()))
				status += " · " + tr("bankmod.invites.delivery." + row.get("delivery").getAsString());
			String amount = Money.amount(row.get("amount").getAsLong());
			// Clipped to w - 180 so the text stops before the resend and cancel buttons.
			g.text(font, BankSkin.clip(font, amount + " · " + status, w - 180), x + 8, rowY + 17, BankPalette.MUTED, false);
		}
		// This line shows the loading text, the empty-list text or an error.
		g.text(font, BankSkin.clip(font, message, w - 16), x + 8, y + h - 43, BankPalette.WARNING, false);
		// The widgets are drawn after the rows, so they sit on top.
		super.extractRenderState(g, mx, my, delta);
	}

	@Override public void onClose() { minecraft.gui.setScreen(parent); }
	@Override public boolean isPauseScreen() { return false; }
}
