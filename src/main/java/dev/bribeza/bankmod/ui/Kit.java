package dev.bribeza.bankmod.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/**
 * Reusable drawing for the bank screens: button factories, button faces (gold primary, ghost,
 * link, chips, hold, tile, person) and a few small shapes.
 */
final class Kit {
    static final int GREEN = 0xFF3F9B66;
    static final int GREEN_BRIGHT = 0xFF57C487;
    static final int RED = 0xFF9E4338;

    private Kit() {}

    /** A button whose face is supplied by the caller. */
    static PaintButton button(int x, int y, int w, int h, String label, Runnable press, PaintButton.Painter face) {
        return new PaintButton(x, y, w, h, Component.literal(label), press, face);
    }

    /** A press-and-hold confirmation button. */
    static PaintButton.Hold hold(int x, int y, int w, int h, String label, Runnable act, PaintButton.Painter face) {
        return new PaintButton.Hold(x, y, w, h, Component.literal(label), act, face);
    }

    /** The readable text behind a button; our label component is always literal. */
    static String label(PaintButton b) {
        return b.getMessage().getString();
    }

    /** A label centered on its button, clipped to fit. */
    static void centerLabel(GuiGraphicsExtractor g, PaintButton b, int color, float scale) {
        Font font = Minecraft.getInstance().font;
        // The clip width is divided by the scale because the text is drawn scaled. Example: a
        // 100-wide button at scale 2 allows (100 - 8) / 2 = 46 unscaled pixels, leaving 4 pixels
        // of padding on each side.
        String text = BankSkin.clip(font, label(b), Math.round((b.getWidth() - 8) / scale));
        // 8 is the font's line height at scale 1, so the scaled text is 8 * scale tall. Scaled
        // text is nudged one pixel lower. Example: a 20-high button at scale 1 puts the text at y
        // + 6.
        int y = b.getY() + Math.round((b.getHeight() - 8f * scale) / 2f) + (scale > 1f ? 1 : 0);
        Motion.bigCentered(g, font, text, b.getX() + b.getWidth() / 2, y, scale, color);
    }

    /** The primary action: a gold gradient that warms on hover and sinks when pressed. */
    static final PaintButton.Painter GOLD = (g, b, hover, press) -> {
        int base = b.active ? BankSkin.mix(BankPalette.GOLD_FILL, BankPalette.GOLD_FILL_HOVER, hover) : 0xFF4A4330;
        // A press of 0.5 or more sinks the face by one pixel. Only the top edge moves, so the
        // outline's height shrinks by the same amount to keep the bottom fixed.
        int sink = Math.round(press * 1f);
        g.fillGradient(b.getX(), b.getY() + sink, b.getRight(), b.getBottom(), base, BankSkin.mix(base, 0xFF7A6634, 0.6f));
        g.outline(b.getX(), b.getY() + sink, b.getWidth(), b.getHeight() - sink,
                b.active ? BankPalette.GOLD_BRIGHT : BankPalette.EDGE);
        centerLabel(g, b, b.active ? BankPalette.GOLD_INK : BankPalette.FAINT, 1f);
    };

    /** A quiet secondary button. */
    static final PaintButton.Painter GHOST = (g, b, hover, press) -> {
        g.fill(b.getX(), b.getY(), b.getRight(), b.getBottom(), BankSkin.mix(0x00000000, 0x33DBC967, hover));
        g.outline(b.getX(), b.getY(), b.getWidth(), b.getHeight(), BankSkin.mix(BankPalette.EDGE, BankPalette.GOLD, hover));
        centerLabel(g, b, b.active ? BankSkin.mix(BankPalette.MUTED, BankPalette.INK, hover) : BankPalette.FAINT, 1f);
    };

    /** A plain text link with no fill. */
    static final PaintButton.Painter LINK = (g, b, hover, press) -> {
        Font tf = Minecraft.getInstance().font;
        String text = BankSkin.clip(tf, label(b), b.getWidth());
        int tx = b.getX() + (b.getWidth() - tf.width(text)) / 2;
        int ty = b.getY() + (b.getHeight() - 8) / 2;
        g.text(tf, text, tx, ty, BankSkin.mix(BankPalette.MUTED, BankPalette.GOLD_BRIGHT, hover), false);
    };

    /** A soft chip face. */
    static final PaintButton.Painter CHIP = (g, b, hover, press) -> {
        int fill = BankSkin.mix(0xFF1D1912, 0xFF2E2717, hover);
        pill(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill,
                BankSkin.mix(BankPalette.GOLD_DIM, BankPalette.GOLD, hover));
        centerLabel(g, b, BankSkin.mix(BankPalette.INK, BankPalette.GOLD_BRIGHT, hover), 1f);
    };

    /** A square variant of the chip. */
    static final PaintButton.Painter SQUARE_CHIP = (g, b, hover, press) -> {
        g.fill(b.getX(), b.getY(), b.getRight(), b.getBottom(), BankSkin.mix(0xFF1D1912, 0xFF2E2717, hover));
        g.outline(b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                BankSkin.mix(BankPalette.GOLD_DIM, BankPalette.GOLD, hover));
        centerLabel(g, b, BankSkin.mix(BankPalette.INK, BankPalette.GOLD_BRIGHT, hover), 1f);
    };

    /**
     * The face of a hold button: idle it shows a slow light sweep, held it fills with the given
     * color and asks the player to keep holding.
     */
    static PaintButton.Painter holdPainter(int deep, int ink) {
        return (g, b, hover, press) -> {
            // Buttons that are not Hold buttons always read as unheld, so they show only the idle
            // face.
            float held = b instanceof PaintButton.Hold h ? h.held() : 0f;
            int base = b.active ? BankSkin.mix(0xFF2A2416, 0xFF352D1A, hover) : 0xFF1B1812;
            g.fill(b.getX(), b.getY(), b.getRight(), b.getBottom(), base);
            int fillTo = b.getX() + Math.round(b.getWidth() * BankSkin.smooth(held));
            if (held > 0f) {
                g.fillGradient(b.getX(), b.getY(), fillTo, b.getBottom(), deep, BankSkin.mix(deep, 0xFF000000, 0.25f));
            }
            if (held == 0f && b.active) { // the idle sweep: a slow blade of light drifting across
                // The blade's left edge travels from 20 pixels before the button to 20 past it,
                // over a width + 40 span, so it enters and leaves fully. The check below keeps its
                // 14 columns strictly inside the outline.
                int sweep = b.getX() + Math.round((b.getWidth() + 40) * Motion.wave(2600, 0f)) - 20;
                for (int i = 0; i < 14; i++) {
                    int sx = sweep + i;
                    if (sx > b.getX() && sx < b.getRight()) {
                        g.fill(sx, b.getY() + 1, sx + 1, b.getBottom() - 1,
                                BankSkin.fade(0x40FFF3C4, 1f - Math.abs(i - 7) / 7f));
                    }
                }
            }
            g.outline(b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                    b.active ? BankSkin.mix(BankPalette.GOLD, BankPalette.GOLD_BRIGHT, hover) : BankPalette.EDGE);
            // "Keep holding" shows only mid-hold; at 0 and at 1 the button's own label returns.
            String text = held > 0f && held < 1f ? "Keep holding" : label(b);
            Font tf = Minecraft.getInstance().font;
            int ty = b.getY() + (b.getHeight() - 8) / 2;
            g.centeredText(tf, BankSkin.clip(tf, text, b.getWidth() - 8), b.getX() + b.getWidth() / 2, ty,
                    held > 0.5f ? ink : BankPalette.INK);
        };
    }

    /** A destination tile: an item icon over a label, lifting and lighting its edge on hover. */
    static PaintButton.Painter tile(Item icon, int accent) {
        return (g, b, hover, press) -> {
            float rise = hover * 2f;
            // On full hover the whole tile lifts by up to 2 pixels.
            int y = b.getY() - Math.round(rise);
            g.fillGradient(b.getX(), y, b.getRight(), y + b.getHeight(),
                    BankSkin.mix(0xFF1C1810, 0xFF2A2416, hover), 0xFF120F0A);
            g.outline(b.getX(), y, b.getWidth(), b.getHeight(),
                    BankSkin.mix(BankPalette.EDGE, accent, hover));
            Font tf = Minecraft.getInstance().font;
            // The icon grows with the tile's height, up to twice its size; the label keeps font size.
            float sc = Math.min(2f, Math.max(1f, (b.getHeight() - 20) / 16f));
            int size = Math.round(16f * sc);
            // The icon is centered in the space above the 12-pixel label strip.
            Glyphs.item(g, icon, b.getX() + (b.getWidth() - size) / 2, y + (b.getHeight() - size - 12) / 2, sc);
            String text = BankSkin.clip(tf, label(b), b.getWidth() - 6);
            g.centeredText(tf, text, b.getX() + b.getWidth() / 2, y + b.getHeight() - 12,
                    BankSkin.mix(BankPalette.INK, BankPalette.GOLD_BRIGHT, hover));
        };
    }

    /** A filled body with a rim. */
    static void pill(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int rim) {
        g.fill(x, y, x + w, y + h, fill);
        g.outline(x, y, w, h, rim);
    }

    /** A filled rectangle; the corner radius is currently ignored. */
    static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int c) {
        g.fill(x, y, x + w, y + h, c);
    }

    /** Three squares breathing out of phase, shown while a value is still loading. */
    static void spinner(GuiGraphicsExtractor g, int cx, int cy, int r, int c) {
        // Example: r = 10 gives 5-pixel squares with 2-pixel gaps, 19 pixels wide, starting at cx
        // - 9.
        int s = Math.max(3, r / 2);
        int gap = Math.max(2, s / 2);
        int x = cx - (s * 3 + gap * 2) / 2;
        for (int i = 0; i < 3; i++) {
            // Each square is a third of a cycle behind the previous one. Alpha stays between 0.25
            // and 1, so no square vanishes.
            float phase = 0.25f + 0.75f * Motion.wave(900, i / 3f);
            g.fill(x + i * (s + gap), cy - s / 2, x + i * (s + gap) + s, cy - s / 2 + s, BankSkin.fade(c, phase));
        }
    }

    /**
     * Defaults to the pill shape.
     */
    static PaintButton.Painter person(String actual) {
        return person(actual, false);
    }

    /** A person button: the player's face left of their name, square or pill-shaped. */
    static PaintButton.Painter person(String actual, boolean square) {
        return (g, b, hover, press) -> {
            Font tf = Minecraft.getInstance().font;
            int fill = BankSkin.mix(0xFF1D1912, 0xFF2E2717, hover);
            int rim = BankSkin.mix(BankPalette.GOLD_DIM, BankPalette.GOLD, hover);
            if (square) {
                g.fill(b.getX(), b.getY(), b.getRight(), b.getBottom(), fill);
                g.outline(b.getX(), b.getY(), b.getWidth(), b.getHeight(), rim);
            } else {
                pill(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), fill, rim);
            }
            // The face is inset 3 pixels on every side. The name starts 4 pixels after the face,
            // and the clip width reserves those 10 pixels of insets.
            int size = b.getHeight() - 6;
            Glyphs.face(g, tf, actual, b.getX() + 3, b.getY() + 3, size);
            g.text(tf, BankSkin.clip(tf, actual, b.getWidth() - size - 10), b.getX() + size + 7,
                    b.getY() + (b.getHeight() - 8) / 2, BankSkin.mix(BankPalette.INK, BankPalette.GOLD_BRIGHT, hover), false);
        };
    }
}
