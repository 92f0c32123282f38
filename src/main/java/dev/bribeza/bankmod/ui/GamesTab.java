/*
 * Lists the account's linked devices and lets the player sign out other devices. load fetches the
 * list from the session, then applies the result on the client thread, storing either the devices
 * or a described problem before calling rebuild(). init and draw each work out the same row count
 * from the area height, so buttons line up with the rows that draw paints. revoke posts the
 * sign-out, then reloads the list.
 */
package dev.bribeza.bankmod.ui;

import com.google.gson.JsonObject;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.ClientIdentity;
import dev.bribeza.bankmod.core.Models;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Linked devices, with a sign-out button for every device but this one. */
final class GamesTab extends BankTab {
	private static final int ROW = 30;

	private final BankSession session = BankModClient.session();
	private List<Models.Device> devices = List.of();
	private boolean loading;
	private String problem;

	@Override
	String titleKey() {
		return "bankmod.tab.games";
	}

	List<Models.Device> devices() {
		return devices;
	}

	boolean loading() {
		return loading;
	}

	boolean hasProblem() {
		return problem != null;
	}

	@Override
	protected void init() {
		// Rows of 30 px fit after a 6 px margin; for example a height of 100 gives 94 / 30 = 3
		// rows. draw uses the same formula, so the two must change together.
		int slots = Math.max(0, (area.height() - 6) / ROW);
		for (int i = 0; i < Math.min(slots, devices.size()); i++) {
			Models.Device device = devices.get(i);
			// Skipped rows still advance i, so each button stays on its own device's row.
			if (device.thisDevice()) continue;
			int rowY = area.y() + 4 + i * ROW;
			add(new BankButton(area.right() - 82, rowY + 4, 72, 19, Component.translatable("bankmod.devices.signout"),
					() -> revoke(device)));
		}
	}

	@Override
	void load(boolean force) {
		// Clearing problem here means a new load hides any earlier error until this request fails
		// again.
		loading = true;
		problem = null;
		// The callback runs on the network side, so every field change is moved onto the client
		// thread through execute.
		session.get("/v1/mod/devices").whenComplete((response, error) -> Minecraft.getInstance().execute(() -> {
			loading = false;
			// With no response at all the key "offline" is described; on failure devices keeps the
			// previous list.
			if (error != null || response == null || !response.ok()) {
				problem = Problems.describe(response == null ? "offline" : response.reason(),
						response == null ? null : response.error());
			} else {
				devices = Models.devices(response.body());
			}
			rebuild();
		}));
	}

	private void revoke(Models.Device device) {
		loading = true;
		session.post("/v1/mod/devices/" + device.deviceId() + "/revoke", new JsonObject())
				.whenComplete((response, error) -> Minecraft.getInstance().execute(() -> {
					// This must run before problem is set, because load clears problem as it
					// starts.
					load(true);
					// A refused or failed sign-out is shown under the list that load keeps.
					if (error != null || response == null || !response.ok()) {
						problem = Problems.describe(response == null ? "offline" : response.reason(), response == null ? null : response.error());
					}
				}));
	}

	@Override
	void draw(GuiGraphicsExtractor g, int mx, int my) {
		Font font = area.font();
		if (devices.isEmpty()) {
			// An empty list shows the problem first, then the loading text, then the no-devices
			// text.
			String empty = problem != null ? problem : loading ? tr("bankmod.loading") : tr("bankmod.devices.none");
			status(g, empty, problem != null ? BankPalette.WARNING : BankPalette.FAINT, area.x() + 7, area.y() + 6, area.width() - 14, 3);
			return;
		}
		int slots = Math.max(0, (area.height() - 6) / ROW);
		for (int i = 0; i < Math.min(slots, devices.size()); i++) {
			Models.Device device = devices.get(i);
			int y = area.y() + 4 + i * ROW;
			g.fill(area.x() + 5, y, area.right() - 5, y + ROW - 3, BankPalette.PANEL);
			String label = device.thisDevice() ? BankModClient.deviceLabel() : ClientIdentity.stored(device.label());
			// The tooltip appears only while the name line is hovered and the label is wider than
			// its clip width.
			if (mx >= area.x() + 10 && mx < area.right() - 90 && my >= y && my < y + 14
					&& font.width(label) > area.width() - 100)
				g.setTooltipForNextFrame(font, Component.literal(label), mx, my);
			g.text(font, area.text().clip(font, label, area.width() - 100), area.x() + 10, y + 4, BankPalette.INK, false);
			String seen = tr("bankmod.devices.detail", Models.shortTime(device.lastSeenAt()));
			g.text(font, area.text().clip(font, seen, area.width() - 100), area.x() + 10, y + 15, BankPalette.MUTED, false);
			if (device.thisDevice())
				BankSkin.chip(g, font, area.right() - 10, y + 7, tr("bankmod.devices.this"), BankPalette.GOLD, BankPalette.GOLD_DIM);
		}
		// With rows showing, an error goes on one line at the bottom of the area.
		if (problem != null)
			g.text(font, area.text().clip(font, problem, area.width() - 14), area.x() + 7, area.bottom() - 12,
					BankPalette.WARNING, false);
	}
}
