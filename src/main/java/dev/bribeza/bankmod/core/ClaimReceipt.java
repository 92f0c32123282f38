/*
 * Tells whether a server address belongs to the server named by stoneworks(), and whether a chat
 * line confirms a deposit of an exact amount of cents, comparing amounts as decimals so that
 * grouping and trailing zeros don't matter.
 */
package dev.bribeza.bankmod.core;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the Stoneworks server and the game's confirmation of a Treasury deposit. The
 * accepted wording is the whole line "You deposited 12.50 into the Treasury bank." with an
 * optional "$", grouping commas and an optional " coins" after the amount.
 */
public final class ClaimReceipt {
    private static final Pattern CONFIRMATION = Pattern.compile(
            "You deposited \\$?([0-9]{1,3}(?:,[0-9]{3})*|[0-9]+)(\\.[0-9]{1,2})?(?: coins)? into the Treasury bank\\.?");

    private ClaimReceipt() {
    }

    /** True when a label of the host name is "stoneworks", in any case; a port is ignored. */
    public static boolean stoneworks(String serverAddress) {
        // A null address is never a match.
        if (serverAddress == null) return false;
        String host = serverAddress.strip().toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        // Only the text after the last colon is dropped as the port.
        if (colon >= 0) host = host.substring(0, colon);
        for (String label : host.split("\\.")) {
            if (label.equals("stoneworks")) return true;
        }
        return false;
    }

    /** True when the plain chat line is the deposit confirmation for exactly this amount. */
    public static boolean matches(String plainChatLine, long amountCents) {
        // A zero or negative amount never matches, whatever the line says.
        if (plainChatLine == null || amountCents <= 0) return false;
        Matcher matcher = CONFIRMATION.matcher(plainChatLine);
        if (!matcher.matches()) return false;
        String amount = matcher.group(1).replace(",", "") + (matcher.group(2) == null ? "" : matcher.group(2));
        // "You deposited $1,234.5 coins into the Treasury bank." gives "1234.5", which moved two
        // places becomes 123450 and matches 123450 cents; compareTo ignores scale, so 12.50 and
        // 12.5 both equal 1250.
        return new BigDecimal(amount).movePointRight(2).compareTo(BigDecimal.valueOf(amountCents)) == 0;
    }
}
