/*
 * Plays the bank screen as a player through a scripted Game: each test starts a game in its own
 * temporary folder, sends keys, commands and presses, and waits for text on screen. Some tests act
 * as a second party through game.member, using BankActions or Payments with their own BankState,
 * so that the bank changes without the screen's involvement. Assertions check screen text,
 * balances worked out from the $1,500.00 starting balance, and the preferences.json and
 * device.json files under config/bankmod.
 */
package dev.bribeza.bankmod;

import dev.bribeza.bankmod.core.BankActions;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Payments;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Every job of the bank screen in a normal install, run from the game as a player would. */
class BankScreenTest {
    /**
     * Account id passed to Payments.review and BankActions.askFor when acting as Alex.
     */
    private static final String ALEX = "a2000000-0000-4000-8000-000000000001";
    /**
     * Account id that Steve's second session repays the debt from in repayingADebt.
     */
    private static final String CHECKING = "a1000000-0000-4000-8000-000000000001";

    /**
     * A new folder per test, so device.json and preferences.json written by one test never reach
     * another.
     */
    @TempDir
    Path folder;

    /** Types into the field with this label. */
    private static void fill(Game game, String field, String text) {
        // Pressing the label first puts the typing into that field; an empty text sends "type "
        // with nothing after it.
        game.press(field).send("type " + text);
    }

    @Test
    void openWithTheKeyAndWithMint() throws Exception {
        // try-with-resources closes the game even when an assertion fails.
        try (Game game = new Game(folder).start()) {
            game.send("join example.net", "inventory", "key 5");
            // The key does nothing while another screen is open.
            game.screenWith("InventoryScreen");
            // With the inventory closed, the same key opens the link screen, since no device is
            // linked yet.
            game.send("key 41", "key 5");
            game.screenWith("Enter your link code");
            game.send("key 41");
            game.screenWith("[screen] none");
            // The /mint command reaches the same link screen as the key.
            game.send("/mint");
            game.screenWith("Enter your link code");
        }
    }

    @Test
    void linkingWithTheCodeTheBankSent() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.send("/mint");
            game.screenWith("Enter your link code");
            game.send("type AAA-000", "key 40");
            // A wrong code leaves the player on the link screen and counts down the tries left.
            game.screenWith("That code isn't right, 4 tries left");
            // linkCode comes from the game for Steve; typing it after the wrong attempt and then
            // linking leads to the Accounts page.
            game.press("Link code").send("key 42", "key 42", "key 42", "key 42", "key 42", "key 42", "key 42", "type " + game.linkCode("Steve"));
            game.press("Link");
            assertTrue(game.screenWith("Accounts").contains("Steve"));
        }
    }

    @Test
    void choosingAnAccount() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("Savings");
            game.screenWith("text (222,89) Savings");
            // Choosing an account is saved as widget_account in preferences.json.
            assertTrue(Files.readString(folder.resolve("config/bankmod/preferences.json"))
                    .contains("\"widget_account\":\"a1000000-0000-4000-8000-000000000002\""));
        }
    }

    @Test
    void activityShowsMoneyThatArrived() throws Exception {
        try (Game game = new Game(folder).start()) {
            var alex = game.member("Alex");
            // Alex pays through a separate session and state, so the $42.00 (4200 cents) exists at
            // the bank before Steve links, and the activity must show it after reading.
            var payments = new Payments(alex, new BankState(alex));
            payments.send(payments.review(ALEX, "Steve", 4200).join().review()).join();
            game.link();
            assertTrue(game.screenWith("Transfer in").contains("$42.00"));
        }
    }

    @Test
    void payingAMember() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("Pay");
            fill(game, "Recipient", "Alex");
            fill(game, "Amount", "999999");
            game.press("Review payment");
            // More than the balance: the review says so and cannot be confirmed.
            assertTrue(game.screenWith("doesn't").contains("\"Confirm and send\" inactive"));
            game.press("Edit");
            fill(game, "Amount", "");
            game.send("key 42", "key 42", "key 42", "key 42", "key 42", "key 42", "type 25");
            game.press("Review payment").press("Confirm and send");
            game.screenWith("Sent $25.00 to Alex");
            // $1,500.00 less the $25 sent leaves $1,475.00 in Checking.
            assertTrue(game.screenWith("$1,475.00").contains("Checking"));
        }
    }

    @Test
    void reservingForSomeoneWithoutAnAccount() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("Pay");
            fill(game, "Recipient", "Charlie");
            fill(game, "Amount", "10");
            // A recipient without an account is offered a reservation instead of a transfer.
            game.press("Review payment").press("Reserve and send code");
            game.screenWith("Holding $10.00 for Charlie");
        }
    }

    @Test
    void reservedPaymentsResendAndCancel() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("Pay");
            fill(game, "Recipient", "Charlie");
            fill(game, "Amount", "10");
            game.press("Review payment").press("Reserve and send code");
            game.screenWith("Holding $10.00");
            game.press("More").press("Reserved");
            game.screenWith("Charlie");
            game.press("Resend code");
            game.screenWith("Charlie");
            game.press("Cancel").press("Confirm");
            game.screenWith("Cancelled");
            // Cancelling the reservation gives the $10 back, so Checking is at $1,500.00 again.
            assertTrue(game.screenWith("$1,500.00").contains("Checking"));
        }
    }

    @Test
    void depositFromPreparedToCreditedAndACancelledOne() throws Exception {
        try (Game game = new Game(folder).start()) {
            // The host joined has the label that ClaimReceipt.stoneworks accepts.
            game.send("join play.stoneworks.net").link().press("Deposit");
            fill(game, "Amount", "3");
            // Cancelling after starting must bring back an empty form that can prepare a new
            // deposit.
            game.press("Prepare deposit").press("Start deposit").press("Cancel");
            // A cancelled deposit goes back to an empty form, and a new one can start.
            game.screenWith("\"Prepare deposit\"");
            fill(game, "Amount", "12.50");
            game.press("Prepare deposit").press("Start deposit");
            // The command shown has the form Clean.depositCommand accepts, with a leading slash.
            game.screenWith("/la bank deposit 12.50");
            game.press("Send in chat");
            // $1,500.00 plus the $12.50 deposit gives $1,512.50.
            game.screenWith("$12.50 credited. Balance $1,512.50");
        }
    }

    @Test
    void withdrawalIsFiled() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("Withdrawal");
            fill(game, "Amount", "100");
            game.press("Review withdrawal").press("File request");
            // The withdrawal is filed for staff to pay out and is then listed under Requests.
            game.screenWith("Filed $100.00. Staff will pay Steve");
            game.press("Requests");
            game.screenWith("Withdrawal of $100.00");
        }
    }

    @Test
    void askingSomeoneToPay() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("Requests");
            game.screenWith("No requests");
            game.press("Ask");
            game.screenWith("Enter who should pay");
            fill(game, "Who should pay", "Alex");
            fill(game, "Amount", "7");
            game.press("Ask");
            game.screenWith("Asked Alex for $7");
            // Both the confirmation and the listed request must appear after asking.
            game.screenWith("You asked Alex for $7.00");
        }
    }

    private static void alexAsks(Game game, long cents) {
        var alex = game.member("Alex");
        // Alex asks Steve for money from a separate session, using a new request id from newId,
        // and the call must be accepted before Steve's screen opens.
        assertTrue(new BankActions(alex, new BankState(alex)).askFor(ALEX, "Steve", cents, null, BankActions.newId()).join().ok());
    }

    @Test
    void payingARequest() throws Exception {
        try (Game game = new Game(folder).start()) {
            alexAsks(game, 700);
            game.link().press("Requests");
            game.screenWith("Alex asks you for $7.00");
            game.press("Pay", 1).press("Confirm");
            // $1,500.00 less the $7.00 paid gives $1,493.00.
            game.screenWith("Paid $7.00 to Alex. Balance $1,493.00");
        }
    }

    @Test
    void decliningARequestAndCancellingYourOwn() throws Exception {
        try (Game game = new Game(folder).start()) {
            alexAsks(game, 700);
            game.link().press("Requests");
            game.press("Decline");
            game.screenWith("Request declined");
            fill(game, "Who should pay", "Alex");
            fill(game, "Amount", "3");
            game.press("Ask");
            game.screenWith("You asked Alex for $3.00");
            game.press("Cancel");
            game.screenWith("Request cancelled");
        }
    }

    @Test
    void repayingADebt() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("More").press("Debts");
            game.screenWith("Debt LN-1001");
            game.send("click 300 110");
            game.press("Repay");
            game.screenWith("Repay $25 on LN-1001 from Checking?");
            game.press("Confirm");
            // The $25 repayment leaves $175.00, so the debt started at $200.
            game.screenWith("$175.00 left");
            // Confirm pays the debt reviewed, even when another game pays it off and the list is
            // read again before confirm.
            fill(game, "Amount", "5");
            game.press("Repay");
            game.screenWith("Repay $5 on LN-1001 from Checking?");
            var laptop = game.member("Steve");
            // A second session of Steve pays the remaining 17500 cents, so LN-1001 is gone at the
            // bank while the screen still holds the review.
            assertTrue(new BankActions(laptop, new BankState(laptop)).payDebt("LN-1001", CHECKING, 17500, BankActions.newId()).join().ok());
            // A list over 15 seconds old is read again when its page opens.
            game.send("wait 16").press("More").press("Bonds").press("More").press("Debts");
            game.screenWith(",89) $50");
            game.press("Confirm");
            // Confirm still targets the debt that was reviewed, and the bank answers that it no
            // longer exists.
            game.screenWith("No such debt");
        }
    }

    @Test
    void bondHoldings() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("More").press("Bonds");
            assertTrue(game.screenWith("City Bond 2027").contains("×3"));
        }
    }

    @Test
    void devicesAndSigningAnotherOut() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().send("key 41");
            // A second session as Steve adds another device to the list.
            game.member("Steve");
            game.send("/mint").press("More").press("Devices");
            game.screenWith("This game");
            game.press("Sign out", 1);
            game.screenWith("This game");
            // After the other device is signed out, exactly one "Sign out" button is left.
            assertEquals(1, game.screenWith("This game").lines().filter(line -> line.contains("\"Sign out\"")).count());
        }
    }

    @Test
    void hidingAndShowingBalances() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("Hide");
            // While hidden, the masked amount is shown and the real balance is not.
            assertFalse(game.screenWith("$•••••").contains("$1,500.00"));
            game.press("Show");
            game.screenWith("$1,500.00");
        }
    }

    @Test
    void signingThisGameOut() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.link().press("Sign out");
            game.screenWith("[screen] none");
            // Signing out removes device.json, so /mint asks for a link code again.
            assertFalse(Files.exists(folder.resolve("config/bankmod/device.json")));
            game.send("/mint");
            game.screenWith("Enter your link code");
        }
    }

    @Test
    void eachPreviewStyleOpensTheBankAndPays() throws Exception {
        // The system property turns on preview styles; each style below pays Alex through its own
        // wording.
        try (Game game = new Game(folder).start("-Dbankmod.dev.previewStyles=true")) {
            // Current, the default with previews on.
            game.link().press("Move money");
            fill(game, "Recipient", "Alex");
            fill(game, "Amount", "1");
            game.press("Review").press("Confirm");
            game.screenWith("Sent $1.00 to Alex");
            game.press("Style").press("Teller");
            game.press("Pay someone");
            fill(game, "Recipient", "Alex");
            game.press("Next");
            fill(game, "Amount", "2");
            game.press("Check it").press("Yes, send it");
            game.screenWith("Sent $2.00 to Alex");
            game.press("Style").press("Cheque Book");
            fill(game, "Recipient", "Alex");
            fill(game, "Amount", "3");
            game.press("Sign cheque").press("Stamp and send");
            game.screenWith("Sent $3.00 to Alex");
            game.press("Style").press("Big & Simple");
            game.press("Send money");
            fill(game, "Recipient", "Alex");
            game.press("NEXT  >");
            fill(game, "Amount", "4");
            game.press("NEXT  >").press("YES");
            game.screenWith("Sent $4.00 to Alex");
            game.press("BACK TO START").press("Style").press("Wallet");
            game.press("Pay");
            fill(game, "Recipient", "Alex");
            game.press("Next").press("5").press("Review payment").hold("Hold to pay $5.00");
            // $1 + $2 + $3 + $4 + $5 = $15 sent over the five styles, leaving $1,485.00.
            game.screenWith("Sent $5.00 to Alex. Balance $1,485.00");
            // The style chosen last is saved as ui_style in preferences.json.
            assertTrue(Files.readString(folder.resolve("config/bankmod/preferences.json")).contains("\"ui_style\":\"wallet\""));
        }
    }
}
