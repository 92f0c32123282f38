/*
 * Runs a money-movement tab with three modes: pay, deposit and withdraw. All form state lives in
 * static fields, so it outlasts every widget rebuild and new instance. Pay asks Payments for an
 * async review, then sends exactly that reviewed plan. Withdraw mints a request id locally and
 * files it on confirm. Deposit previews an amount, starts a server-side deposit, then polls it
 * while the player runs a chat command. Async answers are moved onto the client thread with
 * Minecraft.execute and dropped if the draft or deposit has changed since. init and draw share one
 * layout, and view() plus the page methods expose the same state when a non-CURRENT UI style skips
 * both.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankActions;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.ClaimReceipt;
import dev.bribeza.bankmod.core.Clean;
import dev.bribeza.bankmod.core.Payments;
import dev.bribeza.bankmod.core.UiStyle;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/**
 * Money movement: pay another account, start and watch a deposit, or file a
 * withdraw request. Pay and withdraw are reviewed before they are confirmed.
 */
final class MoveTab extends BankTab {
    /** The three ways money can move. */
    enum Mode { PAY, DEPOSIT, WITHDRAW }

    /**
     * What the form is doing right now. FORM is editing; BUSY waits on a
     * request in flight; CONFIRM holds a confirm-to-send review; WATCHING
     * polls an open deposit until the server settles it.
     */
    private enum Step { FORM, BUSY, CONFIRM, WATCHING }

    /**
     * Height of the text fields and primary action buttons, and the unit for the gaps between form
     * rows.
     */
    private static final int FIELD = 18;
    /**
     * Offset of the row of mode chips below the top of the tab area.
     */
    private static final int MODE_Y = 24;
    /**
     * Offset of the first form row. Under PAY the second row sits at FORM_Y + FIELD + 6, which is
     * 70.
     */
    private static final int FORM_Y = 46;
    /** Ticks between deposit status polls while one is open. */
    private static final int DEPOSIT_POLL_TICKS = 100;

    /**
     * Static, like the rest of the form state, so the chosen mode and draft persist when init runs
     * again on a fresh build.
     */
    private static Mode mode = Mode.PAY;
    private static Step step = Step.FORM;
    /**
     * Mirrors of the edit boxes. edited() writes them, and init passes them back as each box's
     * starting text.
     */
    private static String toText     = "";
    private static String amountText = "";
    /**
     * The status line and its colour are always set together through say().
     */
    private static String status     = "";
    private static int statusColor   = BankPalette.MUTED;

    /** The typed pay preview and the id/amount of an open withdraw. */
    private static Payments.Review review;
    /**
     * Minted by BankActions.newId on the first withdraw step. A retryable failure keeps it, so the
     * refiled request carries the same id.
     */
    private static String withdrawId;
    /**
     * Captured at review time. The confirm step files this value rather than parsing amountText
     * again.
     */
    private static long withdrawCents;
    /**
     * Ticks counted since the last deposit status poll. It is reset to 0 when watching starts and
     * after each poll.
     */
    private static int sincePoll;

    /** The open deposit being watched, or null. */
    private static BankActions.Deposit deposit;

    /** Widgets rebuilt on every init. */
    private EditBox toBox;
    /**
     * Both boxes are nulled at the start of each init. Layouts without fields leave them null, and
     * focused() accepts null.
     */
    private EditBox amountBox;
    /**
     * Whether the player has picked a task. chooser() clears it only when no request or deposit is
     * active.
     */
    private static boolean taskChosen;
    /**
     * Set by say() whenever the SUCCESS colour is used. Cleared by reset() and by any real edit.
     */
    private static boolean completed;

    /** A deposit amount checked and shown for confirmation, and the account it was checked for. */
    private static boolean depositPreview;
    /**
     * commitPage starts the deposit only while these still equal the typed amount and the current
     * account uuid.
     */
    private static long depositPreviewCents;
    private static String depositPreviewAccount;
    /**
     * Captured when a deposit starts, so the label shown while watching stays on that account even
     * if the selection moves.
     */
    private static String depositAccountName;

    /**
     * draftRevision grows on each real edit, and a payment review answer is applied only if the
     * revision it captured still matches. checkingPayment is true while a review is in flight.
     * Edits and account changes clear it, which discards the late answer.
     */
    private static long draftRevision; private static boolean checkingPayment; static Mode mode() { return mode; }
    /**
     * Amount of the last successful pay, withdraw or credited deposit. It is 0 until one of these
     * succeeds.
     */
    static long lastCents() {
        return lastCents; }
    private static long lastCents;

    /**
     * show switches mode only when nothing is busy or watched. It drops any review and the amount,
     * but keeps the typed recipient. accountChanged discards a pay review, deposit preview or
     * in-flight check because each was made for the previous account. A watched deposit is left
     * running.
     */
    static void show(Mode next) { taskChosen = true; if (mode != next && step != Step.BUSY && step != Step.WATCHING) { reset(""); amountText = ""; mode = next; guidedPart = 0; } } @Override void accountChanged() { if (step == Step.CONFIRM || depositPreview || checkingPayment) { checkingPayment = false; reset(""); guidedPart = 0; } }

    /**
     * Page index of the guided flow. It returns to 0 whenever a task restarts.
     */
    private static int guidedPart;
    /**
     * Read-only snapshot of the form, built by view() for a UI that renders without this tab's
     * widgets.
     */
    record View(Mode mode, boolean busy, boolean review, boolean watching, boolean done, String recipient,
            String amount, String message, int color, String payee, String reviewedAmount, boolean invitation,
            boolean enough, String command,
            boolean canSend,
            String postingAccount) {}
    View view() {
        // review is true in CONFIRM or during a deposit preview. The payee falls back to the typed
        // recipient until a review exists. The amount shows withdrawCents while a withdraw is in
        // CONFIRM; otherwise it shows the typed cents clamped at 0. enough defaults to true with
        // no review. canSend needs a live connection and no deposit send that is running or done.
        // While watching, the posting account prefers the name captured at start.
        return new View(mode, step == Step.BUSY, step == Step.CONFIRM || depositPreview, step == Step.WATCHING,
                completed, toText, amountText, status, statusColor, review == null ? toText : review.toName(),
                review == null ? Money.typed(mode == Mode.WITHDRAW && step == Step.CONFIRM ? withdrawCents : Math.max(0L, Payments.cents(amountText))) : Money.of(review.amountDisplay()),
                review != null && review.invitation(), review == null || review.enough(), deposit == null ? "" : "/" + deposit.command(),
                Minecraft.getInstance().getConnection() != null && !sendingDeposit && !sentDeposit,
                step == Step.WATCHING && depositAccountName != null ? depositAccountName : account == null ? "No account" : nameOf(account));
    }

    /**
     * Page actions for the guided flow. editPage, againPage and tasksPage do nothing while BUSY or
     * WATCHING, so an in-flight request or watched deposit is never abandoned; againPage also
     * clears the amount, and tasksPage returns to the chooser. preparePage runs the first step of
     * the current mode. commitPage runs the second step only while a review is shown and the
     * account is unblocked. It pays only when the balance is enough, and starts a deposit only if
     * the preview still matches the typed cents and account.
     */
    int part() { return guidedPart; } void part(int part) { guidedPart = part; rebuild(); } boolean chosen() { return taskChosen || step != Step.FORM || completed || depositPreview; } void choose(Mode next) { show(next); taskChosen = true; guidedPart = 0; rebuild(); } static void chooser() { if (step != Step.WATCHING && step != Step.BUSY) { taskChosen = false; } } void recipient(String value) { edited(value, null); } void amount(String value) { edited(null, value); } void editPage() { if (step == Step.BUSY || step == Step.WATCHING) { return; } reset(""); guidedPart = 0; rebuild(); } void againPage() { if (step == Step.BUSY || step == Step.WATCHING) { return; } reset(""); amountText = ""; guidedPart = 0; rebuild(); } void tasksPage() { if (step == Step.BUSY || step == Step.WATCHING) { return; } reset(""); taskChosen = false; guidedPart = 0; rebuild(); } void preparePage() { if (step == Step.FORM && !completed) { if (mode == Mode.PAY) pay(); else if (mode == Mode.WITHDRAW) withdraw(); else depositPreview(); } } void commitPage() { if (blocked(account) == null && view().review() && step != Step.BUSY) { if (mode == Mode.PAY) { if (view().enough()) pay(); } else if (mode == Mode.WITHDRAW) withdraw(); else if (depositPreview && depositPreviewCents == Payments.cents(amountText) && account.uuid().equals(depositPreviewAccount)) { depositPreview = false; startDeposit(); } } } void runDeposit() { runInChat(); } void stopDeposit() { cancelDeposit(); } void openReserved() { if (Minecraft.getInstance().gui.screen() instanceof BankScreen bank) bank.styleReserved(); } void backToAccount() { if (Minecraft.getInstance().gui.screen() instanceof BankScreen bank) bank.openTab(0); }

    /**
     * Unlike show, this also clears the recipient and any payment check, and marks a task chosen
     * even when it then returns early because a request or deposit is active.
     */
    static void begin(Mode next) {
        taskChosen = true;
        if (step == Step.BUSY || step == Step.WATCHING) {
            return;
        }
        checkingPayment = false;
        reset("");
        amountText = "";
        toText = "";
        mode = next;
        guidedPart = 0;
    }

    static boolean demoStyle() {
        // Any style other than CURRENT counts, and init and draw then place and paint nothing.
        return BankModClient.preferences().uiStyle() != UiStyle.CURRENT;
    }

    @Override
    String titleKey() {
        return "bankmod.tab.move";
    }

    /** Whether a deposit is open and being watched. */
    static boolean watching() {
        // Both conditions are needed, because step is also WATCHING briefly while the deposit
        // reference is being replaced.
        return step == Step.WATCHING && deposit != null;
    }

    /**
     * Widgets are rebuilt from the static state on every call, so enabled flags and labels always
     * follow the current step.
     */
    @Override protected void init() {
        if (demoStyle()) return;

        int x = area.x() + 7;
        int inner = area.width() - 14;
        // Three chips share the inner width with two 4-pixel gaps. For example, inner 200 gives
        // chips 64 wide at x, x + 68 and x + 136.
        int third = (inner - 8) / 3;
        for (int i = 0; i < Mode.values().length; i++) {
            Mode each = Mode.values()[i];
            BankButton chip = add(new BankButton(x + i * (third + 4), area.y() + MODE_Y, third, 16,
                    Component.translatable("bankmod.move." + each.name().toLowerCase(Locale.ROOT)),
                    () -> {
                        // Clicking the active mode again keeps the draft. While watching,
                        // switching away leaves the deposit and step intact, so returning to
                        // DEPOSIT shows it again.
                        if (mode == each) return;
                        if (step != Step.WATCHING) {
                            reset("");
                            amountText = "";
                        }
                        mode = each;
                        rebuild();
                    }));
            chip.setPrimary(mode == each);
            // Chips are disabled while BUSY, so the mode cannot change under a pending answer.
            chip.active = step != Step.BUSY;
        }
        // Cleared so draw never reads focus from boxes that belonged to an earlier build.
        toBox = null; amountBox = null;

        // A blocked account gets only the mode chips, except that a watched deposit keeps its run
        // and cancel buttons.
        if (blocked(account) != null && step != Step.WATCHING) return;

        // One third of the inner width, clamped to 60..84. Inner 300 gives 84, and inner 150 gives
        // 60.
        int sendWidth  = Math.max(60, Math.min(84, inner / 3));
        switch (mode) {
            case PAY -> {
                // Pinned to the bottom edge. draw keeps 24 pixels free under PAY for it.
                add(new BankButton(x, area.bottom() - FIELD - 3, 100, 16, Component.translatable("bankmod.invites.title"), () -> { if (Minecraft.getInstance().gui.screen() instanceof BankScreen bank) bank.styleReserved(); }));
                // During an invitation review the fields are replaced by create and dismiss
                // buttons. Create calls pay, which in CONFIRM sends the reviewed plan.
                if (referralReview()) {
                    int half = (inner - 4) / 2; action(x, area.y() + FORM_Y + 64, half, "bankmod.invites.create", this::pay);
                    // Checked again on click, because the review may have ended between this build
                    // and the click.
                    add(new BankButton(x + half + 4, area.y() + FORM_Y + 64, half, 18, Component.translatable("bankmod.invites.dismiss"), () -> { if (!referralReview()) return; reset(""); rebuild(); }));
                } else {
                    EditBox to = field(x, area.y() + FORM_Y, inner, "bankmod.pay.to", 32, toText);
                    EditBox amount = field(x, area.y() + FORM_Y + FIELD + 6,
                            inner - sendWidth - 4, "bankmod.pay.amount", 16, amountText);
                    toBox = to; amountBox = amount;
                    // Both responders funnel into edited(), which decides whether a review must be
                    // dropped.
                    to.setResponder(value -> edited(value, null));
                    amount.setResponder(value -> edited(null, value));
                    action(x + inner - sendWidth, area.y() + FORM_Y + FIELD + 6, sendWidth,
                            step == Step.CONFIRM ? "bankmod.pay.confirm" : "bankmod.pay.send", this::pay);
                }
            }
            case DEPOSIT -> {
                if (step == Step.WATCHING && deposit != null) {
                    int half = (inner - 4) / 2;
                    // Run is disabled without a connection, or while the send request is in flight
                    // or already accepted.
                    BankButton run = add(new BankButton(x, area.y() + FORM_Y + 40, half, 18, Component.translatable("bankmod.deposit.run"), this::runInChat)); run.setPrimary(true); run.active = Minecraft.getInstance().getConnection() != null && !sendingDeposit && !sentDeposit;
                    add(new BankButton(x + half + 4, area.y() + FORM_Y + 40, half, 18, Component.translatable("bankmod.deposit.cancel"), this::cancelDeposit));
                    // Leaves the switch so no amount field is built while a deposit is watched.
                    break;
                }
                EditBox amount = field(x, area.y() + FORM_Y,
                        inner - sendWidth - 4, "bankmod.pay.amount", 16, amountText);
                amountBox = amount;
                amount.setResponder(value -> edited(null, value));
                action(x + inner - sendWidth, area.y() + FORM_Y, sendWidth,
                        "bankmod.deposit.start", this::startDeposit);
            }
            // Covers WITHDRAW, the only mode left.
            default -> {
                EditBox amount = field(x, area.y() + FORM_Y,
                        inner - sendWidth - 4, "bankmod.pay.amount", 16, amountText);
                amountBox = amount;
                amount.setResponder(value -> edited(null, value));
                action(x + inner - sendWidth, area.y() + FORM_Y, sendWidth,
                        step == Step.CONFIRM ? "bankmod.pay.confirm" : "bankmod.move.withdraw",
                        this::withdraw);
            }
        }
    }

    private void action(int x, int y, int width, String key, Runnable run) {
        BankButton button = add(new BankButton(x, y, width, FIELD, Component.translatable(key), run));
        button.setPrimary(true);
        // Enabled only in FORM or CONFIRM, so every action button is inert while BUSY or WATCHING.
        button.active = step == Step.FORM || step == Step.CONFIRM;
    }

    private static boolean referralReview() { return step == Step.CONFIRM && review != null && review.invitation(); }

    /**
     * The first edit after a reviewed plan invalidates it. Repeated responder
     * callbacks with unchanged text must not disturb the reviewed screen.
     */
    private void edited(String to, String amount) {
        // changed is computed before the mirrors are overwritten. If a responder reports "12.50"
        // while amountText already holds "12.50", nothing else happens. A real change bumps the
        // revision, clears completed, and drops any review, preview or in-flight check.
        boolean changed = (to != null && !to.equals(toText)) || (amount != null && !amount.equals(amountText));
        if (to != null) toText = to; if (amount != null) amountText = amount; if (!changed) return; draftRevision += 1; completed = false; if (step == Step.CONFIRM || depositPreview || checkingPayment) { checkingPayment = false; reset(""); rebuild(); }
    }

    /**
     * Does not touch toText, amountText or the deposit; callers clear those themselves where
     * needed.
     */
    private static void reset(String text) {
        step = Step.FORM;
        review = null;
        withdrawId = null; completed = false;
        depositPreview = false;
        say(text, BankPalette.MUTED);
    }

    private static void say(String text, int color) {
        status = text;
        statusColor = color;
        // The success colour marks the task as done.
        if (color == BankPalette.SUCCESS) completed = true;
    }

    /**
     * Two-phase: from FORM it asks for a review, and from CONFIRM with a review present it sends
     * that review. Any other step ignores the call.
     */
    private void pay() {
        if (step != Step.FORM && step != Step.CONFIRM) {
            return;
        }
        Payments payments = BankModClient.payments();
        if (step == Step.CONFIRM && review != null) {
            // The second step. Send only the exact plan reviewed and shown.
            Payments.Review sending = review;
            String to = toText;
            // Entering BUSY before the rebuild disables the confirm button, so a second click
            // cannot send twice.
            busy(tr("bankmod.pay.sending"));
            rebuild();
            payments.send(sending).whenComplete((outcome, error) -> Minecraft.getInstance().execute(() -> {
                if (outcome != null && outcome.sent()) {
                    // Uses the recipient captured before sending, not whatever toText holds when
                    // the answer arrives.
                    BankModClient.preferences().rememberRecipient(to); lastCents = sending.amountCents();
                    amountText = "";
                    reset("");
                    say(sending.invitation() ? tr("bankmod.invites.reserved", Money.of(sending.amountDisplay()), sending.toName()) : tr("bankmod.pay.sent", Money.of(sending.amountDisplay()), sending.toName(), Money.balance(outcome.balanceDisplay())), BankPalette.SUCCESS);
                } else {
                    // Only the reasons bot and offline keep the review and CONFIRM, so the next
                    // confirm resends the same plan. A null outcome is described as offline but
                    // still returns to FORM.
                    boolean retry = outcome != null && ("bot".equals(outcome.reason())
                            || "offline".equals(outcome.reason()));
                    step = retry ? Step.CONFIRM : Step.FORM;
                    if (!retry) {
                        review = null;
                    }
                    say(Problems.describe(outcome == null ? "offline" : outcome.reason(),
                            outcome == null ? null : outcome.message()), BankPalette.WARNING);
                }
                rebuild();
            }));
            return;
        }
        // The first step. Review the typed plan.
        long cents = Payments.cents(amountText);
        if (toText.isBlank()) {
            say(tr("bankmod.pay.need_to"), BankPalette.WARNING);
        } else if (cents <= 0L) {
            say(tr("bankmod.pay.need_amount"), BankPalette.WARNING);
        } else {
            busy(tr("bankmod.pay.checking"));
            // The revision and source account are captured now, and the callback compares them so
            // answers for an older draft or account are ignored.
            checkingPayment = true; long revision = draftRevision; String from = account.uuid();
            payments.review(from, toText.trim(), cents)
                    .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                        // Drop answers for a draft or account that has changed since.
                        if (!checkingPayment || revision != draftRevision || account == null || !from.equals(account.uuid())) return; checkingPayment = false;
                        if (result != null && result.review() != null) {
                            review = result.review();
                            step = Step.CONFIRM;
                            String line = review.invitation()
                                    ? tr("bankmod.invites.review", Money.of(review.amountDisplay()), review.toName(), review.discordId())
                                    : tr("bankmod.pay.review", Money.of(review.amountDisplay()), review.toName(), review.toNumber());
                            // A short balance still shows the review, but as a warning, and
                            // commitPage then refuses to send.
                            if (!review.enough()) line = tr("bankmod.pay.short", line);
                            say(line, review.enough() ? BankPalette.INK : BankPalette.WARNING);
                        } else {
                            Payments.Outcome refusal = result == null ? null : result.refusal();
                            reset("");
                            say(Problems.describe(refusal == null ? "offline" : refusal.reason(),
                                    refusal == null ? null : refusal.message()), BankPalette.WARNING);
                        }
                        rebuild();
                    }));
        }
        // Shows the warning or the busy state right away; the callback rebuilds again when the
        // answer arrives.
        rebuild();
    }

    /**
     * With a positive amount the first call mints an id and enters CONFIRM. A second call while in
     * CONFIRM files the request.
     */
    private void withdraw() {
        // The second step confirms; anything else (re)opens the review.
        long cents = Payments.cents(amountText);
        if (step == Step.CONFIRM && withdrawId != null) {
            String id = withdrawId;
            String from = account.uuid();
            busy(tr("bankmod.withdraw.filing"));
            BankModClient.actions().withdraw(from, withdrawCents, id)
                    .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                        if (result != null && result.ok()) {
                            lastCents = withdrawCents;
                            amountText = "";
                            reset("");
                            say(tr("bankmod.withdraw.filed", Money.of(result.text("amount_display")),
                                            nameOr(result.text("minecraft_name"))), BankPalette.SUCCESS);
                            // After a successful filing the coin-request list is refreshed so the
                            // new request appears.
                            BankModClient.state().refreshCoinRequests(true);
                        } else {
                            // If the server marks the failure as retryable, CONFIRM and the minted
                            // id are kept, so the next confirm reuses that id.
                            boolean retry = result != null && result.mayRetry();
                            step = retry ? Step.CONFIRM : Step.FORM;
                            if (!retry) {
                                withdrawId = null;
                            }
                            say(describe(result), BankPalette.WARNING);
                        }
                        rebuild();
                    }));
            rebuild();
            return;
        }
        // Returns before minting, so no id exists until a positive amount is reviewed.
        if (cents <= 0L) {
            say(tr("bankmod.pay.need_amount"), BankPalette.WARNING);
            return;
        }
        // Mint a request id, then hold for confirmation.
        withdrawId = BankActions.newId();
        withdrawCents = cents;
        step = Step.CONFIRM;
        say(tr("bankmod.withdraw.review", Money.typed(cents),
                        nameOr(BankModClient.session().minecraftName())),
                BankPalette.INK);
        rebuild();
    }

    /**
     * Records the amount and account for commitPage to compare later. A blocked account records
     * nothing, and only the rebuild runs.
     */
    private void depositPreview() {
        long cents = Payments.cents(amountText);
        if (cents <= 0L) {
            say(tr("bankmod.pay.need_amount"), BankPalette.WARNING);
        } else if (blocked(account) == null) {
            depositPreview = true;
            depositPreviewCents = cents;
            depositPreviewAccount = account.uuid();
            say("", BankPalette.MUTED);
        }
        rebuild();
    }

    private void startDeposit() {
        long cents = Payments.cents(amountText);
        if (cents <= 0L) { say(tr("bankmod.pay.need_amount"), BankPalette.WARNING); return; }
        // Saved before the request, so the watched view names the account the deposit was started
        // from.
        depositAccountName = nameOf(account);
        busy(tr("bankmod.deposit.starting"));
        BankModClient.actions().startDeposit(account.uuid(), cents)
                .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                    // A deposit already open is resumed instead of refused.
                    boolean waiting = result != null && "busy".equals(result.reason()) && result.text("command") != null && result.text("deposit_id") != null;
                    if (result != null && (result.ok() || waiting)) {
                        // Send and cancel flags restart for the new deposit. A resumed deposit
                        // whose command was already sent starts with sentDeposit true.
                        deposit = BankActions.deposit(result); sentDeposit = deposit.commandSent(); sendingDeposit = false; cancellingDeposit = false;
                        step = Step.WATCHING;
                        // The first status poll therefore comes DEPOSIT_POLL_TICKS after watching
                        // begins.
                        sincePoll = 0;
                        say(tr(waiting ? "bankmod.deposit.resumed" : "bankmod.deposit.watching"), BankPalette.MUTED);
                    } else {
                        reset("");
                        say(describe(result), BankPalette.WARNING);
                    }
                    rebuild();
                }));
        rebuild();
    }

    /**
     * sendingDeposit covers the send request in flight, sentDeposit is set once the server accepts
     * it, and cancellingDeposit is set when a cancel starts and blocks sending the command.
     */
    private static boolean sendingDeposit;
    private static boolean sentDeposit;
    private static boolean cancellingDeposit;

    private void runInChat() {
        if (deposit == null || sendingDeposit || sentDeposit 
                      || Minecraft.getInstance().getConnection() == null) return;
        // The connection and level are captured so the callback can tell whether the player has
        // switched worlds. Commands with the one prefix checked here are refused unless
        // ClaimReceipt accepts the current server address.
        BankActions.Deposit sending = deposit; ClientPacketListener originConnection = Minecraft.getInstance().getConnection(); ClientLevel originLevel = Minecraft.getInstance().level; if (sending.command().startsWith("la bank deposit ") && (Minecraft.getInstance().getCurrentServer() == null || !ClaimReceipt.stoneworks(Minecraft.getInstance().getCurrentServer().ip))) { say("Join Stoneworks before sending this Treasury deposit", BankPalette.WARNING); rebuild(); return; }
        // Only send if the game is still on the same connection and level it was started from.
        sendingDeposit = true; rebuild(); BankModClient.actions().sendDeposit(sending.id()).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // Once the server accepts, sentDeposit is set even if the local send is then skipped,
            // so the button stays off. The command goes out only if the server asked for it, the
            // connection and level are unchanged, no cancel is running, the session is READY, the
            // command matches the server's copy and Clean accepts it. Arming the receipt comes
            // last, so nothing is armed unless every other check passes.
            sendingDeposit = false; if (deposit != sending) return; if (result != null && result.ok()) { sentDeposit = true; ClientPacketListener connection = Minecraft.getInstance().getConnection(); if ("true".equals(result.text("send")) && connection == originConnection && Minecraft.getInstance().level == originLevel && !cancellingDeposit && BankModClient.session().phase() == BankSession.Phase.READY && sending.command().equals(result.text("command")) && Clean.depositCommand(sending.command()) && BankModClient.depositReceipts.arm(sending)) { connection.sendCommand(sending.command()); say(tr("bankmod.deposit.sent"), BankPalette.MUTED); } else { say("Could not send the command, check your game chat and contact bank staff if needed", BankPalette.WARNING); }
             // A refusal from the server leaves sentDeposit false, so Run can be tried again.
             rebuild(); return; } say(describe(result), BankPalette.WARNING); rebuild(); }));
    }

    private void cancelDeposit() {
        // cancellingDeposit is raised at once, so a concurrent send answer will not type the
        // command.
        if (deposit == null) return; String id = deposit.id(); var cancelling = deposit; cancellingDeposit = true;
        BankModClient.actions().cancelDeposit(id).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // Any answer carrying a state counts as settled even without ok, so a deposit credited
            // meanwhile is reported through finished. A failure lowers cancellingDeposit so the
            // command can still be sent.
            if (deposit != cancelling) return; String state = result == null ? null : result.text("state"); if (result != null && (result.ok() || state != null)) { deposit = null; amountText = ""; reset(""); finished(state == null ? "cancelled" : state, cancelling, result); BankModClient.state().refreshAccounts(true); } else { cancellingDeposit = false; say(Problems.describe(result == null ? "offline" : result.reason(), result == null ? null : result.message()), BankPalette.WARNING); } rebuild(); }));
    }

    @Override
    void tick() {
        // Thanks to short-circuiting, sincePoll only counts while a deposit is watched. A poll
        // fires on every 100th tick, about five seconds at 20 ticks per second.
        if (step != Step.WATCHING || deposit == null || ++sincePoll < DEPOSIT_POLL_TICKS) {
            return;
        }
        sincePoll = 0;
        BankActions.Deposit watched = deposit;
        BankModClient.actions().depositStatus(watched.id()).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // Ignores answers for a deposit that was cancelled or replaced while the poll was in
            // flight.
            if (deposit != watched) {
                return;
            }
            if (result != null && result.ok()) {
                String state = result.text("state");
                // A null or "watching" state means the deposit is still open, so polling simply
                // continues.
                if (state == null || "watching".equals(state)) return;
                deposit = null; amountText = ""; reset(""); finished(state, watched, result); BankModClient.state().refreshAccounts(true);
                rebuild();
                return;
            }
            // Only the reason "deposit" ends watching. Other failures keep the deposit and try
            // again at the next poll.
            if (result != null && "deposit".equals(result.reason())) { deposit = null; reset(""); }
            say(describe(result), BankPalette.WARNING);
            rebuild();
        }));
    }

    /**
     * Only "credited" uses the SUCCESS colour, which marks the task completed and records
     * lastCents. Any unknown state shows the server's message, or a generic failure line.
     */
    private static void finished(String state, BankActions.Deposit watched, BankActions.Result result) {
        switch (state) {
            case "credited" -> { lastCents = watched.amountCents(); say(tr("bankmod.deposit.credited", Money.of(watched.amountDisplay()),
                        Money.balance(result.text("balance_display"))), BankPalette.SUCCESS); }
            case "cancelled" -> say(tr("bankmod.deposit.cancelled"), BankPalette.MUTED);
            case "expired" -> say(tr("bankmod.deposit.expired"), BankPalette.WARNING);
            default -> say(result.text("message") != null ? result.text("message")
                    : tr("bankmod.deposit.failed"), BankPalette.WARNING);
        }
    }

    private static void busy(String text) {
        step = Step.BUSY;
        say(text, BankPalette.MUTED);
    }

    /**
     * A null result is described with the reason "offline".
     */
    private static String describe(BankActions.Result result) {
        return Problems.describe(result == null ? "offline" : result.reason(),
                result == null ? null : result.message());
    }

    private static boolean focused(EditBox box) {
        return box != null && box.isFocused();
    }

    private static String nameOr(String name) {
        // Falls back to a translated "you" when the name is null or blank.
        return name == null || name.isBlank() ? tr("bankmod.withdraw.you") : name;
    }

    @Override
    void draw(GuiGraphicsExtractor g, int mx, int my) {
        if (demoStyle()) return;
        Font font = area.font();
        int x = area.x() + 7;
        int inner = area.width() - 14;
        if (account == null) return;

        // The account the amounts are taken from, with its balance.
        String balance = Money.balance(account.balanceDisplay());
        // The balance is right-aligned at the pane edge, and the account name is clipped to the
        // space left of it, less 8 pixels.
        int balanceX = area.right() - 7 - area.text().width(font, balance);
        g.text(font, area.text().clip(font, nameOf(account), balanceX - x - 8),
                x, area.y() + 5, BankPalette.INK, false);
        g.text(font, balance, balanceX, area.y() + 5, BankPalette.GOLD_BRIGHT, false);

        String blocked = blocked(account);
        // A blocked account shows only its reason in place of the form, unless a deposit is being
        // watched.
        if (blocked != null && step != Step.WATCHING) {
            status(g, blocked, BankPalette.WARNING, x, area.y() + FORM_Y + 2, inner, 4);
            return;
        }

        // Keep these positions consistent with the widgets placed in init.
        int sendWidth = Math.max(60, Math.min(84, inner / 3));
        int statusY;
        switch (mode) {
            case PAY -> {
                // During an invitation review the status takes the form area with up to 6 lines,
                // and no fields are drawn.
                if (referralReview()) { status(g, status, statusColor, x, area.y() + FORM_Y, inner, 6); return; }
                BankSkin.field(g, x, area.y() + FORM_Y, inner, FIELD, focused(toBox));
                BankSkin.field(g, x, area.y() + FORM_Y + FIELD + 6,
                        inner - sendWidth - 4, FIELD, focused(amountBox));
                // FORM_Y + 50 lies just below the second row, which ends at FORM_Y + 42.
                statusY = area.y() + FORM_Y + FIELD * 2 + 14;
            }
            case DEPOSIT -> {
                if (step == Step.WATCHING && deposit != null) {
                    g.text(font, tr("bankmod.deposit.type"), x, area.y() + FORM_Y, BankPalette.MUTED, false);
                    // The command is shown in a 20-pixel box, clipped to fit, while the run and
                    // cancel buttons sit below it at FORM_Y + 40.
                    String command = "/" + deposit.command(); g.fill(x, area.y() + FORM_Y + 12, x + inner, area.y() + FORM_Y + 32, BankPalette.INSET); g.outline(x, area.y() + FORM_Y + 12, inner, 20, BankPalette.GOLD_DIM); g.text(font, area.text().clip(font, command, inner - 10), x + 5, area.y() + FORM_Y + 18, BankPalette.GOLD_BRIGHT, false); BankSkin.dot(g, x + inner - 6, area.y() + FORM_Y + 2, BankPalette.GOLD, true);
                    statusY = area.y() + FORM_Y + 64;
                } else {
                    BankSkin.field(g, x, area.y() + FORM_Y, inner - sendWidth - 4, FIELD, focused(amountBox));
                    status(g, tr("bankmod.deposit.how"), BankPalette.FAINT, x, area.y() + FORM_Y + FIELD + 6, inner, 2);
                    // Below the two-line hint that starts at FORM_Y + 24.
                    statusY = area.y() + FORM_Y + FIELD + 30;
                }
            }
            default -> {
                BankSkin.field(g, x, area.y() + FORM_Y, inner - sendWidth - 4, FIELD, focused(amountBox));
                status(g, tr("bankmod.withdraw.how"), BankPalette.FAINT, x, area.y() + FORM_Y + FIELD + 6, inner, 2);
                statusY = area.y() + FORM_Y + FIELD + 30;
            }
        }
        // The status fills the rest of the pane, leaving room for the invitations button under Pay.
        status(g, status, statusColor, x, statusY, inner,
                Math.max(1, (area.bottom() - statusY - (mode == Mode.PAY ? 24 : 4)) / 10));
    }
}
