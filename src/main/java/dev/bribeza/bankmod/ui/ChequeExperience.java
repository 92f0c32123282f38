package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.core.Models;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.Items;

import static dev.bribeza.bankmod.ui.Experience.Route.*;

/**
 * Paper and ink theme, laid out as an open book. The left page is the player's
 * own account laid out like a passbook, the right page holds the cheque,
 * deposit slip or cash voucher for the current route, filled in like one.
 *
 * A tab row above the book reaches every route. Paying a name that has no
 * account yet holds the money and says so plainly on the slip.
 */
final class ChequeExperience extends Experience {
    /** The order and labels of the tab row above the slip, pay is the default. */
    private static final Route[] TABS = {PAY, DEPOSIT, WITHDRAW, ACTIVITY, REQUESTS, RESERVED, DEBTS, BONDS, DEVICES};
    private static final String[] TAB_NAMES = {"Cheque", "Deposit", "Withdrawal", "Ledger", "Requests", "Reserved", "Debts", "Bonds", "Devices"};
    private static final int PAPER = 0xFF1F1A12;
    private static final int INK_LINE = 0xFF5A4A2C;

    private Box frame;
    private Box book;
    private Box left;
    private Box right;
    private Box paper;
    // Where the two pages of the open book meet, one gutter down the middle.
    private int spine;
    private EditBox payee;
    private EditBox amount;

    @Override Box frame() { return frame; }
    private Runnable primary;
    // When the last page turn started, any change of route turns a page.
    private long turnStart;

    ChequeExperience(BankScreen host) {
        super(host);
        // The bare root maps to pay for this theme, the tab row above the slip is
        // how every other action is reached.
        if (route == HOME) {
            route = PAY;
            MoveTab.begin(MoveTab.Mode.PAY);
        }
    }

    @Override
    protected void go(Route next) {
        // HOME is mapped before the comparison, so going home while already on pay turns no page.
        if (next == HOME) next = PAY;
        // The page only turns when the route actually changes. Re-entering the same route just
        // rebuilds it.
        if (next != route) {
            turnStart = Motion.now();
            Motion.page();
        }
        super.go(next);
    }

    @Override
    protected void layout() {
        int w = Math.min(560, screenWidth - 12);
        int h = Math.min(312, screenHeight - 12);
        frame = new Box((screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
        // The tab row takes the top 15 pixels, the book sits below it.
        book = new Box(frame.x(), frame.y() + 15, w, h - 15);
        // The left page is 31% of the width, clamped to 128..176 px, with the upper limit applied
        // first so 128 wins on narrow screens. For example, w=560 gives 173, and w=300 gives 93,
        // which becomes 128.
        int leftW = Math.max(128, Math.min(176, w * 31 / 100));
        spine = book.x() + leftW;
        left = new Box(book.x() + 12, book.y() + 10, leftW - 18, book.height() - 20);
        right = new Box(spine + 10, book.y() + 10, book.right() - spine - 22, book.height() - 20);
        // The paper is at most 124 px tall and always leaves 76 px below it for the button row and
        // the notes under it.
        paper = new Box(right.x() + 2, right.y() + 18, right.width() - 4, Math.min(124, right.height() - 76));
    }

    @Override
    protected void init() {
        // init rebuilds every widget, so the old references are cleared. Otherwise Enter could run
        // an action from the previous route, or the focus outline could follow a removed box. A
        // null primary means Enter does nothing.
        amount = null;
        payee = null;
        primary = null;
        tabs();
        leftPage();
        // Page routes get the right page below the title. Money routes get a slip. Any other route
        // leaves the page empty.
        if (route.page()) {
            showPage(new Box(right.x(), right.y() + 18, right.width(), right.height() - 18));
        } else if (route.money()) {
            instrument();
        }
    }

    /** A tab row above the slip for every route, the active one is taller and joins the page. */
    private void tabs() {
        // The tab width uses integer division, so any leftover pixels sit at the right end. For
        // example, 544 / 9 gives 60 each with 4 px spare.
        int tabW = (frame.width() - 16) / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            Route r = TABS[i];
            boolean on = route == r;
            // The active tab starts at y+1 and is 15 tall, while the others start at y+4 and are
            // 12 tall. Both end at frame.y()+16, so only the top edge differs.
            PaintButton b = Kit.button(frame.x() + 8 + i * tabW, frame.y() + (on ? 1 : 4),
                    tabW - 2, on ? 15 : 12, TAB_NAMES[i], () -> go(r), (g, btn, hover, press) -> {
                // The active tab is three pixels taller so it reads as open, and
                // everything lifts a touch under the cursor.
                int top = btn.getY() - Math.round(hover * 2f);
                int fill = on ? PAPER : BankSkin.mix(0xFF2A1F14, 0xFF3A2C1B, hover);
                g.fill(btn.getX() + 1, top, btn.getRight() - 1, btn.getBottom() + (on ? 2 : 0), fill);
                g.fill(btn.getX(), top + 1, btn.getRight(), btn.getBottom() + (on ? 2 : 0), fill);
                g.fill(btn.getX() + 1, top, btn.getRight() - 1, top + 1, on ? BankPalette.GOLD : 0xFF4A3A24);
                g.centeredText(font, BankSkin.clip(font, Kit.label(btn), btn.getWidth() - 4),
                        btn.getX() + btn.getWidth() / 2, top + (on ? 4 : 2), on ? BankPalette.GOLD_BRIGHT : BankSkin.mix(BankPalette.MUTED, BankPalette.INK, hover));
            });
            host.styleAdd(b);
            // Locale.ROOT keeps the style ids the same whatever language the system runs in.
            host.styleTarget("route-" + r.name().toLowerCase(Locale.ROOT), b);
        }
    }

    /** The book page, the player's own account and the things that act on it. */
    private void leftPage() {
        // The account arrows only appear when there is more than one account to cycle through.
        if (accounts().size() > 1) {
            host.styleTarget("account", place(Kit.button(left.right() - 36, left.y() + 30, 16, 13, "<",
                    () -> cycleAccount(-1), Kit.GHOST), 0));
            place(Kit.button(left.right() - 18, left.y() + 30, 16, 13, ">", () -> cycleAccount(1), Kit.GHOST), 0);
        }
        // The four buttons form a two by two grid with a 3 px gap between columns and rows 16 px
        // apart. i % 2 picks the column and i / 2 picks the row.
        int third = (left.width() - 3) / 2;
        String[] names = {Money.hidden() ? "Show" : "Hide", "Style", "Settings", "Close"};
        Runnable[] runs = {host::styleToggleBalances, host::styleStyles, host::styleSettings, host::onClose};
        String[] ids = {"balances", "styles", "settings", "close"};
        for (int i = 0; i < 4; i++) {
            host.styleTarget(ids[i], place(Kit.button(left.x() + (i % 2) * (third + 3), left.bottom() - 30 + (i / 2) * 16,
                    third, 14, names[i], runs[i], Kit.GHOST), 10 + i));
        }
    }

    private void instrument() {
        Stage stage = stage();
        // The input boxes sit on the paper, the buttons in a row just below it.
        int row = paper.bottom() + 10;
        // The action buttons are 120 px wide, or half the page width if that is narrower.
        int actionW = Math.min(120, right.width() / 2);
        switch (stage) {
            case ASK -> {
                if (route == PAY) {
                    payee = recipientBox(paper.x() + 10, paper.y() + 42, paper.width() - 136, 1);
                    host.styleFocus(payee);
                    // Recent payees, small tabs along the foot of the page, so a
                    // cheque to someone you pay often is one click, not a long
                    // type of their name.
                    List<String> recents = recents();
                    int at = right.x() + 40;
                    for (int i = 0; i < Math.min(3, recents.size()); i++) {
                        String name = recents.get(i);
                        int tabW = Math.min(80, font.width(name) + 26);
                        // The loop stops at the first recent name that would run into the primary
                        // button. Later, shorter names are not tried.
                        if (at + tabW > right.right() - actionW - 6) break;
                        final String pick = name;
                        place(Kit.button(at, row, tabW, 18, name, () -> {
                            setRecipient(pick);
                            // payee is checked because init clears it whenever the widgets are
                            // rebuilt.
                            if (payee != null) payee.setValue(pick);
                        }, Kit.person(name)), 4 + i);
                        at += tabW + 4;
                    }
                }
                amount = amountBox(paper.right() - 88, paper.y() + 41, 80, 2);
                // Pay starts on the recipient, every other route starts on the amount.
                if (route != PAY) host.styleFocus(amount);
                String label = route == PAY ? "Sign cheque" : route == DEPOSIT ? "Fill in slip" : "Request payout";
                primary = this::next;
                host.styleTarget("primary", place(Kit.button(right.right() - actionW, row, actionW, 18,
                        label, primary, Kit.GOLD), 7));
            }
            case REVIEW -> {
                String label = route == PAY
                        ? (view().invitation() ? "Stamp and reserve" : "Stamp and send")
                        : route == DEPOSIT ? "Prepare deposit" : "Submit voucher";
                primary = this::confirm;
                PaintButton confirm = place(Kit.button(right.right() - actionW, row, actionW, 18, label,
                        primary, Kit.GOLD), 3);
                // The stamp button stays disabled while the view reports that the balance is not
                // enough.
                confirm.active = view().enough();
                host.styleTarget("primary", confirm);
                host.styleTarget("edit", place(Kit.button(right.right() - actionW - 56, row, 50, 18,
                        "Edit", this::edit, Kit.GHOST), 4));
            }
            case WATCHING -> {
                if (view().canSend()) {
                    primary = this::sendInChat;
                    host.styleTarget("run", place(Kit.button(right.right() - actionW, row + 30, actionW, 18,
                            "Send in chat", primary, Kit.GOLD), 3));
                }
                host.styleTarget("cancel", place(Kit.button(right.x(), row + 30, 80, 18,
                        "Cancel slip", this::cancelDeposit, Kit.GHOST), 4));
            }
            case DONE -> {
                primary = this::again;
                host.styleTarget("again", place(Kit.button(right.right() - actionW, row + 22, actionW, 18,
                        route == PAY ? "Write another" : route == DEPOSIT ? "New slip" : "New voucher",
                        this::again, Kit.GOLD), 5));
                host.styleTarget("primary", place(Kit.button(right.x(), row + 22, 90, 18,
                        "View ledger", () -> { move().againPage(); go(ACTIVITY); }, Kit.GHOST), 6));
            }
            case ELSEWHERE -> host.styleTarget("primary", place(Kit.button(right.right() - actionW, row, actionW,
                    18, "Open deposit slip", () -> go(DEPOSIT), Kit.GOLD), 2));
            default -> {
            }
        }
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my) {
        // The desk under the book.
        g.fill(book.x() + 4, book.y() + 5, book.right() + 4, book.bottom() + 5, 0x66000000);
        g.fillGradient(book.x(), book.y(), book.right(), book.bottom(), 0xFF2E2014, 0xFF1A120B);
        // The stitched edge of good paper.
        for (int x = book.x() + 6; x < book.right() - 6; x += 5) {
            g.fill(x, book.y() + 4, x + 3, book.y() + 5, 0x8A8A6A3A);
            g.fill(x, book.bottom() - 5, x + 3, book.bottom() - 4, 0x8A8A6A3A);
        }
        for (int y = book.y() + 6; y < book.bottom() - 6; y += 5) {
            g.fill(book.x() + 4, y, book.x() + 5, y + 3, 0x8A8A6A3A);
            g.fill(book.right() - 5, y, book.right() - 4, y + 3, 0x8A8A6A3A);
        }
        // Two pages lying open, receipts on the left, the thing you are doing on
        // the right, with the gutter crease where they meet.
        g.fill(book.x() + 8, book.y() + 8, spine - 3, book.bottom() - 8, PAPER);
        g.fill(spine + 3, book.y() + 8, book.right() - 8, book.bottom() - 8, PAPER);
        g.fillGradient(spine - 6, book.y() + 8, spine, book.bottom() - 8, 0x00000000, 0x66000000);
        g.fillGradient(spine, book.y() + 8, spine + 6, book.bottom() - 8, 0x66000000, 0x00000000);
        g.fill(spine - 1, book.y() + 6, spine + 1, book.bottom() - 6, 0xFF0E0906);
        drawLeft(g);
        g.text(font, title(), right.x(), right.y() + 3, BankPalette.GOLD_BRIGHT, false);
        if (route.page()) {
            drawPage(g, mx, my);
        } else if (route.money()) {
            drawInstrument(g);
        }
        drawTurn(g);
    }

    private String title() {
        // The money routes get paper names, the other routes keep their page names.
        return switch (route) {
            case PAY -> "Write a cheque";
            case DEPOSIT -> "Fill in a deposit slip";
            case WITHDRAW -> "Cash voucher";
            case ACTIVITY -> "Ledger";
            default -> route.label;
        };
    }

    private void drawLeft(GuiGraphicsExtractor g) {
        g.text(font, "ACCOUNT HOLDER", left.x(), left.y(), BankPalette.FAINT, false);
        g.text(font, BankSkin.clip(font, playerName(), left.width()), left.x(), left.y() + 11, BankPalette.INK, false);
        g.text(font, BankSkin.clip(font, accountName(), left.width() - 40), left.x(), left.y() + 32, BankPalette.MUTED, false);
        Models.Account account = account();
        if (account != null) g.text(font, "#" + account.number(), left.x(), left.y() + 43, BankPalette.FAINT, false);
        String balance = rollingBalance();
        Motion.big(g, font, balance, left.x(), left.y() + 56, Motion.fit(font, balance, left.width(), 2f), BankPalette.GOLD_BRIGHT);
        g.text(font, "LEDGER STUB", left.x(), left.y() + 84, BankPalette.FAINT, false);
        int y = left.y() + 97;
        int i = 0;
        for (Models.Entry entry : recentEntries()) {
            // Entries stop 36 px above the page foot, which is the space kept for the button grid.
            if (y + 10 > left.bottom() - 36) break;
            // Ledger lines reveal one after another, starting after the first two reveal slots.
            float in = reveal(2 + i++);
            // The sign comes from the direction, and a direction of zero gets no sign. The figure
            // is always shown as a positive sum.
            String amount = (entry.direction() > 0 ? "+" : entry.direction() < 0 ? "-" : "") + Money.amount(Math.abs(entry.amountCents()));
            int amountW = font.width(amount);
            // The label gives way to the sum first, the figure is never clipped.
            g.text(font, BankSkin.clip(font, Models.actionLabel(entry.action()), left.width() - amountW - 4),
                    left.x(), y, BankSkin.fade(BankPalette.MUTED, in), false);
            g.text(font, amount, left.right() - amountW, y,
                    BankSkin.fade(entry.direction() > 0 ? Kit.GREEN_BRIGHT : BankPalette.INK, in), false);
            g.fill(left.x(), y + 10, left.right(), y + 11, 0x223A2E1C);
            y += 13;
        }
        String status = status();
        if (!status.isEmpty()) wrap(g, status, left.x(), left.bottom() - 58, left.width(), 2, BankPalette.WARNING, 0);
    }

    private void drawInstrument(GuiGraphicsExtractor g) {
        Stage stage = stage();
        MoveTab.View view = view();
        float in = reveal(0);
        // The slip starts 8 px low and settles as it reveals. For example, reveal 0.5 gives a 4 px
        // lift.
        int lift = Math.round((1f - in) * 8f);
        Box p = new Box(paper.x(), paper.y() + lift, paper.width(), paper.height());
        // The paper itself, with a faint guilloche across its middle so it reads
        // as money rather than as a drawn rectangle.
        g.fill(p.x() + 2, p.y() + 3, p.right() + 2, p.bottom() + 3, 0x44000000);
        g.fill(p.x(), p.y(), p.right(), p.bottom(), 0xFF2A2318);
        for (int x = 0; x < p.width(); x += 2) {
            int off = (int) Math.round(Math.sin((x + p.x()) / 9.0) * 4);
            g.fill(p.x() + x, p.cy() + off, p.x() + x + 1, p.cy() + off + 1, 0x1CDBC967);
            g.fill(p.x() + x, p.cy() + 10 - off, p.x() + x + 1, p.cy() + 11 - off, 0x14DBC967);
        }
        g.outline(p.x(), p.y(), p.width(), p.height(), BankPalette.GOLD_DIM);
        g.outline(p.x() + 2, p.y() + 2, p.width() - 4, p.height() - 4, 0x55C9B36B);
        // Masthead, number and date along the top of the paper.
        String header = route == PAY ? "BANK OF AETERNA" : route == DEPOSIT ? "DEPOSIT TICKET" : "CASH VOUCHER";
        g.text(font, header, p.x() + 8, p.y() + 7, BankPalette.GOLD, false);
        Models.Account account = account();
        // The slip number always falls in 1000..9999. floorMod keeps a negative hash, or a sum
        // that wrapped past the int range, inside 0..8999. For example, hash -5 plus 0 cents gives
        // 8995, so the slip shows "No. 9995". With no account, only the last cents vary the
        // number.
        String number = "No. " + (1000 + Math.floorMod(account == null ? 0 : account.uuid().hashCode() + (int) MoveTab.lastCents(), 9000));
        g.text(font, number, p.right() - 8 - font.width(number), p.y() + 7, BankPalette.MUTED, false);
        // Locale.ROOT keeps the month abbreviation independent of the system locale.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ROOT));
        g.text(font, date, p.right() - 8 - font.width(date), p.y() + 18, BankPalette.FAINT, false);
        // The order and the money sit on the ruled line inside the box, not
        // floating free of it.
        boolean typing = stage == Stage.ASK;
        String payTo = route == PAY ? view.recipient() : route == DEPOSIT ? accountName() : playerName();
        String toLabel = route == PAY ? "PAY TO THE ORDER OF" : route == DEPOSIT ? "CREDIT TO" : "PAY THE BEARER, ON STONEWORKS";
        g.text(font, toLabel, p.x() + 8, p.y() + 30, BankPalette.FAINT, false);
        int ruleEnd = p.right() - 130;
        g.fill(p.x() + 8, p.y() + 53, ruleEnd, p.y() + 54, INK_LINE);
        // While a cheque is being written, the payee EditBox sits on this line, so the text is
        // only drawn once the box is gone.
        if (!typing || route != PAY) {
            // In review, the cheque shows the payee from the view rather than the name as typed.
            String order = route == PAY && stage == Stage.REVIEW ? view.payee() : payTo;
            g.text(font, BankSkin.clip(font, order, ruleEnd - (p.x() + 12)), p.x() + 10, p.y() + 43, 0xFFE7D9A8, false);
        }
        // The amount box on the right, level with the order line.
        int amountX = p.right() - 96;
        g.text(font, "$", amountX - 2, p.y() + 43, BankPalette.GOLD, false);
        g.fill(amountX + 6, p.y() + 37, p.right() - 6, p.y() + 55, typing ? 0xFF110E09 : 0xFF221C13);
        g.outline(amountX + 6, p.y() + 37, p.right() - amountX - 12, 18, amount != null && amount.isFocused() ? BankPalette.GOLD : INK_LINE);
        // The amount in words sits below the order line and fills while you type.
        long typed = stage == Stage.DONE ? MoveTab.lastCents() : typedCents();
        if (!typing) {
            // The first character of the amount is dropped because a "$" is already drawn just
            // left of the box. DONE reads the last sent cents because the amount box no longer
            // exists in that stage.
            String quoted = stage == Stage.DONE ? Money.typed(MoveTab.lastCents()).substring(1) : view.reviewedAmount().substring(1);
            g.text(font, BankSkin.clip(font, quoted, p.right() - amountX - 20), amountX + 10, p.y() + 43, 0xFFE7D9A8, false);
        }
        // Only a positive amount is spelled out. Zero or a negative value shows the grey
        // placeholder instead.
        String words = typed > 0L ? Glyphs.words(typed) : "Amount in words";
        g.text(font, BankSkin.clip(font, words, p.width() - 16), p.x() + 8, p.y() + 64, typed > 0L ? 0xFFD8C79A : BankPalette.FAINT, false);
        // The foot, where it is drawn from, and the signature line.
        g.fill(p.x() + 8, p.y() + 74, p.right() - 8, p.y() + 75, INK_LINE);
        String from = route == DEPOSIT ? "VIA  Treasury claim" : "FROM  " + view.postingAccount();
        g.text(font, BankSkin.clip(font, from, p.width() / 2 - 8), p.x() + 8, p.bottom() - 22, BankPalette.MUTED, false);
        int signX = p.right() - 112;
        g.fill(signX, p.bottom() - 15, p.right() - 8, p.bottom() - 14, INK_LINE);
        g.text(font, "SIGNATURE", signX, p.bottom() - 12, BankPalette.FAINT, false);
        if (stage == Stage.REVIEW || stage == Stage.CHECKING || stage == Stage.DONE || stage == Stage.WATCHING) {
            // The signature is written in from the left while reviewing, and
            // shown whole in the later stages.
            String signature = playerName();
            // In review, the signature starts 100 ms after the stage begins and takes 700 ms to
            // write.
            float written = Motion.progress(stage == Stage.REVIEW ? stageStart : 0L, 100L, 700L);
            // The ink width grows to 1.3 times the text width, matching the 1.3 scale of the
            // signature drawn below, so written=1 uncovers all of it.
            int inkW = Math.round(font.width(signature) * 1.3f * written);
            // The scissor hides the part of the signature not yet written.
            g.enableScissor(signX, p.bottom() - 30, signX + inkW, p.bottom() - 15);
            Motion.big(g, font, signature, signX + 2, p.bottom() - 27, 1.3f, 0xFFF0E2B4);
            g.disableScissor();
        }
        // An empty payee line shows a book and quill.
        if (route == PAY && typing && view.recipient().isBlank()) {
            Glyphs.item(g, Items.WRITABLE_BOOK, p.x() + p.width() / 2 - 60, p.y() + 84, 1f);
        }
        int below = paper.bottom() + 10;
        switch (stage) {
            case ASK -> {
                if (route == PAY && !recents().isEmpty()) {
                    g.text(font, "Recent", right.x(), below + 5, BankPalette.FAINT, false);
                }
                if (warning()) wrap(g, view.message(), right.x(), below + 24, right.width(), 2, BankPalette.WARNING, 3);
                else wrap(g, route == PAY
                        ? "Write the name, then the amount, the words fill in for you"
                        : route == DEPOSIT
                        ? "Coins move from your Stoneworks balance into Treasury, then credit this account"
                        : "Bank staff pay this voucher to you in game", right.x(), below + 24, right.width(), 2, BankPalette.FAINT, 3);
            }
            case REVIEW -> {
                String note = route == PAY ? (view.invitation()
                        ? view.payee() + " has no account yet, the money is held and they get a code on Discord"
                        : !view.enough() ? "This account does not have enough for this cheque"
                        : "Check the name, then stamp it to send")
                        : route == DEPOSIT ? "Mint types one command for you and credits the slip once Stoneworks confirms"
                        : "Staff pay this to you on Stoneworks";
                wrap(g, note, right.x(), below + 26, right.width(), 2,
                        route == PAY && !view.enough() ? BankPalette.WARNING : BankPalette.MUTED, 2);
                if (warning()) wrap(g, view.message(), right.x(), below + 48, right.width(), 2, BankPalette.WARNING, 3);
            }
            case WATCHING -> {
                // A dashed tear line, then the stub with the command to send.
                for (int x = right.x(); x < right.right(); x += 4) {
                    g.fill(x, below - 2, x + 2, below - 1, BankPalette.GOLD_DIM);
                }
                g.text(font, view.canSend() ? "STUB, press Send in chat" : "STUB, awaiting the Treasury receipt",
                        right.x(), below + 4, BankPalette.MUTED, false);
                g.fill(right.x(), below + 15, right.right(), below + 28, 0xFF15110B);
                g.text(font, BankSkin.clip(font, view.command(), right.width() - 8), right.x() + 4, below + 18, BankPalette.GOLD_BRIGHT, false);
                // Dots while waiting for the receipt.
                if (!view.canSend()) Motion.dots(g, right.right() - 24, below + 6, BankPalette.GOLD);
                if (warning()) wrap(g, view.message(), right.x(), below + 52, right.width(), 2, BankPalette.WARNING, 3);
            }
            case DONE -> {
                String stamp = route == PAY ? "PAID" : route == DEPOSIT ? "CREDITED" : "FILED";
                // The same stamp the inventory theme uses.
                InventoryBank.stamp(g, font, p.cx(), p.cy() + 4, stamp,
                        route == WITHDRAW ? BankPalette.GOLD_BRIGHT : Kit.GREEN_BRIGHT, Motion.progress(stageStart, 0L, 420L));
                wrap(g, view.message(), right.x(), below, right.width(), 2, BankPalette.INK, 2);
            }
            case ELSEWHERE -> wrap(g, "A deposit slip is still waiting for Stoneworks, finish or cancel it first",
                    right.x(), below + 24, right.width(), 2, BankPalette.INK, 1);
            case CHECKING -> {
                g.fill(p.x(), p.y(), p.right(), p.bottom(), 0x88000000);
                Kit.spinner(g, p.cx(), p.cy() - 4, 12, BankPalette.GOLD_BRIGHT);
                g.centeredText(font, "Clearing", p.cx(), p.cy() + 14, BankPalette.INK);
            }
            case BLOCKED -> {
                // A blocked account gets a VOID stamp over the paper.
                InventoryBank.stamp(g, font, p.cx(), p.cy(), "VOID", BankPalette.DANGER,
                        Motion.progress(sceneStart, 0L, 420L));
                wrap(g, BankTab.blocked(account()), right.x(), below, right.width(), 3, BankPalette.WARNING, 1);
            }
            default -> {
            }
        }
    }

    /** Turning the page, a sheet sweeps from the right edge over to the spine. */
    private void drawTurn(GuiGraphicsExtractor g) {
        float t = Motion.progress(turnStart, 0L, 280L);
        // A turnStart of zero means no turn has happened since the screen opened. Once t reaches
        // 1, the sweep is finished and nothing is drawn.
        if (turnStart == 0L || t >= 1f) return;
        // The sheet edge runs from the right margin to the spine as the eased t goes from 0 to 1.
        int edge = book.right() - 8 - Math.round((book.right() - 8 - spine) * BankSkin.easeOut(t));
        // The sheet fades from fully opaque to 40% opacity over the turn.
        g.fill(edge, book.y() + 8, book.right() - 8, book.bottom() - 8, BankSkin.fade(PAPER, 1f - t * 0.6f));
        g.fillGradient(edge - 10, book.y() + 8, edge, book.bottom() - 8, 0x00000000, 0x55000000);
    }

    @Override
    protected int[] celebrateAt() {
        // Celebrations are centred on the slip.
        return new int[]{paper.cx(), paper.cy()};
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        // Enter, or any other confirmation key, runs whatever action the current stage made
        // primary. The key is only consumed when such an action exists.
        if (event.isConfirmation() && primary != null) {
            primary.run();
            return true;
        }
        return false;
    }
}
