/*
 * Checks the text rules applied to server messages: Clean.text flattens and strips chat text,
 * Clean.depositCommand lets only one exact command shape through, and ClaimReceipt recognises the
 * server by its host and matches a deposit receipt line to an expected amount in cents. Every case
 * is a fixed string, so the tests share no state.
 */
package dev.bribeza.bankmod.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Server text cleaning, the deposit command gate and the deposit receipt. */
class TextRulesTest {
    @Test
    void cleanStripsControlFormatAndStyleCodes() {
        // A line break becomes a single space.
        assertEquals("a b", Clean.text("a\nb"));
        // The colour code, the U+202E direction override and a trailing lone section sign are all
        // removed.
        assertEquals("Bank red", Clean.text("§cBank\u202E red§"));
        assertEquals("la bank deposit 12.50", Clean.text("la bank deposit 12.50"));
        assertNull(Clean.text(null));
    }

    @Test
    void onlyAWellFormedDepositCommandPasses() {
        assertTrue(Clean.depositCommand("la bank deposit 12.50"));
        assertTrue(Clean.depositCommand("la bank deposit 7"));
        // The command must be sent without a leading slash, with at most two decimal places and
        // nothing after the amount.
        assertFalse(Clean.depositCommand("/la bank deposit 7"));
        assertFalse(Clean.depositCommand("la bank deposit 7.505"));
        assertFalse(Clean.depositCommand("la bank deposit 7; op me"));
        assertFalse(Clean.depositCommand("pay bob 7"));
        assertFalse(Clean.depositCommand(null));
    }

    @Test
    void stoneworksIsKnownByItsHostLabel() {
        // The name matches as a whole dot-separated label in any case and with a port; a longer
        // label that only begins with it fails.
        assertTrue(ClaimReceipt.stoneworks("play.StoneWorks.net:25565"));
        assertTrue(ClaimReceipt.stoneworks("stoneworks"));
        assertFalse(ClaimReceipt.stoneworks("stoneworksfake.net"));
        assertFalse(ClaimReceipt.stoneworks(null));
    }

    @Test
    void receiptMatchesOnlyTheExactAmountOnAWholeLine() {
        // The amount is read with its sign and commas, so $1,234.50 is 123450 cents and 12 coins
        // is 1200.
        assertTrue(ClaimReceipt.matches("You deposited $1,234.50 into the Treasury bank.", 123450));
        assertTrue(ClaimReceipt.matches("You deposited 12 coins into the Treasury bank.", 1200));
        // The amount must be exact, the line must start with the receipt, so a chat prefix fails,
        // and shorthand such as 1.2k is not read.
        assertFalse(ClaimReceipt.matches("You deposited 12.50 into the Treasury bank.", 1200));
        assertFalse(ClaimReceipt.matches("<bob> You deposited 12 into the Treasury bank.", 1200));
        assertFalse(ClaimReceipt.matches("You deposited 1.2k into the Treasury bank.", 120000));
    }
}
