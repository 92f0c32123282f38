/*
 * Shows the current account's payment requests, both ways, and its coin requests in one scrolling
 * list, with a form at the bottom for asking someone to pay. load starts both refreshes and
 * rebuilds as each one completes. init lays out buttons from items() at the current scroll offset,
 * and draw paints the same rows at the same offsets. Paying takes two presses: confirm stores the
 * row in confirming, which replaces the ask form with confirm and back buttons until a payment
 * succeeds, back is pressed or the account changes. While busy is set, every action button is
 * disabled, and each result is handled on the client thread before rebuilding.
 */
package dev.bribeza.bankmod.ui;

import com.google.gson.JsonObject;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankActions;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;
import dev.bribeza.bankmod.core.Payments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Payment requests both ways, and coin requests in the one list. */
final class RequestsTab extends BankTab {
    /**
     * Height in pixels of one list row; draw fills ROW - 3 of it, leaving a 3px gap between rows.
     */
    private static final int ROW = 26;
    /**
     * Height of the form fields and of the confirm and back buttons.
     */
    private static final int FIELD = 18;
    /**
     * Width of one row action button; incoming rows place two of these with a 4px gap.
     */
    private static final int BUTTON = 46;
    private final BankState state = BankModClient.state();

    /**
     * Index of the first row shown; init clamps it whenever the list shrinks.
     */
    private int scroll;
    /** A pending row asking to be paid, awaiting the second press that makes the debit real. */
    private Models.PaymentRequest confirming;
    private boolean busy;

    private String fromText = "";
    private String amountText = "";
    private String noteText = "";
    /**
     * Idempotency id for the ask call and the field values it was made for; see ask.
     */
    private String askId;
    private String askFingerprint;

    /**
     * When this is empty and no payment awaits confirmation, draw shows the ask hint instead.
     */
    private String status = "";
    private int statusColor = BankPalette.MUTED;

    /**
     * Set by init only while the ask form is shown; draw skips the skin of any box that is null.
     */
    private EditBox fromBox;
    private EditBox amountBox;
    private EditBox noteBox;

    /** One row of the list: either a payment request or a coin request. */
    private record Item(Models.PaymentRequest request, Models.CoinRequest coins) {}

    /** @return the title key */
    @Override
    String titleKey() {
        return "bankmod.tab.requests";
    }

    @Override
    void load(boolean fresh) {
        // Each refresh rebuilds on completion whether it failed or not, so the rows update after
        // each of the two snapshots arrives.
        state.refreshPaymentRequests(fresh).whenComplete((snapshot, error) -> rebuild());
        state.refreshCoinRequests(fresh).whenComplete((snapshot, error) -> rebuild());
    }

    /** The row being confirmed belongs to an account that may no longer be the one shown. */
    @Override
    void accountChanged() {
        confirming = null;
    }

    private int formY() {
        // The form row sits 5px above the bottom edge of the area.
        return area.bottom() - FIELD - 5;
    }

    private int listBottom() {
        // The 16px gap above the form holds the status line, drawn at formY() - 12.
        return formY() - 16;
    }

    private int slots() {
        // Number of whole rows that fit, never fewer than one; with listBottom 200 and area.y 40
        // it is (200 - 40 - 4) / 26 = 6.
        return Math.max(1, (listBottom() - area.y() - 4) / ROW);
    }

    /**
     * Order is pending incoming, then pending outgoing, then settled rows from both directions,
     * then coin requests as received.
     */
    private List<Item> items() {
        List<Item> rows = new ArrayList<>();
        var payments = state.paymentRequests();
        if (payments.value() != null) {
            List<Models.PaymentRequest> closed = new ArrayList<>();
            for (Models.PaymentRequest request : payments.value().incoming()) {
                if (request.pending()) rows.add(new Item(request, null));
                else closed.add(request);
            }
            for (Models.PaymentRequest request : payments.value().outgoing()) {
                if (request.pending()) rows.add(new Item(request, null));
                else closed.add(request);
            }
            // Settled requests go below the pending ones, newest first.
            closed.sort(Comparator.comparing(
                    (Models.PaymentRequest r) -> r.createdAt() == null ? "" : r.createdAt()).reversed());
            // A null createdAt counts as empty text, so after the reversed string order those rows
            // land last among the settled ones.
            for (Models.PaymentRequest row : closed) rows.add(new Item(row, null));
        }
        var coins = state.coinRequests();
        // Coin rows carry a null request, which init skips and draw handles in its other branch.
        if (coins.value() != null) for (Models.CoinRequest row : coins.value()) rows.add(new Item(null, row));
        return rows;
    }

    @Override
    protected void init() {
        List<Item> rows = items();
        // Keeps the last page full after the list shrinks: 10 rows and 6 slots allow a scroll of
        // at most 4, and 3 rows allow only 0.
        scroll = Math.min(scroll, Math.max(0, rows.size() - slots()));
        for (int i = 0; i < slots() && scroll + i < rows.size(); i++) {
            Models.PaymentRequest request = rows.get(scroll + i).request();
            // Only pending payment requests get buttons.
            if (request == null || !request.pending()) continue;
            // Buttons sit 4px below the row's top, which is area.y() + 4 + i * ROW.
            int y = area.y() + 4 + i * ROW + 4;
            if (request.incoming()) {
                // Pay goes left of decline: the right edge, less 7px of padding, two buttons and a
                // 4px gap.
                BankButton pay = add(new BankButton(area.right() - 7 - BUTTON * 2 - 4, y, BUTTON, 16,
                        Component.translatable("bankmod.requests.pay"), () -> confirm(request)));
                pay.setPrimary(true);
                pay.active = !busy;
                add(new BankButton(area.right() - 7 - BUTTON, y, BUTTON, 16,
                        Component.translatable("bankmod.requests.decline"), () -> settle(request, false))).active = !busy;
            } else {
                add(new BankButton(area.right() - 7 - BUTTON, y, BUTTON, 16,
                        Component.translatable("bankmod.requests.cancel"), () -> settle(request, true))).active = !busy;
            }
        }

        int x = area.x() + 7;
        int w = area.width() - 14;
        // Cleared first because the confirm branch returns before creating boxes, and draw treats
        // null as no box.
        noteBox = null;
        amountBox = null;
        fromBox = null;
        // While a payment awaits confirmation, the ask form is replaced by confirm and back
        // buttons.
        if (confirming != null) {
            int half = (w - 4) / 2;
            BankButton yes = add(new BankButton(x, formY(), half, FIELD, Component.translatable("bankmod.pay.confirm"),
                    this::payConfirmed));
            yes.setPrimary(true);
            yes.active = !busy;
            add(new BankButton(x + half + 4, formY(), half, FIELD, Component.translatable("bankmod.requests.back"), () -> {
                confirming = null;
                say("", BankPalette.MUTED);
                rebuild();
            })).active = !busy;
            return;
        }

        // With w = 300 the row is roomy: available = 244, giving from 87, amount 63 and note 94.
        // With w = 200, available = 148, giving from 81 and amount 67, and there is no note box.
        boolean roomy = w >= 250;
        int askWidth = 44;
        int available = w - askWidth - 4 - (roomy ? 8 : 4);
        int fromWidth = roomy ? available * 36 / 100 : available * 55 / 100;
        int amountWidth = roomy ? available * 26 / 100 : available - fromWidth;
        int noteWidth = available - fromWidth - amountWidth;
        fromBox = field(x, formY(), fromWidth, "bankmod.requests.from", 32, fromText);
        // Responders copy typed text into fields, so it survives the rebuild that recreates the
        // boxes.
        fromBox.setResponder(value -> fromText = value);
        amountBox = field(x + fromWidth + 4, formY(), amountWidth, "bankmod.pay.amount", 16, amountText);
        amountBox.setResponder(value -> amountText = value);
        if (roomy) {
            noteBox = field(x + fromWidth + amountWidth + 8, formY(), noteWidth, "bankmod.requests.note", 80, noteText);
            noteBox.setResponder(value -> noteText = value);
        }
        BankButton ask = add(new BankButton(x + w - askWidth, formY(), askWidth, FIELD,
                Component.translatable("bankmod.requests.ask"), this::ask));
        ask.setPrimary(true);
        ask.active = !busy;
    }

    private void say(String text, int color) {
        status = text;
        statusColor = color;
    }

    /** First press on a pending payment asks for confirmation; the second press pays it. */
    private void confirm(Models.PaymentRequest request) {
        // A non-null reason from blocked is shown as a warning, and the row is not marked for
        // confirmation.
        String blocked = blocked(account);
        if (blocked != null) {
            say(blocked, BankPalette.WARNING);
            return;
        }
        // Storing the row and rebuilding swaps the ask form for the confirm pair.
        confirming = request;
        say(tr("bankmod.requests.confirm", Money.of(request.amountDisplay()),
                who(request.requesterName()), nameOf(account)), BankPalette.INK);
        rebuild();
    }

    private void payConfirmed() {
        Models.PaymentRequest request = confirming;
        // Nothing is sent if the confirmation or the account was cleared before this press.
        if (request == null || account == null) return;
        busy = true;
        say(tr("bankmod.pay.sending"), BankPalette.MUTED);
        BankModClient.actions().payRequest(request.uuid(), account.uuid())
                .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                    // Runs on the client thread through execute, so the fields change on the same
                    // thread that draws them.
                    busy = false;
                    if (result != null && result.ok()) {
                        confirming = null;
                        say(tr("bankmod.requests.paid", Money.of(request.amountDisplay()),
                                who(request.requesterName()), Money.balance(result.text("balance_display"))), BankPalette.SUCCESS);
                    } else {
                        // Keep the confirmation open only when the call may be retried.
                        if (result == null || !result.mayRetry()) confirming = null;
                        say(describe(result), BankPalette.WARNING);
                    }
                    rebuild();
                }));
        // Rebuilding at once shows the buttons disabled while the call is in flight.
        rebuild();
    }

    private void settle(Models.PaymentRequest request, boolean cancel) {
        // Outgoing rows cancel and incoming rows decline; both share the busy flag and the same
        // result handling.
        busy = true;
        (cancel ? BankModClient.actions().cancelRequest(request.uuid())
                : BankModClient.actions().declineRequest(request.uuid()))
                .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                    busy = false;
                    if (result != null && result.ok()) {
                        say(tr(cancel ? "bankmod.requests.cancelled" : "bankmod.requests.declined"), BankPalette.MUTED);
                    } else {
                        say(describe(result), BankPalette.WARNING);
                    }
                    rebuild();
                }));
        rebuild();
    }

    private void ask() {
        // An amount that parses to zero or less is refused below with the need-amount text.
        long cents = Payments.cents(amountText);
        String gate = blocked(account);
        // The checks run in order (account, payer name, amount), and only the first failure is
        // shown.
        if (gate != null) say(gate, BankPalette.WARNING);
        else if (fromText.isBlank()) say(tr("bankmod.requests.need_from"), BankPalette.WARNING);
        else if (cents <= 0) say(tr("bankmod.pay.need_amount"), BankPalette.WARNING);
        else {
            busy = true;
            say(tr("bankmod.requests.asking"), BankPalette.MUTED);
            // Reuse one id while the fields stay the same, so a retry is the same request;
            // changed fields get a new id.
            String shape = account.uuid() + "|" + fromText.trim() + "|" + cents + "|" + noteText.trim();
            if (!shape.equals(askFingerprint)) {
                askId = BankActions.newId();
                askFingerprint = shape;
            }
            // The payer name is sent trimmed, which is also the form it is remembered in; the note
            // goes out as typed.
            String from = fromText.trim();
            BankModClient.actions().askFor(account.uuid(), from, cents, noteText, askId)
                    .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                        busy = false;
                        // The fingerprint is kept only after a retryable failure, so pressing
                        // again with the same fields reuses askId; success or a final failure
                        // makes the next ask get a new id.
                        if (result == null || !result.mayRetry()) askFingerprint = null;
                        if (result != null && result.ok()) {
                            BankModClient.preferences().rememberRecipient(from);
                            say(tr("bankmod.requests.asked",
                                    who(payerOf(result)), Money.typed(cents)), BankPalette.SUCCESS);
                            // Emptying the texts empties the boxes on the following rebuild.
                            noteText = "";
                            amountText = "";
                            fromText = "";
                        } else {
                            say(describe(result), BankPalette.WARNING);
                        }
                        rebuild();
                    }));
        }
        // Rebuilds after every path, so a warning or the disabled buttons show at once.
        rebuild();
    }

    private static String payerOf(BankActions.Result result) {
        // Takes the payer name from the returned request object; a missing or non-object field
        // gives null, which who turns into the generic name.
        var body = result.body();
        if (body == null || !body.has("request") || !body.get("request").isJsonObject()) return null;
        return Models.paymentRequest(body.getAsJsonObject("request")).payerName();
    }

    /** Words for a finished call; no result at all counts as offline. */
    private static String describe(BankActions.Result result) {
        return Problems.describe(result == null ? "offline" : result.reason(), result == null ? null : result.message());
    }

    private static String who(String name) {
        return name == null || name.isBlank() ? tr("bankmod.requests.someone") : name;
    }

    @Override
    void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = area.font();
        TextCache text = area.text();
        int x = area.x() + 7;
        int w = area.width() - 14;
        List<Item> rows = items();
        // With no rows, the payment snapshot decides the message: its problem, then none once
        // loaded, otherwise loading. The coin snapshot is not consulted here.
        if (rows.isEmpty()) {
            var snapshot = state.paymentRequests();
            String message = snapshot.problem() != null ? Problems.describe(snapshot.problem(), snapshot.bankMessage())
                    : snapshot.loaded() ? tr("bankmod.requests.none") : tr("bankmod.loading");
            status(g, message, BankPalette.FAINT, x, area.y() + 8, w, 3);
        }
        for (int i = 0; i < slots() && scroll + i < rows.size(); i++) {
            Item item = rows.get(scroll + i);
            // Uses the same offsets as init, so text lines up with the buttons.
            int y = area.y() + 4 + i * ROW;
            g.fill(area.x() + 5, y, area.right() - 5, y + ROW - 3, BankPalette.PANEL);
            String head;
            String detail;
            int color = BankPalette.INK;
            boolean acting = false;
            if (item.request() != null) {
                Models.PaymentRequest request = item.request();
                String amount = Money.of(request.amountDisplay());
                head = request.incoming()
                        ? tr("bankmod.requests.incoming", who(request.requesterName()), amount)
                        : tr("bankmod.requests.outgoing", who(request.payerName()), amount);
                String by = request.note() == null || request.note().isBlank() ? "" : ", " + request.note();
                detail = request.pending()
                        ? tr("bankmod.requests.until", Models.shortTime(request.expiresAt())) + by
                        : tr("bankmod.requests.status." + request.status()) + ", "
                                + Models.shortTime(request.createdAt()) + by;
                // Only pending payment rows reserve room for buttons; the label width drops by two
                // buttons plus 10px even when there is a single cancel button.
                acting = request.pending();
                if (!request.pending()) color = BankPalette.MUTED;
            } else {
                Models.CoinRequest coins = item.coins();
                head = tr("withdraw".equals(coins.type()) ? "bankmod.requests.withdrawal" : "bankmod.requests.deposit",
                        Money.of(coins.amountDisplay()));
                detail = tr("bankmod.requests.status." + coins.status())
                        + ", " + Models.shortTime(coins.requestedAt());
                // Coin rows stay in ink while pending or approved; every other status is muted.
                if (!"pending".equals(coins.status()) && !"approved".equals(coins.status())) color = BankPalette.MUTED;
            }
            int labelWidth = w - (acting ? BUTTON * 2 + 10 : 4);
            g.text(font, text.clip(font, head, labelWidth), x, y + 3, color, false);
            g.text(font, text.clip(font, detail, labelWidth), x, y + 13, BankPalette.FAINT, false);
        }
        if (confirming == null) {
            // Each field skin starts 5px left of its box and is 10px wider, giving the text an
            // inset.
            int fromWidth = fromBox == null ? 0 : fromBox.getWidth() + 10;
            if (fromBox != null) {
                BankSkin.field(g, fromBox.getX() - 5, formY(), fromWidth, FIELD, fromBox.isFocused());
            }
            if (amountBox != null) {
                BankSkin.field(g, amountBox.getX() - 5, formY(), amountBox.getWidth() + 10, FIELD, amountBox.isFocused());
            }
            if (noteBox != null) {
                BankSkin.field(g, noteBox.getX() - 5, formY(), noteBox.getWidth() + 10, FIELD, noteBox.isFocused());
            }
        }
        // With no status and no confirmation open, the line shows the hint naming the account, in
        // faint colour.
        String line = status.isEmpty() && confirming == null ? tr("bankmod.requests.ask_hint", accountNameOrEmpty()) : status;
        g.text(font, text.clip(font, line, w), x, formY() - 12,
                status.isEmpty() && confirming == null ? BankPalette.FAINT : statusColor, false);
    }

    private String accountNameOrEmpty() {
        return account == null ? "" : nameOf(account);
    }

    @Override
    boolean scrolled(double mouseX, double mouseY, int amount) {
        // The offset stays within 0 to the row count minus slots; 10 rows and 6 slots keep it in 0
        // to 4.
        int max = Math.max(0, items().size() - slots());
        int next = Math.max(0, Math.min(max, scroll + amount));
        if (next != scroll) {
            scroll = next;
            rebuild();
        }
        // Returns true even when the offset did not move, so the scroll is always consumed.
        return true;
    }
}
