/*
 * Cleans bank-supplied text for display and accepts only one exact shape of deposit command, so
 * text from the bank reaches the game only after this filtering.
 */
package dev.bribeza.bankmod.core;

import java.util.regex.Pattern;

/** Cleans text that comes from the bank before it reaches the screen, chat or a header. */
public final class Clean {
    private static final Pattern CONTROL = Pattern.compile("\\p{Cc}");
    private static final Pattern INVISIBLE = Pattern.compile("[\\p{Cf}\\u2028\\u2029]");
    /**
     * Removes § together with the one character after it, or a lone § at the end.
     */
    private static final Pattern FORMATTING = Pattern.compile("§.?");
    /** The only command the bank may have the player run: a deposit of up to two decimals. */
    private static final Pattern DEPOSIT = Pattern.compile("la bank deposit [0-9]{1,13}(\\.[0-9]{1,2})?");

    private Clean() {
    }

    /**
     * Control characters become spaces; format characters and § formatting codes are removed,
     * so a string can neither break a line nor pass as styled game text.
     */
    public static String text(String raw) {
        if (raw == null) return null;
        String spaced = CONTROL.matcher(raw).replaceAll(" ");
        // The order matters: "a\nb" becomes "a b" rather than "ab", because control characters
        // turn into spaces before format characters and § codes are removed, and strip() then
        // trims any spaces left at the ends.
        return FORMATTING.matcher(INVISIBLE.matcher(spaced).replaceAll("")).replaceAll("").strip();
    }

    public static boolean depositCommand(String command) {
        // The whole string must match, so a leading slash, extra words or a third decimal all
        // fail, as does null.
        return command != null && DEPOSIT.matcher(command).matches();
    }
}
