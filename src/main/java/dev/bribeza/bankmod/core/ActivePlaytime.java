/*
 * Measures approximate active time: input() stamps the latest input and counts events, sample()
 * credits the gap since the previous sample when the caller marks it eligible and input is recent,
 * and take() drains the totals into an Interval.
 */
package dev.bribeza.bankmod.core;

/** Active Minecraft time, deliberately approximate. */
public final class ActivePlaytime {
    private static final long SAMPLE_MAX = 250;
    private static final long ACTIVE_MAX = 120_000;
    private long lastSample = -1;
    /**
     * Half of Long.MIN_VALUE keeps millis - lastInput from overflowing, yet far beyond ACTIVE_MAX
     * before any input.
     */
    private long lastInput = Long.MIN_VALUE / 2;
    private long active;
    private int events;

    public void input(long millis) {
        lastInput = millis;
        events = Math.min(50_000, events + 1);
    }

    public void sample(long millis, boolean eligible) {
        if (lastSample >= 0 && eligible && millis - lastInput <= ACTIVE_MAX) {
            long elapsed = millis - lastSample;
            if (elapsed > 0 && elapsed <= SAMPLE_MAX) active += elapsed;
        }
        lastSample = millis;
    }

    public record Interval(long activeMillis, int inputEvents, long inputAgeMillis) {}

    public Interval take(long millis) {
        Interval out = new Interval(active, events, Math.min(1_000_000L, Math.max(0, millis - lastInput)));
        active = 0;
        events = 0;
        return out;
    }

    public void reset() {
        lastSample = -1;
        lastInput = Long.MIN_VALUE / 2;
        active = 0;
        events = 0;
    }
}
