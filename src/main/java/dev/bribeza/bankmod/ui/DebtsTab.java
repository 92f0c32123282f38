/*
 * Shows the selected account's debts as a scrollable list under a total owed, and repays the
 * picked debt in two steps. Clicking a row picks a debt. The repay button runs review(), which
 * checks the typed amount and, if it passes, issues an entry id that switches init() to confirm
 * and back buttons. Confirm runs repay(), which sends the payment under that id and refreshes the
 * debts when it succeeds. The fields chosen, entryUuid, confirmCents and busy carry this flow
 * across rebuilds, because init() recreates every widget from them.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankActions;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;
import dev.bribeza.bankmod.core.Payments;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class DebtsTab extends BankTab {
    /**
     * Row pitch in pixels; each row's panel is ROW - 3 tall, and clicks and hovers ignore the
     * 3-pixel gap below it.
     */
    private static final int ROW = 26;
    private static final int FIELD = 18;
    private final BankState state = BankModClient.state();
    private int scroll;
    private String chosen;
    private String amountText = "";
    private EditBox amountBox;
    /**
     * Non-null only from a passing review until the repay ends; it is sent with the payment and
     * also puts init() into confirm mode and makes clicked() ignore the list.
     */
    private String entryUuid;
    /**
     * Amount fixed at review time; confirm pays this value, not whatever amountText holds later.
     */
    private long confirmCents;
    private boolean busy;
    private String status = "";
    private int statusColor = BankPalette.MUTED;

    @Override
    String titleKey() {
        return "bankmod.tab.debts";
    }

    @Override
    void load(boolean force) {
        // Rebuilds whether the refresh succeeded or failed, so the widgets show either the new
        // list or its problem.
        state.refreshDebts(force).whenComplete((value, error) -> rebuild());
    }

    @Override
    void accountChanged() {
        // Clearing the entry id drops a pending confirmation, so a review made under one account
        // cannot be confirmed under another.
        entryUuid = null;
    }

    private List<Models.Debt> debts() {
        BankState.Loaded<List<Models.Debt>> loaded = state.debts();
        return loaded.value() == null ? List.of() : loaded.value();
    }

    /**
     * Returns the debt whose reference equals the stored choice; with no match (nothing picked
     * yet, or the debt gone after a refresh) it falls back to the first debt, or null for an empty
     * list.
     */
    private Models.Debt chosen() {
        for (Models.Debt debt : debts()) {
            if (debt.reference().equals(chosen)) {
                return debt;
            }
        }
        List<Models.Debt> all = debts();
        return all.isEmpty() ? null : all.get(0);
    }

    private int formY() {
        return area.bottom() - FIELD - 5;
    }

    private int listTop() {
        return area.y() + 22;
    }

    /**
     * Whole rows that fit between the list top and 16 pixels above the form, which leaves room for
     * the status line at formY() - 12; e.g. listTop 122 and formY 300 give (300 - 16 - 122) / 26 =
     * 6. It is at least 1.
     */
    private int slots() {
        return Math.max(1, (formY() - 16 - listTop()) / ROW);
    }

    @Override
    protected void init() {
        // Reset first, so draw() skips the field frame when no box is built (empty list or confirm
        // mode).
        amountBox = null;
        if (debts().isEmpty()) {
            return;
        }
        int x = area.x() + 7;
        int inner = area.width() - 14;
        // A third of the inner width clamped to 60..84; e.g. inner 300 gives 84 and inner 150
        // gives 60.
        int repayWidth = Math.max(60, Math.min(84, inner / 3));
        if (entryUuid != null) {
            int half = (inner - 4) / 2;
            BankButton confirm = add(new BankButton(x, formY(), half, FIELD,
                    Component.translatable("bankmod.pay.confirm"), this::repay));
            confirm.setPrimary(true);
            // Both buttons stay disabled while a payment is in flight.
            confirm.active = !busy;
            add(new BankButton(x + half + 4, formY(), half, FIELD,
                    Component.translatable("bankmod.requests.back"), () -> {
                        entryUuid = null;
                        status = "";
                        rebuild();
                    })).active = !busy;
            return;
        }
        amountBox = field(x, formY(), inner - repayWidth - 4, "bankmod.pay.amount", 16, amountText);
        // Keeps amountText in step with the box, because each rebuild recreates the box from
        // amountText.
        amountBox.setResponder(value -> amountText = value);
        BankButton repay = add(new BankButton(x + inner - repayWidth, formY(), repayWidth, FIELD,
                Component.translatable("bankmod.debts.repay"), this::review));
        repay.setPrimary(true);
        repay.active = !busy;
    }

    /**
     * Checks run in order: blocked account, an amount of zero or less, an amount above the debt's
     * balance; only when all pass does it enter confirm mode.
     */
    private void review() {
        Models.Debt debt = chosen();
        long cents = Payments.cents(amountText);
        String problem = blocked(account);
        if (debt == null) {
            return;
        }
        if (problem != null) {
            say(problem, BankPalette.WARNING);
        } else if (cents <= 0) {
            say(tr("bankmod.pay.need_amount"), BankPalette.WARNING);
        } else if (cents > debt.amountCents()) {
            say(tr("bankmod.debts.too_much", Money.of(debt.amountDisplay())), BankPalette.WARNING);
        } else {
            // A fresh entry id for every passing review.
            entryUuid = BankActions.newId();
            confirmCents = cents;
            // The reviewed debt is fixed as well, so a refresh that reorders or drops it cannot
            // change which debt confirm pays.
            chosen = debt.reference();
            say(tr("bankmod.debts.review", Money.typed(cents), debt.reference(), nameOf(account)),
                    BankPalette.INK);
        }
        rebuild();
    }

    private void repay() {
        // Captured locally, so the result message names the debt that was actually sent.
        String reference = chosen;
        if (reference == null || entryUuid == null || account == null) {
            return;
        }
        busy = true;
        say(tr("bankmod.pay.sending"), BankPalette.MUTED);
        BankModClient.actions().payDebt(reference, account.uuid(), confirmCents, entryUuid)
                .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                    busy = false;
                    if (result != null && result.ok()) {
                        entryUuid = null;
                        amountText = "";
                        // Counts as cleared only when the body has a "cleared" flag set to true;
                        // otherwise it shows the amount paid and what remains.
                        boolean cleared = result.body() != null && result.body().has("cleared")
                                && result.body().get("cleared").getAsBoolean();
                        say(cleared ? tr("bankmod.debts.cleared", reference)
                                        : tr("bankmod.debts.paid", Money.of(result.text("amount_display")),
                                        Money.of(result.text("remaining_display"))),
                                BankPalette.SUCCESS);
                        state.refreshDebts(true).whenComplete((value, ignored) -> rebuild());
                    } else {
                        // The entry id is kept only when the result is marked retryable, so
                        // confirming again resends the same id; otherwise the player must review
                        // again. A null result is reported as offline.
                        if (result == null || !result.mayRetry()) {
                            entryUuid = null;
                        }
                        say(Problems.describe(result == null ? "offline" : result.reason(),
                                result == null ? null : result.message()), BankPalette.WARNING);
                    }
                    rebuild();
                }));
        // Rebuilds at once, so the buttons show as disabled while busy.
        rebuild();
    }

    private void say(String message, int color) {
        status = message;
        statusColor = color;
    }

    @Override
    boolean clicked(double mx, double my) {
        if (mx < area.x() + 5 || mx >= area.right() - 5 || my < listTop() || entryUuid != null) {
            return false;
        }
        // Row index from the offset below listTop; e.g. offset 60 gives slot 2 at 8 pixels into
        // the row, while offset 75 gives slot 2 at 23 pixels, which lands in the gap and is
        // ignored.
        int slot = (int) (my - listTop()) / ROW;
        if (slot >= slots() || (my - listTop()) % ROW >= ROW - 3) {
            return false;
        }
        List<Models.Debt> all = debts();
        if (scroll + slot >= all.size()) {
            return false;
        }
        Models.Debt debt = all.get(scroll + slot);
        chosen = debt.reference();
        // Prefills the debt's minimum only when the amount is blank; the rebuild is needed because
        // the box is recreated from amountText.
        if (amountText.isBlank() && debt.minimumCents() > 0) {
            amountText = debt.minimumDisplay() == null ? "" : debt.minimumDisplay();
            rebuild();
        }
        return true;
    }

    @Override
    boolean scrolled(double x, double y, int step) {
        // Clamps scroll to 0..size - slots; e.g. 10 debts and 6 slots allow 0..4.
        scroll = Math.max(0, Math.min(Math.max(0, debts().size() - slots()), scroll + step));
        return true;
    }

    @Override
    void draw(GuiGraphicsExtractor g, int mx, int my) {
        Font font = area.font();
        TextCache text = area.text();
        int x = area.x() + 7;
        int inner = area.width() - 14;
        List<Models.Debt> all = debts();
        // The total covers every debt, not only the visible rows.
        long total = 0;
        for (Models.Debt debt : all) {
            total += debt.amountCents();
        }
        g.text(font, tr("bankmod.debts.owed"), x, area.y() + 5, BankPalette.INK, false);
        String amount = Money.amount(total);
        g.text(font, amount, area.right() - 7 - text.width(font, amount), area.y() + 5, BankPalette.GOLD_BRIGHT, false);
        if (all.isEmpty()) {
            BankState.Loaded<List<Models.Debt>> loaded = state.debts();
            // A fetch problem wins; otherwise "none" once loaded, else a loading message.
            String empty = loaded.problem() != null
                    ? Problems.describe(loaded.problem(), loaded.bankMessage())
                    : loaded.loaded() ? tr("bankmod.debts.none") : tr("bankmod.loading");
            status(g, empty, BankPalette.FAINT, x, listTop() + 4, inner, 3);
            return;
        }
        Models.Debt picked = chosen();
        // Clamped again, since a refresh may have shortened the list.
        scroll = Math.min(scroll, Math.max(0, all.size() - slots()));
        for (int i = 0; i < slots() && scroll + i < all.size(); i++) {
            Models.Debt debt = all.get(scroll + i);
            int rowY = listTop() + i * ROW;
            boolean on = picked != null && picked.reference().equals(debt.reference());
            boolean hover = mx >= area.x() + 5 && mx < area.right() - 5 && my >= rowY && my < rowY + ROW - 3;
            g.fill(area.x() + 5, rowY, area.right() - 5, rowY + ROW - 3, hover ? BankPalette.INSET_HOVER : BankPalette.PANEL);
            if (on) {
                g.outline(area.x() + 5, rowY, area.width() - 10, ROW - 3, BankPalette.GOLD_BRIGHT);
            }
            String debtAmount = Money.amount(debt.amountCents());
            g.text(font, text.clip(font, tr("bankmod.debts.reference", debt.reference()),
                            inner - text.width(font, debtAmount) - 8),
                    x, rowY + 3, BankPalette.INK, false);
            g.text(font, debtAmount, area.right() - 7 - text.width(font, debtAmount), rowY + 3,
                    BankPalette.GOLD, false);
            String rate = debt.interestRate() == null ? "N/A" : debt.interestRate();
            String detail = debt.minimumCents() > 0
                    ? tr("bankmod.debts.detail", Money.of(debt.minimumDisplay()), rate)
                    : tr("bankmod.debts.detail_none", rate);
            g.text(font, text.clip(font, detail, inner), x, rowY + 13, BankPalette.FAINT, false);
        }
        if (amountBox != null) {
            BankSkin.field(g, x, formY(), amountBox.getWidth() + 10, FIELD, amountBox.isFocused());
        }
        // A set status wins; otherwise the account's block reason, otherwise the paying account's
        // name, drawn faint.
        String line = status.isEmpty()
                ? blocked(account) != null ? blocked(account)
                : tr("bankmod.debts.from", account == null ? "" : nameOf(account))
                : status;
        g.text(font, text.clip(font, line, inner), x, formY() - 12,
                status.isEmpty() ? BankPalette.FAINT : statusColor, false);
    }
}
