/*
 * Shows a picker for switching the mod's UI style, then returns to the screen it was opened from.
 * When previews are disabled in preferences, init goes straight back to the parent. Otherwise init
 * centers a panel and adds one button per UiStyle, marking the current one. Choosing a style saves
 * it in preferences and closes the picker.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.UiStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class UiStyleScreen extends Screen {
    private final Screen parent;
    private int x;
    private int y;
    private int w;
    private int h;

    public UiStyleScreen(Screen parent) {
        super(Component.literal("Mint UI styles"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (!BankModClient.preferences().uiPreviews()) {
            minecraft.gui.setScreen(parent);
            return;
        }

        // The panel is capped at 540x294 and keeps an 8-pixel margin on each side of smaller
        // windows.
        w = Math.min(540, width - 16);
        h = Math.min(294, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;

        // Tiles are laid out in a grid of two or three columns, one per style
        int columns = w < 390 ? 2 : 3;
        // This is ceiling division, so 5 styles in 3 columns give 2 rows.
        int rows = (UiStyle.values().length + columns - 1) / columns;
        int gap = 8;
        // 24 is the two 12-pixel side insets; for example, w=540 with 3 columns gives
        // (540-24-16)/3 = 166.
        int tileW = (w - 24 - gap * (columns - 1)) / columns;
        // 82 reserves room for the header and the Done button, and tiles never get shorter than 22
        // pixels.
        int tileH = Math.max(22, (h - 82) / rows);
        for (UiStyle style : UiStyle.values()) {
            // Grid position follows the ordinal, so the tiles appear in enum declaration order.
            int i = style.ordinal();
            int tx = x + 12 + (i % columns) * (tileW + gap);
            int ty = y + 44 + (i / columns) * tileH;
            BankButton choose = this.addRenderableWidget(
                    new BankButton(tx, ty, tileW, tileH - 5, Component.literal(style.label()), () -> {
                        BankModClient.preferences().uiStyle(style);
                        minecraft.gui.setScreen(parent);
                    }));
            // Highlights the style that is currently active.
            choose.setPrimary(style == BankModClient.preferences().uiStyle());
            choose.setTooltip(Tooltip.create(Component.literal(style.description())));
        }

        this.addRenderableWidget(new BankButton(x + (w - 90) / 2, y + h - 26, 90, 18,
                Component.translatable("bankmod.settings.done"), this::onClose));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0x990a0907);
        BankSkin.panel(g, x, y, w, h, BankPalette.GOLD_DIM);
        Seal.draw(g, x + 12, y + 10, 22);
        g.text(font, "MINT / UI DEMO", x + 42, y + 11, BankPalette.GOLD_BRIGHT, false);
        g.text(font, "Choose a style, no restart needed", x + 42, y + 23, BankPalette.MUTED, false);
        // Widgets are drawn last so they appear above the panel.
        super.extractRenderState(g, mx, my, delta);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
