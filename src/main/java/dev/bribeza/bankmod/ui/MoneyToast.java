/*
 * Builds one toast that sums up money arrivals or pending payment requests. Both show and asked
 * return early on an empty list, and otherwise collapse the list into a single line: a count when
 * there are several items, or details of the first item when there is one. The toast stores its
 * title and line. Update recomputes the visibility that getWantedVisibility reports, hiding the
 * toast once it has been fully visible long enough. Rendering draws a gold-rimmed panel, a seal,
 * and the two lines clipped to fit.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;

/**
 * A vanilla toast for incoming money and for payment requests. Several items are announced in
 * one toast rather than one toast each.
 */
public final class MoneyToast implements Toast {
    /**
     * Base display time in milliseconds. Update scales it by the manager's notification
     * multiplier, so a multiplier of 1.5 hides the toast after 9000 ms.
     */
    private static final long SHOWN_MILLIS = 6000;
    private static final int WIDTH = 170;
    private static final int HEIGHT = 32;

    private final String title;
    private final String line;
    private Visibility visibility = Visibility.SHOW;

    private MoneyToast(String title, String line) {
        this.title = title;
        this.line = line;
    }

    /** Shows all given arrivals as one toast. */
    public static void show(List<BankState.Arrival> arrivals) {
        if (arrivals.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        BankState.Arrival first = arrivals.get(0);
        // Only the first arrival's account is read. A null or blank name falls back to a
        // translated generic account label.
        String account = first.accountName() == null || first.accountName().isBlank()
                ? Component.translatable("bankmod.toast.account").getString() : first.accountName();
        String line;
        // With several arrivals, only the count is shown, so no amount appears whether or not
        // balances are hidden.
        if (arrivals.size() > 1) {
            line = Component.translatable("bankmod.toast.many", arrivals.size()).getString();
        } else if (Money.hidden()) {
            // Hidden balances keep the amount out of the toast.
            line = Component.translatable("bankmod.toast.hidden", account).getString();
        } else {
            line = Component.translatable("bankmod.toast.one", Money.amount(first.cents()), account).getString();
        }
        minecraft.gui.toastManager().addToast(new MoneyToast(
                Component.translatable("bankmod.toast.title").getString(), line));
    }

    /** Announces payment requests waiting on the player's approval. */
    public static void asked(List<Models.PaymentRequest> requests) {
        if (requests.isEmpty()) return;
        Models.PaymentRequest first = requests.get(0);
        // A null requester name becomes an empty string before it is passed to the translation.
        String requester = first.requesterName() == null ? "" : first.requesterName();
        String line = requests.size() > 1
                ? Component.translatable("bankmod.toast.asked_many", requests.size()).getString()
                : Component.translatable("bankmod.toast.asked_one", requester,
                        Money.of(first.amountDisplay())).getString();
        Minecraft.getInstance().gui.toastManager().addToast(new MoneyToast(
                Component.translatable("bankmod.toast.asked_title").getString(), line));
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long fullyVisibleFor) {
        visibility = fullyVisibleFor >= SHOWN_MILLIS * manager.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long fullyVisibleFor) {
        // The seal covers x 7 to 23, so the text starts at 29. Clipping to WIDTH - 36 = 134 pixels
        // ends it at 163, inside the 170-wide panel.
        BankSkin.panel(g, 0, 0, WIDTH, HEIGHT, BankPalette.GOLD_DIM);
        Seal.draw(g, 7, 8, 16);
        g.text(font, BankSkin.clip(font, title, WIDTH - 36), 29, 7, BankPalette.GOLD_BRIGHT, false);
        g.text(font, BankSkin.clip(font, line, WIDTH - 36), 29, 18, BankPalette.INK, false);
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return HEIGHT;
    }
}
