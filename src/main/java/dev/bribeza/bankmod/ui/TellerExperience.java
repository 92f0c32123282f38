/*
 * Builds the Mint Teller bank screen: a centred frame with an account side panel on the left and a
 * chat area on the right, where the current route and stage become a scripted conversation with
 * reply buttons under it. `layout` sizes the frame, side and chat boxes, and `init` must run after
 * it because it reads those boxes to build the side menu, the optional text input and the reply
 * strip. `draw` then repaints the frame, the side card and the transcript, which `script` rebuilds
 * from state on every frame. The `ask` field splits paying into a recipient step (0) and an amount
 * step (1); setting it and calling `rebuild` moves between them. Enter runs whichever action
 * `init` stored as `primary`.
 */
package dev.bribeza.bankmod.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The Mint Teller: a chat-style bank screen with a side menu inside one frame. */
final class TellerExperience extends Experience {
    /**
     * `frame` is the whole panel, `side` the left column and `chat` the right column, all set by
     * `layout`; `replies` is the strip at the bottom of `chat` and is set only by `init`, so
     * `draw` needs `init` to have run.
     */
    private Box frame, side, chat, replies;
    private EditBox input;
    /**
     * Action run by Enter: the input's button action when a field is shown, otherwise the first
     * reply whose id is "primary".
     */
    private Runnable primary;
    private int replyHeight;

    TellerExperience(BankScreen host) { super(host); }

    @Override
    Box frame() { return frame; }

    @Override
    protected void layout() {
        // The frame is capped at 540 by 310 and keeps an 8 px side margin and 6 px top margin on
        // small screens; for a 400 px wide screen the width is 384 and x is 8.
        int width = Math.min(540, screenWidth - 16);
        int height = Math.min(310, screenHeight - 12);
        frame = new Box((screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
        // The side column takes at most 30% of the frame, capped at 150; a 384 px frame gives 115.
        int sideWidth = Math.min(150, width * 30 / 100);
        side = new Box(frame.x() + 8, frame.y() + 8, sideWidth, height - 16);
        // The chat width subtracts the 8 px gap after the side column and the 8 px inset from the
        // frame's right edge.
        chat = new Box(side.right() + 8, frame.y() + 8, frame.right() - side.right() - 16, height - 16);
    }

    @Override
    protected void init() {
        // Both are cleared so a field or Enter action from the previous build cannot leak into
        // this one; `placeReplies` only fills `primary` while it is still null.
        input = null;
        primary = null;
        sideMenu();

        List<Reply> options = options();
        boolean typing = inputKind() != null;
        // The rows are counted first so the strip height is known before any button is placed: two
        // rows with a typing field give 2*20 + 26 + 8 = 74, and the strip starts 74 px above the
        // chat bottom.
        int rows = layoutReplies(options, false);
        replyHeight = rows * 20 + (typing ? 26 : 0) + 8;
        replies = new Box(chat.x() + 6, chat.bottom() - replyHeight, chat.width() - 12, replyHeight - 4);
        int y = replies.y() + 2;
        if (typing) {
            String kind = inputKind();
            // When paying at step 0 the field takes a recipient; every other typing state takes an
            // amount.
            if (route == Route.PAY && ask == 0) {
                input = recipientBox(replies.x() + 8, y + 6, replies.width() - 92, 4);
            } else {
                input = amountBox(replies.x() + 8, y + 6, replies.width() - 92, 4);
            }
            host.styleFocus(input);
            String label = kind.equals("who") ? "Next" : route == Route.PAY ? "Check it" : "Continue";
            // The recipient button advances only when the recipient is not blank, then switches to
            // the amount step and rebuilds; amount entry goes through `next`.
            primary = kind.equals("who") ? () -> {
                if (!view().recipient().isBlank()) {
                    ask = 1;
                    rebuild();
                }
            } : this::next;
            // The 78 px button sits at the strip's right edge, and the field is 92 px narrower
            // than the strip, which leaves room for the button and a gap.
            host.styleTarget("primary", place(Kit.button(replies.right() - 78, y + 1, 78, 20,
                    label, primary, Kit.GOLD), 5));
            // Reply buttons start one input row (26 px) below the field.
            y += 26;
        }
        placeReplies(options, y);
        // Page routes get a content box below the greeting bubbles that ends 6 px above the reply
        // strip.
        if (route.page()) showPage(new Box(chat.x() + 30, chat.y() + 50, chat.width() - 40,
                replies.y() - chat.y() - 56));
    }

    /** On short side panels the account card moves up and the seal header is dropped. */
    private int top() { return side.height() < 260 ? -70 : 0; }

    /**
     * Builds the account arrows, one row per menu route and a 2 by 2 grid of utility buttons at
     * the bottom of the side column.
     */
    private void sideMenu() {
        // The arrows that cycle accounts appear only when there is more than one account to cycle
        // through.
        if (accounts().size() > 1) {
            host.styleTarget("account", place(Kit.button(side.x() + 6, side.y() + 104 + top(), 20, 14, "<",
                    () -> cycleAccount(-1), Kit.GHOST), 0));
            place(Kit.button(side.right() - 26, side.y() + 104 + top(), 20, 14, ">",
                    () -> cycleAccount(1), Kit.GHOST), 0);
        }
        Route[] menu = {Route.HOME, Route.ACTIVITY, Route.REQUESTS, Route.RESERVED, Route.DEBTS, Route.BONDS,
                Route.DEVICES};
        String[] names = {"Start over", "Activity", "Requests", "Reserved", "Debts", "Bonds", "Devices"};
        int first = side.y() + 126 + top();
        // Row height is the free space shared by the seven rows, clamped to 11–14 px: 98 px free
        // gives 14, while 70 px gives 10, which is raised to 11.
        int height = Math.max(11, Math.min(14, (side.bottom() - 40 - first) / menu.length));
        for (int i = 0; i < menu.length; i++) {
            Route target = menu[i];
            // The Requests row shows the count of waiting requests after its name when that count
            // is positive.
            String label = target == Route.REQUESTS && waitingRequests() > 0
                    ? names[i] + "  " + waitingRequests() : names[i];
            // `on` is read while the menu is built, so the gold bar and text follow the route
            // current at `init` time.
            boolean on = route == target;
            PaintButton row = Kit.button(side.x() + 4, first + i * height, side.width() - 8, height, label,
                    () -> go(target), (g, b, hover, press) -> {
                        if (on) g.fill(b.getX(), b.getY(), b.getX() + 2, b.getBottom(), BankPalette.GOLD_BRIGHT);
                        int text = on ? BankPalette.GOLD_BRIGHT : BankSkin.mix(BankPalette.MUTED, BankPalette.INK, hover);
                        g.text(font, Kit.label(b), b.getX() + 7 + Math.round(hover * 2),
                                b.getY() + (b.getHeight() - 8) / 2, text, false);
                    });
            host.styleAdd(row);
            host.styleTarget("route-" + target.name().toLowerCase(Locale.ROOT), row);
        }

        // Two columns with a 3 px gap; with a 115 px side each button is 52 px wide.
        int half = (side.width() - 11) / 2;
        String[] labels = {Money.hidden() ? "Show" : "Hide", "Style", "Settings", "Close"};
        Runnable[] actions = {host::styleToggleBalances, host::styleStyles, host::styleSettings, host::onClose};
        String[] ids = {"balances", "styles", "settings", "close"};
        // `i % 2` picks the column and `i / 2` the row, so Show/Hide and Style sit above Settings
        // and Close.
        for (int i = 0; i < 4; i++) {
            host.styleTarget(ids[i], place(Kit.button(side.x() + 4 + i % 2 * (half + 3),
                    side.bottom() - 34 + i / 2 * 16, half, 14, labels[i], actions[i], Kit.GHOST), 8 + i));
        }
    }

    /**
     * Returns null unless a money route is in its ASK stage; "who" means the recipient field and
     * "amount" the amount field.
     */
    private String inputKind() {
        if (!route.money() || stage() != Stage.ASK) return null;
        return route == Route.PAY && ask == 0 ? "who" : "amount";
    }

    /**
     * Builds the reply buttons: fixed menus for HOME and MORE, a single back reply for page
     * routes, and stage-specific replies for money routes.
     */
    private List<Reply> options() {
        List<Reply> out = new ArrayList<>();
        if (route == Route.HOME) {
            out.add(new Reply("pay", "Pay someone", () -> go(Route.PAY), true));
            out.add(new Reply("deposit", "Deposit", () -> go(Route.DEPOSIT), true));
            out.add(new Reply("withdrawal", "Withdrawal", () -> go(Route.WITHDRAW), true));
            out.add(new Reply("activity", "See my activity", () -> go(Route.ACTIVITY), false));
            out.add(new Reply("more", "Something else", () -> go(Route.MORE), false));
            return out;
        }
        if (route == Route.MORE) {
            out.add(new Reply("requests", "Payment requests", () -> go(Route.REQUESTS), true));
            out.add(new Reply("reserved", "Reserved payments", () -> go(Route.RESERVED), true));
            out.add(new Reply("debts", "My debts", () -> go(Route.DEBTS), false));
            out.add(new Reply("bonds", "Bonds", () -> go(Route.BONDS), false));
            out.add(new Reply("devices", "Signed in games", () -> go(Route.DEVICES), false));
            out.add(new Reply("home", "Never mind", () -> go(Route.HOME), false));
            return out;
        }
        if (route.page()) {
            out.add(new Reply("home", "Back to start", () -> go(Route.HOME), false));
            return out;
        }
        // Used only for the "That is all" reply in DONE; it calls `againPage` on the move before
        // going home.
        Runnable home = () -> {
            move().againPage();
            go(Route.HOME);
        };
        switch (stage()) {
            case ASK -> {
                if (route == Route.PAY && ask == 0) {
                    // Up to three recent recipients become one-click replies that fill in the name
                    // and skip to the amount step.
                    for (String name : recents().subList(0, Math.min(3, recents().size()))) {
                        out.add(new Reply("recent", name, () -> {
                            setRecipient(name);
                            ask = 1;
                            rebuild();
                        }, false));
                    }
                }
                // Each step is 100 times its chip label, so +100 adds 10,000 to the amount.
                long[] steps = {10_000L, 100_000L, 1_000_000L};
                String[] labels = {"+100", "+1,000", "+10,000"};
                if (!(route == Route.PAY && ask == 0)) {
                    for (int i = 0; i < 3; i++) {
                        long step = steps[i];
                        out.add(new Reply("chip", labels[i], () -> {
                            addAmount(step);
                            // After the amount is bumped, the field is reset to the view's amount
                            // so the typed text matches it.
                            if (input != null) input.setValue(view().amount());
                        }, false));
                    }
                }
                // On the amount step of a payment, the way back is choosing another recipient
                // instead of leaving.
                if (route == Route.PAY && ask == 1) {
                    out.add(new Reply("back", "Different person", () -> {
                        ask = 0;
                        rebuild();
                    }, false));
                } else {
                    out.add(new Reply("home", "Never mind", () -> go(Route.HOME), false));
                }
            }
            case REVIEW -> {
                // For a payment the confirm wording depends on whether the payee gets an
                // invitation hold or a direct send.
                String yes = route == Route.PAY
                        ? view().invitation() ? "Yes, hold it for them" : "Yes, send it"
                        : route == Route.DEPOSIT ? "Yes, get it ready" : "Yes, file it";
                out.add(new Reply("primary", yes, this::confirm, true));
                out.add(new Reply("edit", "Change something", this::edit, false));
            }
            case WATCHING -> {
                // The chat-send reply appears only when the view says the command can be sent.
                if (view().canSend()) out.add(new Reply("run", "Send it in chat for me", this::sendInChat, true));
                out.add(new Reply("cancel", "Cancel the deposit", this::cancelDeposit, false));
            }
            case DONE -> {
                out.add(new Reply("again", route == Route.PAY ? "Pay someone else"
                        : route == Route.DEPOSIT ? "Add more" : "Cash out more", this::again, false));
                out.add(new Reply("primary", "That is all, thanks", home, true));
            }
            case BLOCKED -> out.add(new Reply("primary", "Back to start", () -> go(Route.HOME), true));
            case ELSEWHERE -> out.add(new Reply("primary", "Open my deposit", () -> go(Route.DEPOSIT), true));
            default -> { }
        }
        return out;
    }

    /**
     * Counts rows with the same wrap rule as `placeReplies`; `chat.width() - 12` equals
     * `replies.width()`, so the count matches the placement. Widths 120, 120 and 100 in 300 px
     * give x = 124, then 248, and 248 + 100 > 300 starts a second row.
     */
    private int layoutReplies(List<Reply> options, boolean build) {
        int x = 0;
        int rows = options.isEmpty() ? 0 : 1;
        int max = chat.width() - 12;
        for (Reply reply : options) {
            // Each button is its label width plus 18 px padding, capped at the strip width.
            int width = Math.min(max, font.width(reply.label()) + 18);
            // The `x > 0` test keeps a button wider than the strip on the current row instead of
            // opening an empty row.
            if (x > 0 && x + width > max) {
                rows++;
                x = 0;
            }
            x += width + 4;
        }
        return rows;
    }

    private void placeReplies(List<Reply> options, int top) {
        int x = 0, row = 0, order = 6;
        int max = replies.width();
        for (Reply reply : options) {
            int width = Math.min(max, font.width(reply.label()) + 18);
            if (x > 0 && x + width > max) {
                row++;
                x = 0;
            }
            boolean main = reply.main();
            // `replies.right() - max` equals `replies.x()`, so rows fill from the left edge.
            PaintButton created = place(Kit.button(replies.right() - max + x, top + row * 20, width, 17,
                    reply.label(), reply.action(), (g, b, hover, press) -> {
                        int fill = main ? BankSkin.mix(0xFF3A3018, 0xFF54451F, hover)
                                : BankSkin.mix(0xFF1C1810, 0xFF2B2517, hover);
                        Kit.pill(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                                b.active ? fill : BankPalette.INSET,
                                b.active ? BankSkin.mix(main ? BankPalette.GOLD : BankPalette.EDGE, BankPalette.GOLD_BRIGHT, hover) : BankPalette.EDGE);
                        Kit.centerLabel(g, b, !b.active ? BankPalette.FAINT : main ? BankPalette.GOLD_BRIGHT
                                : BankSkin.mix(BankPalette.INK, BankPalette.GOLD_BRIGHT, hover), 1);
                    }), order++, 0, 8);
            // The confirm button in review is disabled while the view reports too little money.
            if (reply.id().equals("primary") && route.money() && stage() == Stage.REVIEW) {
                created.active = view().enough();
            }
            // Chips and recents share ids across several buttons, so they are not registered as
            // style targets.
            if (!reply.id().equals("chip") && !reply.id().equals("recent")) host.styleTarget(reply.id(), created);
            // With no input field, the first reply with id "primary" becomes the Enter action; in
            // DONE that is "That is all", not the earlier "again" reply.
            if (reply.id().equals("primary") && primary == null) primary = reply.action();
            x += width + 4;
        }
    }

    /**
     * A transcript bubble: whether the teller says it, its text and its colour. Empty text draws
     * as typing dots.
     */
    private record Line(boolean teller, String text, int color) { }
    private record Reply(String id, String label, Runnable action, boolean main) { }

    /**
     * Rebuilt from the current state each time the transcript is drawn.
     */
    private List<Line> script() {
        List<Line> out = new ArrayList<>();
        String who = playerName();
        // The view is fetched only for money routes; the PAY, DEPOSIT and WITHDRAW cases read `v`.
        MoveTab.View v = route.money() ? view() : null;
        switch (route) {
            case HOME -> {
                out.add(teller("Hello " + who + ", welcome to the Bank of Aeterna"));
                String status = status();
                out.add(status.isEmpty() ? teller(accountName() + " holds " + rollingBalance()
                        + ", what can I do for you today?") : warn(status));
            }
            case MORE -> {
                out.add(player("Something else"));
                out.add(teller("Of course, what do you need?"));
            }
            case PAY -> {
                out.add(teller("Who should I pay? Type their Minecraft name, an account number like #12 or a Discord ID"));
                // Once past the recipient step, the player's recipient and the teller's amount
                // question are echoed.
                if (ask > 0 || stage() != Stage.ASK) out.add(player(v.recipient()));
                if (ask > 0 || stage() != Stage.ASK) out.add(teller("How much should I send to " + v.recipient() + "?"));
                money(out, v);
            }
            case DEPOSIT -> {
                out.add(teller("How much are you bringing in from your Stoneworks balance?"));
                money(out, v);
            }
            case WITHDRAW -> {
                out.add(teller("How much do you want paid out to you in game?"));
                money(out, v);
            }
            default -> {
                out.add(player(route.label));
                out.add(teller("Here you go"));
            }
        }
        return out;
    }

    /**
     * Adds the stage-dependent lines of a money conversation after the route's opening question.
     */
    private void money(List<Line> out, MoveTab.View v) {
        Stage stage = stage();
        String amount = v.reviewedAmount();
        // The player's amount bubble appears only while it is being checked or reviewed.
        if (stage == Stage.CHECKING || stage == Stage.REVIEW) out.add(player(amount));
        switch (stage) {
            case ASK -> {
                if (warning()) out.add(warn(v.message()));
            }
            case REVIEW -> {
                if (route == Route.PAY) {
                    if (v.invitation()) {
                        out.add(teller(v.payee() + " has no bank account yet, I can hold " + amount
                                + " and send them a code on Discord, they must redeem it before it expires"));
                    } else if (!v.enough()) {
                        out.add(warn(v.payee() + " would get " + amount + ", but "
                                + v.postingAccount() + " does not have enough"));
                    } else {
                        out.add(teller(v.payee() + " gets " + amount + " from " + v.postingAccount()
                                + (Money.hidden() ? "" : ", leaving you "
                                + Money.amount(balanceCents() - typedCents())) + ", shall I send it?"));
                    }
                } else if (route == Route.DEPOSIT) {
                    out.add(teller("I will type one command for you, it moves " + amount
                            + " from your Stoneworks balance into Treasury and " + v.postingAccount()
                            + " gets it the moment Stoneworks confirms, ready?"));
                } else {
                    out.add(teller("I will file a cash out of " + amount + " from " + v.postingAccount()
                            + ", a bank staff member pays it to " + playerName() + " on Stoneworks, okay?"));
                }
                if (warning()) out.add(warn(v.message()));
            }
            case WATCHING -> {
                out.add(player("Yes, get it ready"));
                if (v.canSend()) {
                    out.add(teller("All set, press the button and I will type it in chat for you"));
                    out.add(new Line(true, v.command(), BankPalette.FAINT));
                } else {
                    out.add(teller("Command sent, I am watching for the Stoneworks receipt"));
                    // An empty teller line shows as typing dots while the receipt is awaited.
                    out.add(new Line(true, "", BankPalette.MUTED));
                }
                if (warning()) out.add(warn(v.message()));
            }
            case DONE -> {
                out.add(player(route == Route.PAY ? "Yes, send it"
                        : route == Route.DEPOSIT ? "Sent it" : "Yes, file it"));
                out.add(new Line(true, v.message(), Kit.GREEN_BRIGHT));
                out.add(teller(route == Route.WITHDRAW
                        ? "You will see the coins in your game balance once staff pay, anything else?"
                        : "Anything else I can do?"));
            }
            case BLOCKED -> out.add(warn(BankTab.blocked(account())));
            case ELSEWHERE -> out.add(teller("Your deposit is still waiting for Stoneworks, let us finish that one first"));
            case CHECKING -> out.add(new Line(true, "", BankPalette.MUTED));
            default -> { }
        }
    }

    private static Line teller(String text) { return new Line(true, text, BankPalette.INK); }
    private static Line player(String text) { return new Line(false, text, BankPalette.GOLD_INK); }
    private static Line warn(String text) { return new Line(true, text, BankPalette.WARNING); }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my) {
        // A translucent shadow offset by 3,4, then a border, then a near-opaque fill inset by 1
        // px.
        Kit.round(g, frame.x() + 3, frame.y() + 4, frame.width(), frame.height(), 8, 0x55000000);
        Kit.round(g, frame.x(), frame.y(), frame.width(), frame.height(), 8, 0xFF3A3220);
        Kit.round(g, frame.x() + 1, frame.y() + 1, frame.width() - 2, frame.height() - 2, 7, 0xFA0E0C09);
        drawSide(g);
        Kit.round(g, chat.x(), chat.y(), chat.width(), chat.height(), 6, 0xFF14110C);
        // A 1 px divider 4 px above the reply strip.
        g.fill(chat.x(), replies.y() - 4, chat.right(), replies.y() - 3, BankPalette.EDGE_SOFT);
        // Draws the field's pill outline behind the EditBox, gold while it has focus.
        if (inputKind() != null && input != null) {
            Kit.pill(g, replies.x() + 2, replies.y() + 2, replies.width() - 86, 20, 0xFF0D0B08,
                    input.isFocused() ? BankPalette.GOLD : BankPalette.EDGE);
        }
        drawTranscript(g);
        drawPage(g, mx, my);
    }

    private void drawSide(GuiGraphicsExtractor g) {
        int cx = side.cx();
        // A negative offset means the seal header is skipped and the account card is pulled up 70
        // px.
        int t = top();
        if (t == 0) {
            float bob = Motion.wave(3000, 0f) * 2;
            Seal.draw(g, cx - 18, side.y() + 6 + Math.round(bob), 36);
            g.centeredText(font, "Mint Teller", cx, side.y() + 46, BankPalette.GOLD_BRIGHT);
            Motion.disc(g, cx - font.width("At your service") / 2 - 6, side.y() + 61, 2, Kit.GREEN_BRIGHT);
            g.centeredText(font, "At your service", cx + 2, side.y() + 58, BankPalette.MUTED);
        }
        Kit.round(g, side.x() + 2, side.y() + 72 + t, side.width() - 4, 50, 4, 0xFF1D1810);
        g.centeredText(font, BankSkin.clip(font, accountName(), side.width() - 56),
                cx, side.y() + 77 + t, BankPalette.INK);
        String balance = rollingBalance();
        Motion.bigCentered(g, font, balance, cx, side.y() + 89 + t,
                Motion.fit(font, balance, side.width() - 16, 1.6f), BankPalette.GOLD_BRIGHT);
    }

    private void drawTranscript(GuiGraphicsExtractor g) {
        List<Line> lines = script();
        // Page routes stack bubbles downward from the top; chat routes stack them upward from just
        // above the reply strip.
        int bottom = route.page() ? chat.y() + 40 : replies.y() - 8;
        // Bubbles are at most 72% of the chat width.
        int maxWidth = chat.width() * 72 / 100;
        int y = bottom;
        if (route.page()) {
            int next = chat.y() + 6;
            for (int i = 0; i < lines.size(); i++) next = bubble(g, lines.get(i), next, maxWidth, i, lines.size(), true);
            // Card behind the page content.
            Kit.round(g, chat.x() + 28, chat.y() + 48, chat.width() - 36, replies.y() - chat.y() - 52,
                    4, 0xFF1A160F);
            return;
        }
        // The scissor clips bubbles that rise past the chat top, and the loop stops once a bubble
        // lies fully above it.
        g.enableScissor(chat.x(), chat.y() + 2, chat.right(), bottom + 2);
        // Walks from the newest line backwards so the latest message sits nearest the replies.
        for (int i = lines.size() - 1; i >= 0; i--) {
            int h = height(lines.get(i), maxWidth);
            y -= h + 5;
            if (y + h < chat.y()) break;
            bubble(g, lines.get(i), y, maxWidth, i, lines.size(), false);
        }
        g.disableScissor();
        // A gradient from opaque to clear fades text scrolling off the top.
        g.fillGradient(chat.x(), chat.y(), chat.right(), chat.y() + 14, 0xFF14110C, 0x0014110C);
    }

    /**
     * Measures the same heights `bubble` uses: 16 px for an empty line, else 10 px per wrapped row
     * plus 6.
     */
    private int height(Line line, int maxWidth) {
        if (line.text().isEmpty()) return 16;
        return font.split(Component.literal(line.text()), maxWidth - 14).size() * 10 + 6;
    }

    private int bubble(GuiGraphicsExtractor g, Line line, int y, int maxWidth, int index, int count, boolean down) {
        // Only the last two lines animate in, with `reveal` indices 0 and 1.
        boolean last = index >= count - 2;
        float r = last ? reveal(index - (count - 2)) : 1f;
        // Dots show for empty lines, and for the final teller line during the first 450 ms of the
        // scene unless the stage is DONE.
        boolean typing = line.text().isEmpty() || line.teller() && index == count - 1
                && Motion.progress(sceneStart, 0, 450) < 1f && stage() != Stage.DONE;
        List<FormattedCharSequence> rows = line.text().isEmpty() ? List.of()
                : font.split(Component.literal(line.text()), maxWidth - 14);
        // Typing bubbles are 32 by 16; text bubbles are the widest row plus 14 px padding.
        int w = typing ? 32 : rows.stream().mapToInt(font::width).max().orElse(0) + 14;
        int h = typing ? 16 : rows.size() * 10 + 6;
        // Unrevealed bubbles sit up to 10 px lower; at r = 0.5 the offset is 5 px.
        int dy = Math.round((1f - r) * 10);
        // Teller bubbles start 28 px in, clear of the seal; player bubbles end 8 px from the right
        // edge.
        int x = line.teller() ? chat.x() + 28 : chat.right() - 8 - w;

        int fill = line.teller() ? 0xFF262014 : BankPalette.GOLD_FILL;
        // Teller bubbles sit left with the seal beside them; player bubbles sit right.
        if (line.teller()) {
            // Going upward, every teller bubble gets a seal; going downward, only the first does.
            if (index == 0 || !down) Seal.draw(g, chat.x() + 8, y + dy + h - 14, 14);
            Kit.pill(g, x, y + dy, w, h, BankSkin.fade(fill, r), BankSkin.fade(
                    line.color() == BankPalette.WARNING ? BankPalette.WARNING : 0xFF3E3522, r));
        } else {
            Kit.pill(g, x, y + dy, w, h, BankSkin.fade(fill, r), BankSkin.fade(BankPalette.GOLD_BRIGHT, r));
        }
        if (typing) {
            Motion.dots(g, x + 9, y + dy + 7, BankPalette.GOLD);
        } else {
            int ly = y + dy + 4;
            for (FormattedCharSequence row : rows) {
                g.text(font, row, x + 7, ly, BankSkin.fade(line.color(), r), false);
                ly += 10;
            }
        }
        // Returns the y for the next bubble when stacking downward.
        return y + h + 5;
    }

    @Override
    protected int[] celebrateAt() {
        // Celebrations centre on the chat column, 30 px above the reply strip.
        return new int[] {chat.cx(), replies.y() - 30};
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        // Enter runs the stored primary action and consumes the key.
        if (event.isConfirmation() && primary != null) {
            primary.run();
            return true;
        }
        // Escape returns home from any other route; on HOME it is not consumed, so the host
        // handles it.
        if (event.isEscape() && route != Route.HOME) {
            go(Route.HOME);
            return true;
        }
        return false;
    }
}
