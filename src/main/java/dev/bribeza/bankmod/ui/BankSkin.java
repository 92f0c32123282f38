/*
 * Static helpers shared by the bank screens: colour math on packed ARGB ints, easing curves, a
 * clock-driven 0..1 animation value, and small fill, outline and text primitives drawn into a
 * GuiGraphicsExtractor. The only state kept lives inside each Glide instance.
 */
package dev.bribeza.bankmod.ui;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Shared drawing helpers for the bank screens. */
final class BankSkin {
    private BankSkin() {}

    /** Animation value that glides between 0 and 1 at a fixed rate. */
    static final class Glide {
        private float value;
        /**
         * Zero means the value has never been stepped, so the first toward call moves nothing.
         */
        private long lastNanos;

        Glide(boolean startOn) { value = startOn ? 1f : 0f; }

        /** Move toward `on` at `speed` units per second and return the current value. */
        float toward(boolean on, float speed) {
            long now = System.nanoTime();
            // Elapsed time is capped at 0.1s so a long frame gap cannot jump the value; for
            // example, speed 4 with 50ms elapsed moves it by 0.2.
            float elapsed = lastNanos == 0 ? 0 : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
            lastNanos = now;
            float step = elapsed * speed;
            value = on ? Math.min(1f, value + step) : Math.max(0f, value - step);
            return value;
        }

        void snap(boolean on) { value = on ? 1f : 0f; }
    }

    /** Rapid at first, then slowing as it arrives. */
    static float easeOut(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        float inverse = 1f - clamped;
        // A cubic curve; an input of 0.5 gives 1 - 0.125 = 0.875.
        return 1f - inverse * inverse * inverse;
    }

    /**
     * Smoothstep, 3t² - 2t³: slow at both ends. An input of 0.25 gives 0.0625 × 2.5 = 0.15625.
     */
    static float smooth(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - 2f * clamped);
    }

    /** 0..1 over a repeating period. */
    static float breathe(long periodMs) {
        // Phase is the position within the period, and the cosine makes the result 0 at the
        // period's start and 1 at its middle.
        double phase = (double) (System.currentTimeMillis() % periodMs) / periodMs;
        return (float) (0.5 - 0.5 * Math.cos(phase * Math.PI * 2));
    }

    /**
     * Blends alpha, red, green and blue separately, with t clamped to 0..1. Halfway between
     * channel values 0 and 255, each channel rounds to 128.
     */
    static int mix(int from, int to, float t) {
        float clamped = Math.max(0f, Math.min(1f, t));
        // Unsigned shift so a high alpha does not sign-extend.
        int a = Math.round((from >>> 24) + ((to >>> 24) - (from >>> 24)) * clamped);
        int r = Math.round((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * clamped);
        int g = Math.round((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * clamped);
        int b = Math.round((from & 255) + ((to & 255) - (from & 255)) * clamped);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** Scale a color's opacity without disturbing its hue. */
    static int fade(int color, double multiplier) {
        // Only alpha is scaled, and the multiplier is clamped to 0..1. For example, alpha 255 at
        // 0.45 becomes 115.
        int alpha = (int) Math.round((color >>> 24) * Math.max(0, Math.min(1, multiplier)));
        return alpha << 24 | color & 0xFFFFFF;
    }

    /** Uppercase form of a component's text. */
    static String overline(Component component) {
        return component.getString().toUpperCase(Locale.ROOT);
    }

    static void ground(GuiGraphicsExtractor g, int width, int height) {
        g.fillGradient(0, 0, width, height, BankPalette.GROUND_TOP, BankPalette.GROUND_BOTTOM);
    }

    static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int rule) {
        g.fillGradient(x, y, x + w, y + h, BankPalette.PANEL_TOP, BankPalette.PANEL);
        g.outline(x, y, w, h, rule);
    }

    /** Four short corner ticks. */
    static void cornerTicks(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Each corner gets a 1px horizontal stroke and a 1px vertical stroke, each len pixels
        // long.
        final int len = 4;
        int right = x + w, bottom = y + h;
        g.fill(x, y, x + len, y + 1, color);            g.fill(x, y, x + 1, y + len, color);
        g.fill(right - len, y, right, y + 1, color);    g.fill(right - 1, y, right, y + len, color);
        g.fill(x, bottom - 1, x + len, bottom, color);  g.fill(x, bottom - len, x + 1, bottom, color);
        g.fill(right - len, bottom - 1, right, bottom, color);
        g.fill(right - 1, bottom - len, right, bottom, color);
    }

    static void shadow(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // A 2px offset strip below and to the right of the box.
        g.fill(x + 2, y + h, x + w + 2, y + h + 2, BankPalette.SHADOW);
        g.fill(x + w, y + 2, x + w + 2, y + h, BankPalette.SHADOW);
    }

    /** A hairline that fades out toward both ends. */
    static void rule(GuiGraphicsExtractor g, int x, int y, int w, int color) {
        // Each fade zone is at most 28px or a third of the width. Pixel i from either end gets
        // (i+1)/fade of the alpha, so the outermost pixel is faintest. Widths under 3 draw only
        // the middle fill.
        final int fade = Math.min(28, w / 3);
        g.fill(x + fade, y, x + w - fade, y + 1, color);
        for (int i = 0; i < fade; i++) {
            int faded = fade(color, (double) (i + 1) / fade);
            g.fill(x + i, y, x + i + 1, y + 1, faded);
            g.fill(x + w - i - 1, y, x + w - i, y + 1, faded);
        }
    }

    /** Status dot; a slowly pulsing glow surrounds it when live. */
    static void dot(GuiGraphicsExtractor g, int x, int y, int color, boolean live) {
        if (live) {
            // Pulses over 1.6 seconds, with the halo's opacity moving between 0.12 and 0.40 of the
            // colour's alpha.
            float swell = breathe(1_600);
            g.fill(x - 1, y - 1, x + 4, y + 4, fade(color, 0.12 + swell * 0.28));
        }
        g.fill(x, y, x + 3, y + 3, color);
    }

    /** A right-aligned label chip; returns its width. */
    static int chip(GuiGraphicsExtractor g, Font font, int rightX, int y,
                    String label, int ink, int edge) {
        // Adds 5px of padding on each side and grows leftward from rightX; the chip is 13px tall.
        int width = font.width(label) + 10;
        int x = rightX - width;
        g.fill(x, y, rightX, y + 13, BankPalette.INSET);
        g.outline(x, y, width, 13, edge);
        g.text(font, label, x + 5, y + 3, ink, false);
        return width;
    }

    /** Clip with an ellipsis to fit the given width. */
    static String clip(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        // Leaves room for the ellipsis. Math.max keeps the width from going negative when maxWidth
        // is narrower than the ellipsis itself.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("\u2026"))) + "\u2026";
    }

    /** Input background; the border color shows focus. */
    static void field(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused) {
        g.fill(x, y, x + w, y + h, BankPalette.INSET);
        g.outline(x, y, w, h, focused ? BankPalette.GOLD : BankPalette.EDGE_SOFT);
    }
}
