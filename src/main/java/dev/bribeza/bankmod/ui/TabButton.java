package dev.bribeza.bankmod.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A tab button that knows whether it is the active tab and can carry a badge dot. */
final class TabButton extends BankButton {
    private final boolean selected;
    private final int badge;

    TabButton(int x, int y, int width, int height, Component message, boolean selected, int badge,
              Runnable click) {
        super(x, y, width, height, message, click);
        this.selected = selected;
        this.badge = badge;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Eased hover amount, so the row fades smoothly as the mouse sweeps over it.
        float hover = hoverAmount();
        Font font = Minecraft.getInstance().font;
        // The selected tab gets a fill and a border; the others only fade in
        // a fill while hovered.
        if (selected) {
            g.fill(getX(), getY(), getRight(), getBottom(), BankPalette.INSET);
            g.outline(getX(), getY(), getWidth(), getHeight(), BankPalette.GOLD_DIM);
        } else if (hover > 0f) {
            g.fill(getX(), getY(), getRight(), getBottom(), BankSkin.fade(BankPalette.RAISED_HOVER, hover));
        }
        // With a badge, 12 px are held back instead of 4, to leave room for the dot.
        String words = BankSkin.clip(font, getMessage().getString(), getWidth() - (badge > 0 ? 12 : 4));
        int color = selected ? BankPalette.GOLD_BRIGHT : BankSkin.mix(BankPalette.MUTED, BankPalette.INK, hover);
        // The badge's 8 px count as part of the label, so text and dot centre together.
        int labelWidth = font.width(words) + (badge > 0 ? 8 : 0);
        int labelX = getX() + (getWidth() - labelWidth) / 2;
        g.text(font, words, labelX, getY() + (getHeight() - 8) / 2, color, false);
        if (badge > 0) {
            // A 3x3 dot at the right end of the reserved space, 4 px below the top edge.
            g.fill(labelX + labelWidth - 4, getY() + 4, labelX + labelWidth - 1, getY() + 7, BankPalette.WARNING);
        }
    }
}
