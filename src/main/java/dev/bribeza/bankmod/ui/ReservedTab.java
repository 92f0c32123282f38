/*
 * Lists reserved payment invitations fetched from the session's invitations endpoint, paged into
 * as many 48px cards as fit, with cancel and resend on pending ones. Every call goes through act,
 * which posts an action name and an optional id and does nothing while another call is loading. A
 * successful list replaces the rows, while a successful cancel or resend refreshes accounts and
 * lists again. Cancel takes two presses tracked by confirmId, which load and paging reset.
 * hasProblem, isLoading and pendingCount report state without changing it.
 */
package dev.bribeza.bankmod.ui;

import com.google.gson.JsonObject;

import dev.bribeza.bankmod.BankModClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Reserved payments: invitations held for their recipients until redeemed. */
final class ReservedTab extends BankTab {
    /**
     * Rows as the server sent them; a successful list replaces the whole list.
     */
    private List<JsonObject> invitations = List.of();
    private String message = "";
    /**
     * Id of the invitation whose cancel button now reads confirm.
     */
    private String confirmId;
    private boolean loading;
    private boolean failed;
    private int page;
    /**
     * Cards per page, set by init and reused by draw.
     */
    private int slots;

    /** @return the title key */
    @Override
    String titleKey() {
        return "bankmod.invites.title";
    }

    boolean hasProblem() {
        return failed;
    }

    boolean isLoading() {
        return loading;
    }

    int pendingCount() {
        // Counts pending rows across every page, not just the one shown.
        return (int) invitations.stream()
                .filter(row -> "pending".equals(row.get("status").getAsString())).count();
    }

    @Override
    protected void init() {
        // The 84px covers the header and footer, so a height of 220 gives (220 - 84) / 48 = 2
        // cards.
        slots = Math.max(1, (area.height() - 84) / 48);
        // Clamps to the last page that has rows: 5 rows and 2 slots give at most page 2, and an
        // empty list gives page 0.
        page = Math.min(page, Math.max(0, (invitations.size() - 1) / slots));
        // Each button takes half the inner width, capped at 76px.
        int half = Math.min(76, (area.width() - 20) / 2);
        for (int i = 0; i < slots && page * slots + i < invitations.size(); i++) {
            JsonObject row = invitations.get(page * slots + i);
            if ("pending".equals(row.get("status").getAsString())) {
                String id = row.get("invitation_id").getAsString();
                // Cards start 34px down, below the two header lines drawn at 6 and 20.
                int y = area.y() + 34 + i * 48;
                // The first press asks for confirmation; the second press cancels.
                BankButton cancel = add(new BankButton(area.x() + 7, y + 26, half, 16,
                        Component.translatable(id.equals(confirmId)
                                ? "bankmod.pay.confirm" : "bankmod.invites.cancel"),
                        () -> {
                            if (!id.equals(confirmId)) {
                                confirmId = id;
                                rebuild();
                            } else {
                                act("cancel", id);
                            }
                        }));
                cancel.active = !loading;
                BankButton resend = add(new BankButton(area.x() + 11 + half, y + 26, half, 16,
                        Component.translatable("bankmod.invites.resend"), () -> act("resend", id)));
                resend.active = !loading;
            }
        }

        // Footer row: refresh on the left, paging arrows on the right.
        int y = area.bottom() - 23;
        BankButton refresh = add(new BankButton(area.x() + 7, y, 70, 17,
                Component.translatable("bankmod.retry"), () -> act("list", null)));
        refresh.active = !loading;
        add(new BankButton(area.right() - 73, y, 28, 17, Component.literal("<"), () -> {
            page--;
            confirmId = null;
            rebuild();
        })).active = !loading && page > 0;
        // Enabled only while a later page has rows: with 5 rows and 2 slots, page 1 gives 4 < 5,
        // but page 2 gives 6 and is disabled.
        add(new BankButton(area.right() - 39, y, 28, 17, Component.literal(">"), () -> {
            page++;
            confirmId = null;
            rebuild();
        })).active = !loading && (page + 1) * slots < invitations.size();
    }

    @Override
    void load(boolean fresh) {
        confirmId = null;
        act("list", null);
    }

    private void act(String action, String id) {
        // A call made while another is loading is dropped, not queued.
        if (loading) return;
        loading = true;
        failed = false;
        message = tr("bankmod.loading");
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        if (id != null) body.addProperty("invitation_id", id);
        BankModClient.session().post("/v1/mod/invitations", body)
                .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                    // Cleared before the follow-up list call below, so act does not refuse it.
                    loading = false;
                    if (result != null && result.ok()) {
                        if ("list".equals(action)) {
                            List<JsonObject> next = new ArrayList<>();
                            if (result.body().has("invitations")) {
                                result.body().getAsJsonArray("invitations").forEach(value -> next.add(value.getAsJsonObject()));
                            }
                            // Stored as an unmodifiable copy, so the list cannot change after this
                            // point.
                            invitations = List.copyOf(next);
                            message = invitations.isEmpty() ? tr("bankmod.invites.empty") : "";
                        } else {
                            confirmId = null;
                            // Account balances may have changed, so reload them along with the list.
                            BankModClient.state().refreshAccounts(true);
                            act("list", null);
                        }
                    } else {
                        failed = true;
                        message = Problems.describe(result == null ? "offline" : result.reason(),
                                result == null ? null : result.error());
                    }
                    // Rebuilds only while the tab has an area to lay out in.
                    if (area != null) rebuild();
                }));
        if (area != null) rebuild();
    }

    @Override
    void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(area.font(), "Reserved payments", area.x() + 7, area.y() + 6, BankPalette.GOLD_BRIGHT, false);
        g.text(area.font(), BankSkin.clip(area.font(), "Unclaimed payments, held until redeemed",
                area.width() - 14), area.x() + 7, area.y() + 20, BankPalette.MUTED, false);
        // Same page arithmetic as init, so each card's text lines up with its buttons.
        for (int i = 0; i < slots && page * slots + i < invitations.size(); i++) {
            JsonObject row = invitations.get(page * slots + i);
            int y = area.y() + 34 + i * 48;
            String recipient = row.get("recipient_name").getAsString();
            String amount = Money.amount(row.get("amount").getAsLong());
            int amountWidth = area.font().width(amount);
            g.text(area.font(), BankSkin.clip(area.font(), recipient, area.width() - amountWidth - 24),
                    area.x() + 7, y, BankPalette.INK, false);
            g.text(area.font(), amount, area.right() - amountWidth - 7, y, BankPalette.GOLD, false);
            g.text(area.font(), BankSkin.clip(area.font(),
                    tr("bankmod.invites.state." + row.get("status").getAsString()),
                    area.width() - 14), area.x() + 7, y + 13, BankPalette.MUTED, false);
        }
        // The status text sits above the footer and turns to the warning colour after a failed
        // call.
        g.text(area.font(), BankSkin.clip(area.font(), message, area.width() - 14), area.x() + 7,
                area.bottom() - 37, failed ? BankPalette.WARNING : BankPalette.MUTED, false);
    }
}
