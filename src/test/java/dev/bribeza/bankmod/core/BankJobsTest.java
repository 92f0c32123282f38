/*
 * Runs each bank job through the core classes against a StandInBank inside this JVM, with no game.
 * Each test builds one or more Client objects wired as the mod wires them, and links them with the
 * code read from the bank's console. It then checks the results against the seeded balances. The
 * bank starts on demand through steve() or startBank() and is stopped after each test. Amounts are
 * in cents, so 150000 is $1,500.00.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.bank.StandInBank;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Every bank job through the core, joined as BankModClient joins it, against the stand-in bank. */
class BankJobsTest {
    /**
     * Account ids the seeded bank uses: Steve's checking, savings and frozen accounts, and Alex's
     * account.
     */
    private static final String CHECKING = "a1000000-0000-4000-8000-000000000001";
    private static final String SAVINGS = "a1000000-0000-4000-8000-000000000002";
    private static final String FROZEN = "a1000000-0000-4000-8000-000000000003";
    private static final String ALEX = "a2000000-0000-4000-8000-000000000001";

    @TempDir
    Path folder;
    /**
     * Bank console lines, newest last; lastCode() reads link codes from it.
     */
    private final List<String> console = new CopyOnWriteArrayList<>();
    private StandInBank bank;

    /** The mod's objects for one player, built as onInitializeClient builds them. */
    private final class Client {
        final BankSession session;
        final BankState state;
        final Payments payments;
        final BankActions actions;
        final List<BankState.Arrival> arrivals = new CopyOnWriteArrayList<>();
        final List<Models.PaymentRequest> asked = new CopyOnWriteArrayList<>();

        Client(String name, Path config) {
            BankApi api = new BankApi("http://127.0.0.1:" + bank.port(), "BankMod/dev Minecraft/26.3", "dev");
            session = new BankSession(api, new DeviceStore(config), new BankSession.Player() {
                public String name() { return name; }
                public CompletableFuture<Void> joinServer(String serverId) { return CompletableFuture.completedFuture(null); }
            }, ClientIdentity.label("26.3", "fabric ", List.of("bankmod")));
            state = new BankState(session);
            payments = new Payments(session, state);
            actions = new BankActions(session, state);
            // A session reset, such as after a revoked device, clears the cached state; the device
            // test relies on this.
            session.onReset(state::clear);
            state.onArrivals(arrivals::addAll);
            state.onRequests(asked::addAll);
        }

        /**
         * A new device must report ENTER_CODE, and the latest printed code then links it. link()
         * therefore only suits a config folder with no stored device.
         */
        Client link() {
            assertEquals(BankSession.Phase.ENTER_CODE, session.start().join());
            assertEquals(BankSession.Phase.READY, session.submitCode(lastCode()).join());
            return this;
        }

        Models.Account account(String uuid) {
            // Forces a refresh so the balance is the bank's current one; orElseThrow fails the
            // test if the id is missing.
            return state.refreshAccounts(true).join().list().stream().filter(a -> a.uuid().equals(uuid)).findFirst().orElseThrow();
        }
    }

    private void startBank(long skew) throws Exception {
        // The skew is passed to the bank; only theClockIsAdoptedFromTheBank uses a nonzero value,
        // 3600.
        bank = new StandInBank(0, Path.of("stubs/bank-seed.json"), skew, console::add);
    }

    private String lastCode() {
        // reduce keeps the last match, so after several links the newest code is used.
        String line = console.stream().filter(l -> l.startsWith("Link code for ")).reduce((a, b) -> b).orElseThrow();
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    private Client steve() throws Exception {
        // Reuses a bank that startBank() already started.
        if (bank == null) startBank(0);
        return new Client("Steve", folder.resolve("steve")).link();
    }

    @AfterEach
    void stop() {
        // Null when a test ended before any bank started.
        if (bank != null) bank.stop();
    }

    @Test
    void linkingNeedsThePrintedCodeAndSurvivesARestart() throws Exception {
        startBank(0);
        Client client = new Client("Steve", folder.resolve("steve"));
        assertEquals(BankSession.Phase.ENTER_CODE, client.session.start().join());
        // Five attempts at first; a well-formed wrong code costs one and is reported as "code".
        assertEquals(5, client.session.attemptsLeft());
        assertEquals(BankSession.Phase.ENTER_CODE, client.session.submitCode("AAA-000").join());
        assertEquals(4, client.session.attemptsLeft());
        assertEquals("code", client.session.problem().reason());
        // A malformed code is reported as code_shape instead.
        assertEquals(BankSession.Phase.ENTER_CODE, client.session.submitCode("nonsense").join());
        assertEquals("code_shape", client.session.problem().reason());
        assertEquals(BankSession.Phase.READY, client.session.submitCode(lastCode()).join());
        assertEquals("Steve", client.session.minecraftName());
        // A new client on the same folder finds the stored device and starts READY without a code.
        Client restarted = new Client("Steve", folder.resolve("steve"));
        assertEquals(BankSession.Phase.READY, restarted.session.start().join());
        assertEquals("Steve", restarted.session.minecraftName());
    }

    @Test
    void accountsLoadInBankOrder() throws Exception {
        Client steve = steve();
        // Nothing is loaded until the first refresh.
        assertFalse(steve.state.accounts().loaded());
        BankState.Accounts accounts = steve.state.refreshAccounts(false).join();
        assertSame(accounts, steve.state.accounts());
        assertEquals(List.of(CHECKING, SAVINGS, FROZEN), accounts.list().stream().map(Models.Account::uuid).toList());
        assertEquals(150000, accounts.list().getFirst().balanceCents());
        // refreshAccounts(false) serves the cached object; true forces a read.
        assertSame(accounts, steve.state.refreshAccounts(false).join(), "a fresh read is served from the cache");
    }

    @Test
    void payingAMemberMovesMoneyAndWritesTheLedger() throws Exception {
        Client steve = steve();
        // The lowercase name resolves to the member's own spelling, Alex.
        Payments.Reviewed reviewed = steve.payments.review(CHECKING, "alex", 2500).join();
        assertNull(reviewed.refusal());
        assertEquals("Alex", reviewed.review().toName());
        assertTrue(reviewed.review().enough());
        Payments.Outcome sent = steve.payments.send(reviewed.review()).join();
        assertTrue(sent.sent());
        // 150000 - 2500 = 147500, shown as 1,475.00.
        assertEquals("1,475.00", sent.balanceDisplay());
        // The same entry id sent again moves nothing more.
        assertTrue(steve.payments.send(reviewed.review()).join().sent());
        // Still 147500 after the repeated send.
        assertEquals(147500, steve.account(CHECKING).balanceCents());
        BankState.Ledger ledger = steve.state.refreshLedger(CHECKING, true).join().value();
        assertSame(ledger, steve.state.ledger(CHECKING));
        assertEquals("transfer_out", ledger.entries().getFirst().action());
        // An outgoing entry has direction -1.
        assertEquals(-1, ledger.entries().getFirst().direction());
    }

    @Test
    void paymentsAreRefusedWithTheBanksReason() throws Exception {
        Client steve = steve();
        // 999_999 cents exceeds the 5000 in savings. The review only flags this, send still goes
        // to the bank, and the bank refuses with funds.
        Payments.Reviewed tooMuch = steve.payments.review(SAVINGS, "Alex", 999_999).join();
        assertFalse(tooMuch.review().enough());
        Payments.Outcome refused = steve.payments.send(tooMuch.review()).join();
        assertFalse(refused.sent());
        assertEquals("funds", refused.reason());
        assertNotNull(refused.message());
        // Unknown recipients and frozen accounts are refused at review, before any send.
        assertEquals("recipient", steve.payments.review(CHECKING, "nobody", 100).join().refusal().reason());
        assertEquals("frozen", steve.payments.review(FROZEN, "Alex", 100).join().refusal().reason());
        assertEquals(5000, steve.account(SAVINGS).balanceCents());
    }

    @Test
    void reservingForSomeoneWithoutAnAccountThenCancelling() throws Exception {
        Client steve = steve();
        // Charlie has no account, so the review becomes an invitation that holds the amount.
        Payments.Review review = steve.payments.review(CHECKING, "Charlie", 1000).join().review();
        assertTrue(review.invitation());
        assertTrue(steve.payments.send(review).join().sent());
        // 150000 - 1000 = 149000 while the invitation is pending.
        assertEquals(149000, steve.account(CHECKING).balanceCents());
        JsonObject list = new JsonObject();
        list.addProperty("action", "list");
        // Invitations are listed and cancelled through raw session posts that carry an action
        // field.
        var rows = steve.session.post("/v1/mod/invitations", list).join().body().getAsJsonArray("invitations");
        assertEquals("pending", rows.get(0).getAsJsonObject().get("status").getAsString());
        JsonObject cancel = new JsonObject();
        cancel.addProperty("action", "cancel");
        cancel.addProperty("invitation_id", rows.get(0).getAsJsonObject().get("invitation_id").getAsString());
        assertTrue(steve.session.post("/v1/mod/invitations", cancel).join().ok());
        // Cancelling returns the 1000 cents.
        assertEquals(150000, steve.account(CHECKING).balanceCents());
    }

    @Test
    void depositFromPreparedToCreditedAndACancelledOne() throws Exception {
        Client steve = steve();
        // 1250 cents becomes the command amount 12.50.
        BankActions.Deposit deposit = BankActions.deposit(steve.actions.startDeposit(SAVINGS, 1250).join());
        assertEquals("la bank deposit 12.50", deposit.command());
        assertTrue(Clean.depositCommand(deposit.command()));
        // A second deposit while one is open is refused as busy.
        assertEquals("busy", steve.actions.startDeposit(SAVINGS, 100).join().reason());
        BankActions.Result sent = steve.actions.sendDeposit(deposit.id()).join();
        assertEquals("true", sent.text("send"));
        assertEquals(deposit.command(), sent.text("command"));
        assertTrue(ClaimReceipt.matches("You deposited 12.50 into the Treasury bank.", deposit.amountCents()));
        assertEquals("watching", steve.actions.depositStatus(deposit.id()).join().text("state"));
        JsonObject receipt = new JsonObject();
        receipt.addProperty("deposit_id", deposit.id());
        receipt.addProperty("command", deposit.command());
        receipt.addProperty("evidence_id", BankActions.newId());
        // Posts the receipt the game would upload from chat, with a fresh evidence id.
        receipt.addProperty("plain", "You deposited 12.50 into the Treasury bank.");
        assertEquals("credited", steve.session.post("/v1/mod/deposits/" + deposit.id() + "/receipt", receipt).join().text("state"));
        assertEquals("credited", steve.actions.depositStatus(deposit.id()).join().text("state"));
        // 5000 + 1250 = 6250.
        assertEquals(6250, steve.account(SAVINGS).balanceCents());

        BankActions.Deposit other = BankActions.deposit(steve.actions.startDeposit(SAVINGS, 300).join());
        assertEquals("cancelled", steve.actions.cancelDeposit(other.id()).join().text("state"));
        // The cancelled deposit credited nothing.
        assertEquals(6250, steve.account(SAVINGS).balanceCents());
    }

    @Test
    void withdrawalDebitsAndFilesACoinRequest() throws Exception {
        Client steve = steve();
        BankActions.Result result = steve.actions.withdraw(CHECKING, 10000, BankActions.newId()).join();
        assertTrue(result.ok());
        assertEquals("100.00", result.text("amount_display"));
        // 150000 - 10000 = 140000, and a withdraw coin request for 10000 is filed.
        assertEquals(140000, steve.account(CHECKING).balanceCents());
        var requests = steve.state.refreshCoinRequests(true).join().value();
        assertEquals("withdraw", requests.getFirst().type());
        assertEquals(10000, requests.getFirst().amountCents());
        assertFalse(steve.actions.withdraw(SAVINGS, 999_999, BankActions.newId()).join().ok());
    }

    @Test
    void askingForMoneyThenPayingDecliningAndCancelling() throws Exception {
        Client steve = steve();
        Client alex = new Client("Alex", folder.resolve("alex")).link();
        // Alex loads requests once before the request exists; after the later refresh, asked holds
        // just the new one.
        alex.state.refreshPaymentRequests(true).join();
        assertTrue(steve.actions.askFor(CHECKING, "Alex", 700, "lunch", BankActions.newId()).join().ok());
        assertEquals(1, steve.state.paymentRequests().value().outgoing().size());
        var incoming = alex.state.refreshPaymentRequests(true).join().value().incoming();
        assertTrue(incoming.getFirst().incoming() && incoming.getFirst().pending());
        assertEquals(List.of(incoming.getFirst().uuid()), alex.asked.stream().map(Models.PaymentRequest::uuid).toList());
        assertTrue(alex.actions.payRequest(incoming.getFirst().uuid(), ALEX).join().ok());
        assertEquals("paid", alex.state.paymentRequests().value().incoming().getFirst().status());
        // Alex paying the 700 request raises checking to 150700.
        assertEquals(150700, steve.account(CHECKING).balanceCents());

        steve.actions.askFor(CHECKING, "Alex", 100, null, BankActions.newId()).join();
        steve.actions.askFor(CHECKING, "Alex", 200, null, BankActions.newId()).join();
        // Listed in creation order: the paid 700, then 100 and 200.
        var outgoing = steve.state.paymentRequests().value().outgoing();
        assertTrue(alex.actions.declineRequest(outgoing.get(1).uuid()).join().ok());
        assertTrue(steve.actions.cancelRequest(outgoing.get(2).uuid()).join().ok());
        // A request already cancelled cannot be cancelled again.
        assertFalse(steve.actions.cancelRequest(outgoing.get(2).uuid()).join().ok());
        assertEquals(List.of("paid", "declined", "cancelled"), steve.state.paymentRequests().value().outgoing().stream()
                .map(Models.PaymentRequest::status).toList());
    }

    @Test
    void repayingADebtAndReadingBonds() throws Exception {
        Client steve = steve();
        var debt = steve.state.refreshDebts(true).join().value().getFirst();
        assertEquals("LN-1001", debt.reference());
        BankActions.Result paid = steve.actions.payDebt(debt.reference(), CHECKING, 5000, BankActions.newId()).join();
        assertTrue(paid.ok());
        // LN-1001 paid down by 5000 leaves 15000, shown as 150.00.
        assertEquals("150.00", paid.text("remaining_display"));
        assertEquals(15000, steve.state.refreshDebts(true).join().value().getFirst().amountCents());
        // 150000 - 5000 = 145000.
        assertEquals(145000, steve.account(CHECKING).balanceCents());

        Models.Bonds bonds = steve.state.refreshBonds(CHECKING, true).join().value();
        assertEquals(30000, bonds.totalCents());
        assertEquals("City Bond 2027", bonds.holdings().getFirst().name());
        // bonds() returns the refreshed object itself.
        assertSame(bonds, steve.state.bonds(CHECKING).value());
    }

    @Test
    void devicesAreListedAndAnotherCanBeSignedOut() throws Exception {
        Client steve = steve();
        Client laptop = new Client("Steve", folder.resolve("laptop")).link();
        // Two clients linked as Steve give two devices.
        var devices = Models.devices(steve.session.get("/v1/mod/devices").join().body());
        assertEquals(2, devices.size());
        Models.Device other = devices.stream().filter(d -> !d.thisDevice()).findFirst().orElseThrow();
        assertTrue(steve.session.post("/v1/mod/devices/" + other.deviceId() + "/revoke", new JsonObject()).join().ok());
        // The revoked game learns it on its next read: the device is forgotten and the state cleared.
        assertEquals("device", laptop.state.refreshAccounts(true).join().problem());
        assertFalse(laptop.session.hasDevice());
        assertEquals(BankSession.Phase.IDLE, laptop.session.phase());
        assertFalse(laptop.state.accounts().loaded());
    }

    @Test
    void signingOutForgetsTheDeviceHereAndAtTheBank() throws Exception {
        Client steve = steve();
        steve.state.refreshAccounts(true).join();
        // Sign-out forgets the device both locally and at the bank, and clears the state.
        steve.session.signOut().join();
        assertFalse(steve.session.hasDevice());
        assertFalse(steve.state.accounts().loaded());
        // A device linked afterwards lists only itself, so the signed-out one is gone at the bank.
        assertEquals(1, Models.devices(new Client("Steve", folder.resolve("other")).link().session.get("/v1/mod/devices").join().body()).size());
    }

    @Test
    void moneyArrivingBetweenTwoReadsIsReported() throws Exception {
        Client steve = steve();
        Client alex = new Client("Alex", folder.resolve("alex")).link();
        // The first read is the baseline; arrivals come from the difference at the next read.
        steve.state.refreshAccounts(true).join();
        Payments.Review review = alex.payments.review(ALEX, "Steve", 4200).join().review();
        assertTrue(alex.payments.send(review).join().sent());
        steve.state.refreshAccounts(true).join();
        // Alex's 4200 is one arrival into Checking, and the sender records none.
        assertEquals(1, steve.arrivals.size());
        assertEquals("Checking", steve.arrivals.getFirst().accountName());
        assertEquals(4200, steve.arrivals.getFirst().cents());
        assertTrue(alex.arrivals.isEmpty());
    }

    @Test
    void theClockIsAdoptedFromTheBank() throws Exception {
        startBank(3600);
        Client steve = new Client("Steve", folder.resolve("steve")).link();
        // Loading still succeeds with the bank's clock skewed.
        assertTrue(steve.state.refreshAccounts(true).join().loaded());
    }
}
