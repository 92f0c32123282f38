package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** One place for the balance display's precision and privacy rules. */
final class Money {
    static final String MASK = "$•••••";

    /** Amounts from $10M (given in cents) are shown in short form. */
    private static final long SHORT_FROM_CENTS = 1_000_000_000L;
    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);
    private static final String[] SUFFIXES = {"K", "M", "B", "T"};

    private Money() {}

    /** Missing values read N/A rather than zero. */
    static String of(String display) {
        return display == null || display.isBlank() ? "N/A" : "$" + display;
    }

    /** A balance, masked while balances are hidden. */
    static String balance(String display) {
        return hidden() ? MASK : of(display);
    }

    /** A balance, masked while hidden and shortened when large. */
    static String balance(long trustedCents, String display) {
        if (hidden()) return MASK;
        // The threshold is checked on the cents, not on the display string.
        if (Math.abs(trustedCents) >= SHORT_FROM_CENTS) return "$" + compact(trustedCents);
        return of(display);
    }

    /** An amount, masked while balances are hidden. */
    static String amount(long trustedCents) {
        return hidden() ? MASK : typed(trustedCents);
    }

    /** The exact amount, except from $10M where the short form is used. */
    static String typed(long trustedCents) {
        if (Math.abs(trustedCents) >= SHORT_FROM_CENTS) return "$" + compact(trustedCents);
        // Locale.ROOT keeps comma grouping and a dot decimal whatever the player's locale. Zero
        // cents are dropped: 100 cents reads "$1", 150 reads "$1.5", 12345 reads "$123.45".
        return "$" + new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT))
                .format(BigDecimal.valueOf(trustedCents).movePointLeft(2));
    }

    /** Short form with a K/M/B/T suffix and up to three significant digits. */
    static String compact(long signedCents) {
        BigDecimal value = BigDecimal.valueOf(Math.abs(signedCents)).movePointLeft(2);
        int suffix = -1;
        // Division stops at T, so larger amounts keep more digits before the T. Dividing by 1000
        // always terminates, so divide without a scale cannot throw.
        while (value.compareTo(THOUSAND) >= 0 && suffix < SUFFIXES.length - 1) {
            value = value.divide(THOUSAND);
            suffix++;
        }
        // Three significant digits: no decimals from 100, one from 10, two below. Example:
        // $12,345,678 becomes 12.3M.
        int scale = value.compareTo(BigDecimal.valueOf(100)) >= 0 ? 0 : value.compareTo(BigDecimal.TEN) >= 0 ? 1 : 2;
        BigDecimal rounded = value.setScale(scale, RoundingMode.HALF_UP);
        // Rounding can reach 1000; it then rolls to the next suffix. Example: $999,950 is 999.95K,
        // which rounds to 1000K and reads "1M".
        if (rounded.compareTo(THOUSAND) >= 0 && suffix < SUFFIXES.length - 1) {
            rounded = BigDecimal.ONE;
            suffix++;
        }
        String out = rounded.stripTrailingZeros().toPlainString() + (suffix < 0 ? "" : SUFFIXES[suffix]);
        return signedCents < 0 ? "-" + out : out;
    }

    static boolean hidden() {
        return BankModClient.preferences().balancesHidden();
    }
}
