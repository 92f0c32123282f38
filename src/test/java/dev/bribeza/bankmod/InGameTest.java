/*
 * Drives the game through Game's console commands and checks what it prints, what its screens
 * show, what the bank reports and what it saves to preferences.json. Each test starts a fresh game
 * and bank on its own temporary folder and closes both through try-with-resources. The settings
 * test starts a second game on the same folder to read the saved file back. Clicks use either
 * fixed screen coordinates or labels located through Game.press.
 */
package dev.bribeza.bankmod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs that start from the game rather than from the bank screen, run through the console. */
class InGameTest {
    /**
     * A new folder for each test, so preferences and device files never carry over.
     */
    @TempDir
    Path folder;

    private String preferences() throws Exception {
        // Read fresh on each call, so an assertion sees what the game last saved.
        return Files.readString(folder.resolve("config/bankmod/preferences.json"));
    }

    @Test
    void quickPayFromTheInventoryCard() throws Exception {
        try (Game game = new Game(folder).start()) {
            // Before linking, the inventory card offers to link; after linking it shows the
            // balance.
            game.send("join play.stoneworks.net Alex", "inventory");
            assertTrue(game.screenWith("Link Mint").contains("MINT"));
            game.send("key 41").link().send("key 41", "inventory");
            // $1,500.00 is the first seeded account's balance, the same 150000 cents BankJobsTest
            // checks.
            game.screenWith("$1,500.00");
            // A blank recipient is refused before anything is sent.
            game.send("click 140 104");
            game.screenWith("Enter who to pay");
            game.send("click 30 71", "type Alex", "click 30 104", "type 5", "click 140 104");
            // The review names the recipient and the $5.00 amount before anything is paid.
            assertTrue(game.screenWith("To Alex").contains("$5.00"));
            game.send("click 30 128");
            // Confirming moves the money: 1,500.00 - 5.00 = 1,495.00.
            game.screenWith("$1,495.00");
        }
    }

    @Test
    void movingTheCardAndResettingItFromSettings() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.send("join play.stoneworks.net").link().send("key 41", "inventory");
            game.screenWith("Checking");
            // A press that moves under 3 px is a click: on the account row it picks the next account.
            game.send("move 30 30", "drag 31 31", "release 31 31");
            game.screenWith("Savings");
            // This press moves 340 px, far past 3 px, so it drags the card instead; afterwards the
            // row's printed x begins with 4.
            game.send("move 180 60", "drag 300 40", "drag 520 40", "release 520 40");
            assertTrue(game.screenWith("widget InventoryBank$AccountRow").contains("AccountRow [4"), "the card moved right");
            // The moved position was saved and no longer holds the values a reset writes.
            assertFalse(preferences().contains("\"widget_x\":0.02"), preferences());
            // The settings button at 390 160 resets card positions, writing widget_x 0.02 and
            // widget_y 0.04 back.
            game.send("key 41", "/mint settings", "click 390 160");
            game.screenWith("Card positions");
            assertTrue(preferences().contains("\"widget_x\":0.02,\"widget_y\":0.04"), preferences());
        }
    }

    @Test
    void sidebarShowsTheBankRowAboveTheBalanceRowOnStoneworks() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.send("join play.stoneworks.net").link().send("key 41");
            // The Balance row plus rows 2 to 15 make fifteen server rows.
            StringBuilder rows = new StringBuilder("Balance: 1,200");
            for (int i = 2; i <= 15; i++) rows.append("|Row ").append(i);
            game.send("sidebar " + rows);
            String bank = game.expect("[sidebar] Bank: ");
            // The bank row shows its amount in a short form ending in k.
            assertTrue(bank.endsWith("1k"), bank);
            game.expect("[sidebar] Balance: 1,200");
            // Fifteen server rows and the bank row: the limit grows by one, so the last row stays.
            game.expect("[sidebar] Row 15");
            // On another server, the same Balance row gets no bank row added.
            game.send("leave", "join example.net", "sidebar Balance: 1,200|Online: 3", "wait 0.1", "screen");
            game.expect("[sidebar] Balance: 1,200");
            assertFalse(game.expect("[sidebar] Online: 3").contains("Bank"));
            // Only output after the last "join example.net" is checked, so bank rows printed for
            // the earlier server do not count.
            assertFalse(game.printed().substring(game.printed().lastIndexOf("join example.net")).contains("[sidebar] Bank: "));
        }
    }

    @Test
    void choosingTheSidebarAccountsInSettings() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.send("join play.stoneworks.net").link().send("/mint settings");
            game.screenWith("Include Savings");
            // After the two toggles only savings stays chosen, so the bank row shows 50, the
            // seeded savings balance of 5000 cents.
            game.send("click 390 290", "click 390 264", "wait 0.2", "key 41", "key 41", "sidebar Balance: 9");
            assertTrue(game.expect("[sidebar] Bank: ").endsWith("50"));
            assertTrue(preferences().contains("\"scoreboard_accounts\":[\"a1000000-0000-4000-8000-000000000002\"]"), preferences());
        }
    }

    @Test
    void depositReceiptCaughtInChatIsUploadedUntilCredited() throws Exception {
        try (Game game = new Game(folder).start()) {
            // Opens a deposit, enters 12.50 and steps through its pages by fixed coordinates.
            game.send("join example.net").link().send("click 322 70", "click 227 158", "type 12.50", "click 300 285");
            game.screenWith("Start deposit");
            game.send("click 400 285");
            game.screenWith("Send in chat");
            // Off Stoneworks the Treasury command is not sent.
            game.send("click 300 285");
            game.screenWith("Join Stoneworks before sending this Treasury deposit");
            game.send("join play.stoneworks.net", "click 300 285");
            // On the right server the game runs the deposit command itself, as the [server] line
            // shows.
            game.expect("[server] Steve ran /la bank deposit 12.50");
            // The receipt caught in chat is credited: 1,500.00 + 12.50 = 1,512.50.
            game.screenWith("$12.50 credited. Balance $1,512.50");
            try (var left = Files.list(folder.resolve("config/bankmod/deposit-receipts"))) {
                // Only active.json may remain; every receipt file is removed once it is uploaded.
                assertEquals(0, left.filter(file -> !file.endsWith("active.json")).count(), "the uploaded receipt is deleted");
            }
        }
    }

    @Test
    void rebindingTheOpenKeyInSettings() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.send("/mint settings");
            game.screenWith("Open key");
            // "B" is the label of the current binding's button.
            game.press("B");
            game.screenWith("Press a key");
            // Escape cancels listening and keeps the binding and the screen.
            game.send("key 41");
            // Listening again, key 10 sets the binding, shown as "G".
            game.press("B").send("key 10");
            game.screenWith("\"G\"");
            // With everything closed, key 5 opens no screen, while key 10, the new binding, opens
            // the bank screen.
            game.send("key 41", "key 41", "key 5", "wait 0.1");
            assertTrue(game.screenWith("[screen] none").contains("none"));
            game.send("key 10");
            game.screenWith("BankScreen");
        }
    }

    @Test
    void settingsTogglesAreSavedAndReadBackAfterARestart() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.send("/mint settings");
            game.screenWith("Inventory card");
            // Inventory card, money received, payment requests, hide balances, sidebar balance.
            game.press("On", 0).press("On", 0).press("On", 0).press("Off", 3).press("On", 1);
            game.screenWith("\"Off\"");
        }
        // pause_card stays true because no toggle for it was pressed.
        assertTrue(preferences().contains("\"balances_hidden\":true,\"notify_incoming\":false,\"notify_requests\":false,"
                + "\"inventory_card\":false,\"pause_card\":true,\"scoreboard_bank\":false"), preferences());
        try (Game game = new Game(folder).start()) {
            // The second game reads the same folder, so the settings screen reached through
            // modmenu shows the saved values.
            game.send("modmenu");
            String screen = game.screenWith("Mint settings");
            // Button labels in screen order, taken from between the first and last quote on each
            // BankButton line.
            assertEquals(List.of("Off", "Off", "Off", "On", "Reset", "B", "Off", "Done"), screen.lines().filter(line -> line.contains("widget BankButton"))
                    .map(line -> line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'))).toList());
        }
    }

    @Test
    void arrivalsAndRequestsToastAndActivityIsReportedWithinAMinute() throws Exception {
        try (Game game = new Game(folder).start()) {
            game.send("join play.stoneworks.net").link();
            // The bank must see the game's activity session before the input below counts toward
            // it.
            game.bankSaid("Activity session started on play.stoneworks.net");
            // Input after linking, so the first activity report is not 0 ms active.
            game.send("key 41", "key 4", "move 100 100", "move 200 150");
            var alex = game.member("Alex");
            var state = new dev.bribeza.bankmod.core.BankState(alex);
            var payments = new dev.bribeza.bankmod.core.Payments(alex, state);
            // Alex pays 4200 cents, which is $42, and asks for 700 cents, which is $7; the toasts
            // later show both.
            assertTrue(payments.send(payments.review("a2000000-0000-4000-8000-000000000001", "Steve", 4200).join().review()).join().sent());
            assertTrue(new dev.bribeza.bankmod.core.BankActions(alex, state)
                    .askFor("a2000000-0000-4000-8000-000000000001", "Steve", 700, null, "r1").join().ok());
            // bankSaid waits up to 90 s, which covers a report due within a minute.
            String report = game.bankSaid("Activity report 1: ");
            assertNotEquals("Activity report 1: 0 ms active", report);
            game.send("wait 2", "toasts");
            assertTrue(game.expect("[toasts] Money received").contains("$42 arrived in Check"));
            assertTrue(game.expect("[toasts] Payment request").contains("Alex asks you for $7"));
        }
    }
}
