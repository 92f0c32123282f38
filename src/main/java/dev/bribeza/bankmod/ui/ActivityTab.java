/*
 * Shows the selected account's name and balance above a scrolling list of its ledger entries, with
 * a warning and a retry button when the last ledger load reported a problem. load asks the shared
 * bank state to refresh the ledger and rebuilds on the client thread once that finishes, whatever
 * the outcome. draw reads the cached ledger and its status every frame and lays out rows through
 * rows(), which keeps the prepared text and positions until the ledger object, the area width or
 * the hidden-money setting changes.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The selected account's ledger, plus a retry area when loading fails. */
final class ActivityTab extends BankTab {
    /**
     * Height in pixels of one ledger row, whose label line is drawn at 2 and detail line at 12.
     */
    private static final int ROW = 22;
    private final BankState state = BankModClient.state();
    private int scroll;
    /**
     * Ledger, width and hidden flag that the cached rows were built from; rows is reused only
     * while all three still match.
     */
    private BankState.Ledger rowsSource;
    private int rowsWidth;
    private boolean rowsHidden;
    private List<Row> rows = List.of();
    private BankButton retry;
    /**
     * True from a load request until its future completes, and keeps the retry button disabled in
     * the meantime.
     */
    private boolean loading;

    private record Row(String label, String amount, int amountX, int amountColor, String detail, String after, int afterX) {}

    @Override
    String titleKey() {
        return "bankmod.tab.activity";
    }

    @Override
    protected void init() {
        // Clearing the source forces the rows to be rebuilt after the tab is laid out again.
        rowsSource = null;
        // Places the button in the bottom-right corner, inside the 48-pixel strip that draw keeps
        // free under the list when an error is shown.
        retry = add(new BankButton(area.right() - 77, area.bottom() - 21, 70, 18,
                Component.translatable("bankmod.retry"), () -> load(true)));
        retry.visible = false;
    }

    @Override
    void load(boolean manual) {
        if (account == null) return;
        loading = true;
        // whenComplete runs on success and on failure, and Minecraft.execute hands the callback to
        // the client thread, where the fields and widgets change.
        state.refreshLedger(account.uuid(), manual).whenComplete((ignored, thrown) -> Minecraft.getInstance().execute(() -> {
            loading = false;
            rebuild();
        }));
    }

    @Override
    void accountChanged() {
        // A newly selected account starts at the top of its list.
        scroll = 0;
    }

    @Override
    void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (account == null) return;
        Font font = area.font();
        int right = area.right() - 7;
        String balance = Money.balance(account.balanceDisplay());
        int balanceX = right - area.text().width(font, balance);
        // The name is clipped so that it ends at least 7 pixels before the balance.
        g.text(font, area.text().clip(font, nameOf(account), balanceX - area.x() - 14), area.x() + 7, area.y() + 5, BankPalette.INK, false);
        g.text(font, balance, balanceX, area.y() + 5, BankPalette.GOLD_BRIGHT, false);

        BankState.Ledger ledger = state.ledger(account.uuid());
        BankState.Loaded<BankState.Ledger> status = state.ledgerStatus(account.uuid());
        boolean hasError = status.problem() != null;
        retry.visible = hasError;
        retry.active = !loading;
        int listTop = area.y() + 23;
        // With an error, the list stops 48 pixels above the bottom to leave room for the two-line
        // message and the retry button.
        int listBottom = hasError ? area.bottom() - 48 : area.bottom() - 4;
        // At least one row is always shown; for example, a list height of 100 fits 4 rows of 22.
        int visible = Math.max(1, (listBottom - listTop) / ROW);
        if (hasError) {
            status(g, Problems.describe(status.problem(), status.bankMessage()), BankPalette.WARNING,
                    area.x() + 7, area.bottom() - 45, area.width() - 14, 2);
        }
        if (ledger == null || ledger.entries().isEmpty()) {
            // With an error and no entries, only the warning appears; otherwise a null ledger
            // means still loading and an empty ledger means there are no entries.
            String text = hasError ? "" : ledger == null ? tr("bankmod.loading") : tr("bankmod.ledger.none");
            g.text(font, text, area.x() + 7, listTop + 4, BankPalette.FAINT, false);
            return;
        }

        List<Row> rendered = rows(ledger, right);
        // Clamps scroll so that the last page stays full: with 10 rows and 4 visible, scroll can
        // be at most 6; this also undoes overscroll from scrolled, which only stops at zero.
        scroll = Math.min(scroll, Math.max(0, rendered.size() - visible));
        // The scissor clips any partly drawn rows to the list area.
        g.enableScissor(area.x() + 1, listTop, area.right() - 1, listBottom);
        for (int i = 0; i < visible && scroll + i < rendered.size(); i++) {
            Row row = rendered.get(scroll + i);
            int y = listTop + i * ROW;
            g.text(font, row.label, area.x() + 7, y + 2, BankPalette.INK, false);
            g.text(font, row.amount, row.amountX, y + 2, row.amountColor, false);
            g.text(font, row.detail, area.x() + 7, y + 12, BankPalette.FAINT, false);
            if (row.after != null) g.text(font, row.after, row.afterX, y + 12, BankPalette.MUTED, false);
        }
        g.disableScissor();
    }

    private List<Row> rows(BankState.Ledger ledger, int right) {
        boolean secret = Money.hidden();
        // Ledgers are compared by identity, so only a different ledger object, a new width or a
        // change of the hidden flag rebuilds the rows.
        if (ledger == rowsSource && rowsWidth == area.width() && rowsHidden == secret) return rows;
        Font font = area.font();
        List<Row> prepared = new ArrayList<>(ledger.entries().size());
        // Labels and details are clipped 110 pixels short of the area width, leaving the right
        // side for the amounts.
        int maxWidth = area.width() - 110;
        for (Models.Entry entry : ledger.entries()) {
            // The sign is dropped while money is hidden, but the color chosen below still follows
            // the direction.
            String sign = secret ? "" : entry.direction() > 0 ? "+" : entry.direction() < 0 ? "-" : "";
            int color = entry.direction() > 0 ? BankPalette.SUCCESS : entry.direction() < 0 ? BankPalette.DANGER : BankPalette.INK;
            String amount = sign + Money.balance(entry.amountDisplay());
            // Amounts and balances after are right-aligned by placing them at right minus their
            // text width, and a missing balance after gives a null text at x 0, which draw skips.
            prepared.add(new Row(area.text().clip(font, Models.actionLabel(entry.action()), maxWidth),
                    amount, right - area.text().width(font, amount), color,
                    area.text().clip(font, detail(entry), maxWidth),
                    entry.balanceAfterDisplay() == null ? null : Money.balance(entry.balanceAfterDisplay()),
                    entry.balanceAfterDisplay() == null ? 0 : right - area.text().width(font, Money.balance(entry.balanceAfterDisplay()))));
        }
        rows = prepared;
        rowsSource = ledger;
        rowsWidth = area.width();
        rowsHidden = secret;
        return rows;
    }

    private static String detail(Models.Entry entry) {
        String time = Models.shortTime(entry.createdAt());
        // A null or blank note leaves only the time; otherwise the note follows the time after a
        // comma.
        return entry.note() == null || entry.note().isBlank() ? time : time + ", " + entry.note();
    }

    @Override
    boolean scrolled(double mouseX, double mouseY, int direction) {
        // Only the lower bound is applied here; draw trims the upper bound against the number of
        // rows.
        scroll = Math.max(0, scroll + direction);
        return true;
    }
}
