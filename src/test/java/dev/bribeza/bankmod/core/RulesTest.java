/*
 * Pins down the core rules the jobs rest on: typed amounts turned into cents, the direction of
 * each ledger entry, which sidebar line holds the balance and how the shown total is made, and
 * preferences saved in a folder and read back. Every test builds its own accounts and, where
 * needed, its own temporary folder, so nothing carries over between tests.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The existing core rules the jobs rest on. */
class RulesTest {
    @Test
    void typedAmountsBecomeCents() {
        // The dollar sign and commas are ignored, so $1,234.5 is 1234.50, which is 123450 cents;
        // 0.005 still gives 1 cent, while 0.004, a negative, text and 3000000001 all give -1.
        assertEquals(123450, Payments.cents("$1,234.5"));
        assertEquals(1, Payments.cents("0.005"));
        assertEquals(-1, Payments.cents("0.004"));
        assertEquals(-1, Payments.cents("-3"));
        assertEquals(-1, Payments.cents("abc"));
        assertEquals(-1, Payments.cents("3000000001"));
    }

    @Test
    void ledgerDirectionsComeFromBalancesThenActions() {
        var body = JsonParser.parseString("""
                {"entries":[
                 {"action":"transfer_in","amount_cents":250,"balance_after_cents":750},
                 {"action":"mystery","amount_cents":250,"balance_after_cents":1000},
                 {"action":"withdraw","amount_cents":100,"balance_after_cents":750}]}""").getAsJsonObject();
        var entries = Models.entries(body);
        // The result fits entries listed newest first: the first ends at 750 below the older 1000,
        // so -1 despite transfer_in; the unknown action rises from 750 to 1000, so 1; the last has
        // no older balance, so its withdraw action gives -1.
        assertEquals(List.of(-1, 1, -1), entries.stream().map(Models.Entry::direction).toList());
    }

    @Test
    void sidebarBalanceRowAndTotal() {
        // Formatting codes, a leading space, lower case, a full-width colon and a value that is
        // not a number still mark the balance row; a line starting with Bank does not.
        assertTrue(ScoreboardBalance.balanceRow("§6Balance§f: 10"));
        assertTrue(ScoreboardBalance.balanceRow(" balance： x"));
        assertFalse(ScoreboardBalance.balanceRow("Bank: 10"));
        var a = new Models.Account("a", 1, "A", 150_000, "1,500", "active", "owner", true);
        var b = new Models.Account("b", 2, "B", 50, "0.50", "active", "owner", false);
        // Only accounts in the chosen set count, and the account listed twice is counted once:
        // 150000, not 300000.
        assertEquals(BigInteger.valueOf(150_000), ScoreboardBalance.total(List.of(a, b, a), Set.of("a")));
        // With no listed account in the chosen set there is no total at all, rather than zero.
        assertNull(ScoreboardBalance.total(List.of(b), Set.of("a")));
        // 150000 cents is 1,500, which is shown shortened as 1k; a hidden balance shows five dots
        // whatever its value.
        assertEquals("1k", ScoreboardBalance.display(BigInteger.valueOf(150_000), false));
        assertEquals("•••••", ScoreboardBalance.display(BigInteger.ONE, true));
    }

    @Test
    void preferencesPersistAndPickAccounts(@TempDir Path folder) throws Exception {
        var prefs = new Preferences(folder);
        var a = new Models.Account("a", 1, "A", 0, "0", "active", "owner", false);
        var b = new Models.Account("b", 2, "B", 0, "0", "active", "owner", true);
        // With nothing saved yet, pick returns b, built with true as its last value; cycle then
        // moves the pick on to a.
        assertEquals(b, prefs.pick(List.of(a, b)));
        prefs.cycle(List.of(a, b));
        assertEquals(a, prefs.pick(List.of(a, b)));
        // Out-of-range input is stored tamed: 2 comes back as 1.0 and NaN as 0.0 once reloaded.
        prefs.moveWidget(2, Double.NaN);
        prefs.rememberRecipient("bob");
        // The same name again, padded and in another case, replaces the first entry, so only the
        // trimmed BOB remains.
        prefs.rememberRecipient(" BOB ");
        prefs.scoreboardAccount("a", true, List.of(a, b));
        // Reading a new instance from the same folder shows every change above was written to
        // disk.
        var again = new Preferences(folder);
        assertEquals(1.0, again.widgetX());
        assertEquals(0.0, again.widgetY());
        assertEquals(List.of("BOB"), again.recentRecipients());
        assertEquals(Set.of("a", "b"), again.scoreboardAccounts(List.of(a, b)));
        assertEquals(UiStyle.REFINED, again.uiStyle());
        // Unreadable JSON must not stop loading; the defaults apply again, so incoming
        // notifications are on.
        Files.writeString(folder.resolve("preferences.json"), "{broken");
        assertTrue(new Preferences(folder).notifyIncoming());
    }
}
