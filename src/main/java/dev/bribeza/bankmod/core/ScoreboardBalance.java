/*
 * Recognises the sidebar balance row even when it carries formatting codes or invisible spacing,
 * and builds the short figure shown on that row. total adds the cached cents of the selected
 * accounts, counting each account once. display then turns those cents into whole units with a k,
 * m, b or t suffix, or shows a mask when money is hidden.
 */
package dev.bribeza.bankmod.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Recognises and formats the sidebar balance. */
public final class ScoreboardBalance {

    /**
     * Matching ignores case, including Unicode case, and accepts an ASCII or fullwidth colon after
     * the label with any text after it.
     */
    private static final Pattern BALANCE = Pattern.compile("(?iu)^\\s*balance\\s*[:：](?:.*)$");
    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);
    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};

    private ScoreboardBalance() {
    }

    public static boolean balanceRow(String label) {
        if (label == null) return false;
        // Removes two-character section-sign formatting codes, turns non-breaking spaces into
        // spaces and drops zero-width characters, so a styled row still matches.
        String cleaned = label.replaceAll("§.", "")
                .replace('\u00a0', ' ')
                .replaceAll("[\\u200B-\\u200D\\uFEFF]", "");
        return BALANCE.matcher(cleaned).matches();
    }

    /**
     * Sums the selected cached balances, counting each account once. Returns null when none of the
     * selected accounts is in the list.
     */
    public static BigInteger total(List<Models.Account> accounts, Set<String> selected) {
        BigInteger total = BigInteger.ZERO;
        Set<String> counted = new HashSet<>();
        boolean any = false;
        for (Models.Account account : accounts) {
            // counted.add returns false for a uuid already seen, so an account listed twice is
            // added once.
            if (selected.contains(account.uuid()) && counted.add(account.uuid())) {
                total = total.add(BigInteger.valueOf(account.balanceCents()));
                any = true;
            }
        }
        return any ? total : null;
    }

    public static String display(BigInteger cents, boolean hidden) {
        if (hidden) return "•••••";
        // Scale 2 reads the integer as cents, so 123456789 becomes 1234567.89.
        BigDecimal amount = new BigDecimal(cents, 2);
        int suffix = 0;
        // Dividing by 1000 always terminates, so the exact divide cannot throw; 1234567.89 becomes
        // 1234.56789, then 1.23456789 with suffix m, and past t the number simply grows.
        while (amount.abs().compareTo(THOUSAND) >= 0 && suffix < SUFFIXES.length - 1) {
            amount = amount.divide(THOUSAND);
            suffix++;
        }
        // Truncates toward zero, so 1.23456789m shows as 1m and -999.99 shows as -999.
        return amount.setScale(0, RoundingMode.DOWN).toPlainString() + SUFFIXES[suffix];
    }
}
