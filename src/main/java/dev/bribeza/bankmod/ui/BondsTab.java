/*
 * Shows the bond holdings of the tab's account. load asks the shared state to refresh them, and
 * draw reads the cached Loaded value on every call. draw renders a header with the account name
 * and total, then either a status message or a scrolled list of holding rows. Scroll resets when
 * the account changes and is capped during draw, once the list size is known.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Bond holdings of the current account. */
final class BondsTab extends BankTab {
    /**
     * Row height in pixels, including a 3px gap below each filled row.
     */
    private static final int ROW = 26;
    private final BankState state = BankModClient.state();
    private int scroll;

    @Override
    String titleKey() { return "bankmod.tab.bonds"; }

    @Override
    void load(boolean fresh) {
        if (account != null) state.refreshBonds(account.uuid(), fresh);
    }

    @Override
    void accountChanged() { scroll = 0; }

    @Override
    boolean scrolled(double x, double y, int steps) {
        // Only the lower bound is enforced here; draw caps the top against the holding count.
        scroll = Math.max(0, scroll + steps);
        return true;
    }

    @Override
    void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (account == null) return;
        Font font = area.font();
        TextCache text = area.text();
        int left = area.x() + 7;
        int contentWidth = area.width() - 14;
        BankState.Loaded<Models.Bonds> loaded = state.bonds(account.uuid());
        Models.Bonds bonds = loaded.value();

        // The total stays empty until bonds load, so the label gets almost the full width.
        String total = bonds == null ? ""
                : Money.balance(bonds.totalCents(), bonds.totalDisplay());
        int totalWidth = text.width(font, total);
        // The label is clipped to end 8px before the right-aligned total.
        int labelRight = area.right() - 7 - totalWidth;
        String label = tr("bankmod.bonds.in", nameOf(account));
        graphics.text(font, text.clip(font, label, labelRight - left - 8),
                left, area.y() + 5, BankPalette.INK, false);
        graphics.text(font, total, labelRight, area.y() + 5, BankPalette.GOLD_BRIGHT, false);

        int top = area.y() + 22;
        if (bonds == null || bonds.holdings().isEmpty()) {
            // Precedence: a load problem first, then loading while no value exists, then the
            // empty-holdings text; at most 3 lines are shown.
            String status = loaded.problem() != null
                    ? Problems.describe(loaded.problem(), loaded.bankMessage())
                    : bonds == null ? tr("bankmod.loading") : tr("bankmod.bonds.none");
            status(graphics, status, BankPalette.FAINT, left, top + 4, contentWidth, 3);
            return;
        }

        // Rows that fit between the list top and 4px above the bottom, at least 1.
        int rows = Math.max(1, (area.bottom() - 4 - top) / ROW);
        scroll = Math.min(scroll, Math.max(0, bonds.holdings().size() - rows));
        for (int row = 0; row < rows && scroll + row < bonds.holdings().size(); row++) {
            Models.Bond bond = bonds.holdings().get(scroll + row);
            int y = top + row * ROW;
            graphics.fill(area.x() + 5, y, area.right() - 5, y + ROW - 3, BankPalette.PANEL);
            // The count is right-aligned, and the bond name is clipped to end 8px before it.
            int countX = area.right() - 7 - text.width(font, tr("bankmod.bonds.count", bond.quantity()));
            graphics.text(font, text.clip(font, bond.name() == null ? "Bond" : bond.name(),
                            countX - left - 8), left, y + 3, BankPalette.INK, false);
            graphics.text(font, tr("bankmod.bonds.count", bond.quantity()),
                    countX, y + 3, BankPalette.GOLD, false);
            // A missing interest rate or maturity date shows "N/A"; a listed bond's detail is
            // wrapped in a further translation.
            String detail = tr("bankmod.bonds.detail",
                    Money.balance(bond.priceCents(), bond.priceDisplay()),
                    bond.interestRate() == null ? "N/A" : bond.interestRate(),
                    bond.maturityDate() == null ? "N/A" : Models.shortTime(bond.maturityDate()));
            if (bond.listed()) detail = tr("bankmod.bonds.listed", detail);
            graphics.text(font, text.clip(font, detail, contentWidth),
                    left, y + 13, BankPalette.FAINT, false);
        }
    }
}
