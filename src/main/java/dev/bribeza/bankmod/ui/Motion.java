package dev.bribeza.bankmod.ui;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The motion kit every surface uses: eased interpolation, UI sounds and small drawn effects.
 * Progress and easing are separate so callers can use the raw progress.
 */
final class Motion {
    private Motion() {}

    /** Monotonic app time in nanoseconds. */
    static long now() {
        // Durations use nanoTime, which does not jump with clock changes. Looping effects use wall
        // time instead, so they stay in step across screens.
        return System.nanoTime();
    }

    /** Raw progress in [0,1] for a run that began at a nanotime, after its delay. */
    static float progress(long start, long delayMillis, long durationMillis) {
        // Before the delay has passed, elapsed is negative and the result clamps to 0.
        float elapsed = (now() - start) / 1_000_000f - delayMillis;
        return Math.max(0f, Math.min(1f, elapsed / durationMillis));
    }

    /** Eased progress. */
    static float ease(long start, long delayMillis, long durationMillis) {
        return BankSkin.easeOut(progress(start, delayMillis, durationMillis));
    }

    /** An ease-out with a slight overshoot, for appearing elements. */
    static float pop(float t) {
        float c = 2.382212f;
        float x = Math.max(0f, Math.min(1f, t)) - 1f;
        // At t = 0 this gives 0 and at t = 1 it gives 1, rising above 1 in between. That rise is
        // the overshoot.
        return 1f + (c + 1f) * x * x * x + c * x * x;
    }

    /** A 0..1 sinusoid on wall time, for looping effects. */
    static float wave(long periodMillis, float phaseFraction) {
        // The phase is added and then wrapped into [0,1). At p = 0 the cosine gives 0, so each
        // cycle starts and ends low.
        double p = ((double) (System.currentTimeMillis() % periodMillis) / periodMillis + phaseFraction) % 1.0;
        return (float) (0.5 - 0.5 * Math.cos(p * Math.PI * 2));
    }

    /** Plays a UI sound at the given pitch. */
    static void sound(SoundEvent s, float pitch) {
        // UI sounds play at 0.6 volume.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, 0.6f));
    }

    static void success() {
        sound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.20f);
        sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.40f);
    }

    static void page() {
        sound(SoundEvents.BOOK_PAGE_TURN, 1.00f);
    }

    /** A count that rolls to its value over 900ms instead of jumping. */
    static final class Counter {
        private final boolean rollFirst;
        private long from;
        private long to;
        private long start;
        private boolean seeded;

        Counter() {
            this(true);
        }

        /** When rollFirst is false, the first value is shown at once without rolling up from zero. */
        Counter(boolean rollFirst) {
            this.rollFirst = rollFirst;
        }

        long value(long target) {
            if (!seeded) {
                seeded = true;
                from = rollFirst ? 0 : target;
                to = target;
                start = Motion.now();
            } else if (target != to) {
                // Retargeting mid-roll starts from the value on screen, so the number never jumps.
                from = current();
                to = target;
                start = Motion.now();
            }
            return current();
        }

        private long current() {
            float t = Motion.ease(start, 0, 900);
            // The difference is scaled in double; float would lose precision on large cent
            // amounts.
            return from + Math.round((to - from) * (double) t);
        }

        boolean rolling() {
            // Uses raw progress, so rolling ends exactly at 900ms.
            return Motion.progress(start, 0, 900) < 1f;
        }
    }

    /** A deterministic scatter of coins and sparks falling along a gravity arc. */
    static final class Burst {
        private static final int COUNT = 34;
        private static final float GRAV = 160f;

        private final int x;
        private final int y;
        private final long start = Motion.now();
        private final float[] vx = new float[COUNT];
        private final float[] vy = new float[COUNT];
        private final float[] spin = new float[COUNT];
        private final boolean[] coin = new boolean[COUNT];

        Burst(int x, int y) {
            this.x = x;
            this.y = y;
            // The seed comes from the origin, so a burst at the same point always scatters the
            // same way.
            Random seeded = new Random(x * 31L + y);
            for (int i = 0; i < COUNT; i++) {
                // Angles spread 0.7π either side of straight up; speeds run from 70 to 180 pixels
                // per second.
                double a = -Math.PI / 2 + (seeded.nextDouble() - 0.5) * Math.PI * 1.4;
                double v = 70 + seeded.nextDouble() * 110;
                vx[i] = (float) (Math.cos(a) * v);
                vy[i] = (float) (Math.sin(a) * v);
                spin[i] = seeded.nextFloat();
                // Every third particle is a coin: 12 of the 34.
                coin[i] = i % 3 == 0;
            }
        }

        boolean alive() {
            return (now() - start) / 1_000_000_000.0 < 1.6;
        }

        void draw(GuiGraphicsExtractor g) {
            float t = (now() - start) / 1_000_000_000f;
            if (t > 1.6f) return;
            // Full opacity until 1.1s, then a linear fade to 0 at 1.6s. The fade applies only to
            // sparks, not coins.
            float fade = t < 1.1f ? 1f : 1f - (t - 1.1f) / 0.5f;
            for (int i = 0; i < COUNT; i++) {
                int px = x + Math.round(vx[i] * t);
                // y grows downward, so the GRAV * t² term pulls particles down along the arc.
                int py = y + Math.round(vy[i] * t + GRAV * t * t);
                if (coin[i]) {
                    g.pose().pushMatrix();
                    g.pose().translate(px, py);
                    g.pose().scale(0.6f, 0.6f);
                    // The 16-pixel item drawn at -8 is centered on the particle point.
                    g.item(NUGGET, -8, -8);
                    g.pose().popMatrix();
                } else {
                    int c = BankSkin.fade(spin[i] > 0.5f ? BankPalette.GOLD_BRIGHT : 0xFFF6EBC0, fade);
                    int s = spin[i] > 0.7f ? 2 : 1;
                    g.fill(px, py, px + s + 1, py + s, c);
                }
            }
        }
    }

    /** The burst's coin. */
    static final ItemStack NUGGET = new ItemStack(Items.GOLD_NUGGET);

    /** Three dots bobbing out of phase, shown while polling. */
    static void dots(GuiGraphicsExtractor g, int x, int y, int color) {
        for (int i = 0; i < 3; i++) {
            float s = wave(900, i * 0.18f);
            int lift = Math.round(s * 3);
            // Alpha follows the bob, from 0.45 at rest to 1 at the top.
            g.fill(x + i * 6, y - lift, x + i * 6 + 3, y - lift + 3, BankSkin.fade(color, 0.45 + 0.55 * s));
        }
    }

    /** Three rings staggered a third of a cycle apart, fading as they grow. */
    static void ripple(GuiGraphicsExtractor g, int cx, int cy, int radius, int color) {
        for (int i = 0; i < 3; i++) {
            // Rings are a third of a cycle apart and wrap, so one is always growing.
            float t = (System.currentTimeMillis() % 2400) / 2400f + i / 3f;
            t %= 1f;
            int r = Math.round(radius * t);
            circle(g, cx, cy, r, BankSkin.fade(color, 0.7 * (1f - t)));
        }
    }

    /** A ring centered at the given pixel. */
    static void circle(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        if (r <= 0) return;
        // A diameter of 2r + 1 puts the center pixel in the middle. Radius 0 draws nothing.
        BankIcons.RING.draw(g, cx - r, cy - r, r * 2 + 1, color);
    }

    /** A filled disc centered at the given pixel. */
    static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        // Unlike circle, radius 0 still draws a single pixel.
        if (r < 0) return;
        BankIcons.DISC.draw(g, cx - r, cy - r, r * 2 + 1, color);
    }

    /** A check mark fading in over a popping disc. */
    static void check(GuiGraphicsExtractor g, int cx, int cy, int r, float t, int ring, int mark) {
        // The disc pops over the first 0.625 of t; the check mark fades in from t = 0.3 to 1.
        float grow = pop(Math.min(1f, t * 1.6f));
        disc(g, cx, cy, Math.max(1, Math.round(r * grow)), ring);
        float stroke = Math.max(0f, Math.min(1f, (t - 0.3f) / 0.7f));
        BankIcons.CHECK.draw(g, cx - r, cy - r, r * 2 + 1, BankSkin.fade(mark, stroke));
    }

    /** A 2px pixel line, stamped point by point without antialiasing. */
    static void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color) {
        // The step count follows the longer axis, so stamps are at most one pixel apart. The
        // minimum of 1 keeps a zero-length line from dividing by zero.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int i = 0; i <= steps; i++) {
            int px = Math.round(x0 + (x1 - x0) * i / steps);
            int py = Math.round(y0 + (y1 - y0) * i / steps);
            g.fill(px - 1, py - 1, px + 1, py + 1, color);
        }
    }

    /** Text drawn at the given scale. */
    static void big(GuiGraphicsExtractor g, Font font, String text, int x, int y, float scale, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /** Scaled text centered horizontally on cx. */
    static void bigCentered(GuiGraphicsExtractor g, Font font, String text, int cx, int y, float scale, int color) {
        // Centering uses the scaled width.
        big(g, font, text, cx - Math.round(font.width(text) * scale / 2f), y, scale, color);
    }

    /** The scale, between 1 and {@code max}, that fits {@code text} into {@code width}. */
    static float fit(Font font, String text, int width, float max) {
        // The minimum width of 1 keeps empty text from dividing by zero. Example: 100 pixels of
        // room, 40-pixel text and a max of 2 give 2; 80-pixel text gives 1.25.
        int w = Math.max(1, font.width(text));
        return Math.max(1f, Math.min(max, width / (float) w));
    }
}
