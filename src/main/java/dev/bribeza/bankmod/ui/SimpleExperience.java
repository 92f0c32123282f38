/*
 * Draws and wires the simple bank mode: a centred card whose layout() fixes the frame and body
 * boxes, init() places buttons for the current route and stage, and draw() paints the text and
 * animations on top each frame. Home shows four large journey tiles and a row of small route and
 * utility buttons. Pages get a Back button and the shared page area. The money journeys run one
 * stage per screen, and each stage stores the action that the confirm key runs in primary.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.core.Models;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Simple mode: one card, no scrolling, big buttons, one step at a time and
 * one main button per step. The balance stays visible in the top corner.
 */
final class SimpleExperience extends Experience {
    /**
     * Outer card and inner content area, recomputed by layout(); every button position and drawn
     * element is measured from body.
     */
    private Box frame;
    private Box body;

    /**
     * The answer field, set only in the ASK stage; init() clears it so other stages never read a
     * field from an earlier build.
     */
    private EditBox input;
    /**
     * Action that the confirm key runs; each stage that has a main button sets it, and it stays
     * null where there is none.
     */
    private Runnable primary;

    SimpleExperience(BankScreen host) {
        super(host);
    }

    @Override
    Box frame() {
        return frame;
    }

    @Override
    protected void layout() {
        // The card is at most 560x316 and keeps 6 px clear on each side of smaller screens, e.g. a
        // 400x240 screen gives a 388x228 frame at (6,6).
        int w = Math.min(560, screenWidth - 12);
        int h = Math.min(316, screenHeight - 12);
        frame = new Box((screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
        // Body is inset 14 px at the sides, 40 px at the top for greeting and balance, and 12 px
        // at the bottom; the 388x228 frame above gives a 360x176 body.
        body = new Box(frame.x() + 14, frame.y() + 40, w - 28, h - 52);
    }

    @Override
    protected void init() {
        // Reset before rebuilding so a stage without a main button cannot keep the previous
        // stage's confirm action or field.
        input = null;
        primary = null;
        // One balance chip; clicking it cycles through the accounts.
        Models.Account a = account();
        // The static text only sizes the chip and serves as its label; the painter redraws it
        // every frame with rollingBalance(), so the shown amount can change without a rebuild.
        String bal = accountName() + "   " + (a == null ? "" : Money.balance(a.balanceCents(), a.balanceDisplay()));
        // Width is the text plus 40 px of padding, capped at 230, and the chip is right-aligned 14
        // px inside the frame.
        int pw = Math.min(230, font.width(bal) + 40);
        var pillBtn = place(Kit.button(frame.right() - 14 - pw, frame.y() + 10, pw, 22, bal,
                () -> cycleAccount(1), (g, button, hover, press) -> {
                    Kit.pill(g, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                            BankSkin.mix(0xFF231D12, 0xFF33291A, hover), BankSkin.mix(BankPalette.GOLD_DIM, BankPalette.GOLD_BRIGHT, hover));
                    String live = accountName() + "   " + rollingBalance();
                    g.text(font, BankSkin.clip(font, live, button.getWidth() - 30), button.getX() + 10, button.getY() + 7,
                            BankPalette.GOLD_BRIGHT, false);
                    // The '>' hint appears only when clicking can actually move to another
                    // account.
                    if (accounts().size() > 1) {
                        g.text(font, ">", button.getRight() - 14, button.getY() + 7,
                                BankSkin.mix(BankPalette.MUTED, BankPalette.INK, hover), false);
                    }
                }), 0);
        pillBtn.setTooltip(Tooltip.create(
                Component.literal(accounts().size() > 1
                        ? "Click to use another account" : accountName())));
        host.styleTarget("account", pillBtn);

        // Home gets the tile menu; every other route gets a Back button in the body's top-left,
        // then either the More list, a page, or the money journey.
        if (route == Route.HOME) {
            home();
        } else {
            host.styleTarget("back", place(Kit.button(body.x(), body.y(), 70, 20, "< Back",
                    () -> back(), big(0xFF3A3326, 1.0f)), 0));
            if (route.page() || route == Route.MORE) {
                if (route == Route.MORE) {
                    more();
                } else {
                    // Pages are shown below the 'Back' row.
                    showPage(new Box(body.x(), body.y() + 28, body.width(), body.height() - 28));
                }
            } else {
                money();
            }
        }
    }

    /** Goes one step back within the journey, otherwise back to the menu. */
    private void back() {
        // Review steps back to editing the answer, and the second pay question goes back to the
        // first; anything else leaves the route. Pages other than Activity return to More, while
        // Activity and the money journeys return to home.
        if (route.money() && stage() == Stage.REVIEW) {
            edit();
        } else if (route == Route.PAY && ask == 1 && stage() == Stage.ASK) {
            ask = 0;
            rebuild();
        } else {
            go(route.page() && route != Route.ACTIVITY ? Route.MORE : Route.HOME);
        }
    }

    // --- Home: four choices that cannot be missed ------------------------
    private void home() {
        // Four big buttons on one screen, no scrolling.
        int gap = 8;
        int tile = 22;
        // Two columns and two rows share the body above the 22 px bottom row, e.g. a 360x176 body
        // gives 176x69 tiles with 8 px gaps.
        int w = (body.width() - gap) / 2;
        int h = (body.height() - tile - gap * 2) / 2;
        // These parallel arrays are read by the same index, so each entry must stay in the same
        // order as the others.
        Route[] go = {Route.PAY, Route.DEPOSIT, Route.WITHDRAW, Route.ACTIVITY};
        String[] words = {"Send money", "Put money in", "Take money out", "See my history"};
        Item[] icons = {Items.GOLD_INGOT,
                Items.CHEST, Items.EMERALD,
                Items.BOOK};
        String[] ids = {"pay", "deposit", "withdrawal", "route-activity"};
        // One accent colour per choice.
        int[] accent = {Kit.GREEN_BRIGHT, BankPalette.GOLD_BRIGHT, 0xFF6FC2E0, BankPalette.MUTED};
        for (int i = 0; i < 4; i++) {
            Route target = go[i];
            Item icon = icons[i];
            int acc = accent[i];
            // Index i fills the grid left to right, then top to bottom: column i % 2, row i / 2.
            var b = place(Kit.button(body.x() + (i % 2) * (w + gap), body.y() + (i / 2) * (h + gap),
                    w, h, words[i], () -> go(target), (g, button, hover, press) -> {
                        // Hovering lifts the whole tile by up to two pixels.
                        int top = button.getY() - Math.round(hover * 2f);
                        g.fillGradient(button.getX(), top, button.getRight(), top + button.getHeight(),
                                BankSkin.mix(0xFF1C1810, 0xFF2A2416, hover), 0xFF110E0A);
                        g.outline(button.getX(), top, button.getWidth(), button.getHeight(),
                                BankSkin.mix(BankPalette.EDGE, acc, hover));
                        g.outline(button.getX() + 1, top + 1, button.getWidth() - 2, button.getHeight() - 2,
                                BankSkin.fade(acc, 0.2 + 0.4 * hover));
                        // The icon grows with the button.
                        float is = Math.max(1.5f, Math.min(3.0f, (button.getHeight() - 30) / 16.0f));
                        int ipx = Math.round(16 * is);
                        Glyphs.item(g, icon, button.getX() + 14, top + (button.getHeight() - ipx) / 2, is);
                        // Shrink the label to fit the width rather than clip.
                        String label = Kit.label(button);
                        // The label has the width left after the icon and 32 px of padding, and is
                        // never drawn larger than 2x.
                        float s = Motion.fit(font, label, button.getWidth() - ipx - 32, 2.0f);
                        Motion.big(g, font, label, button.getX() + 22 + ipx, top + button.getHeight() / 2 - 8, s,
                                BankSkin.mix(BankPalette.INK, 0xFFFFFFFF, hover));
                    }), 1 + i, 0, 14);
            host.styleTarget(ids[i], b);
        }
        // One row of smaller buttons for the rest; Requests shows how many
        // are waiting.
        Route[] rest = {Route.REQUESTS, Route.RESERVED, Route.DEBTS, Route.BONDS, Route.DEVICES};
        // Nine labels: five routes, then four utilities. The Show/Hide word is read when the menu
        // is built, so it changes when the screen is rebuilt.
        String[] restWords = {"Requests", "Reserved", "Debts", "Bonds", "Devices", "Settings", "Style", Money.hidden() ? "Show" : "Hide", "Close"};
        Runnable[] utility = {host::styleSettings, host::styleStyles, host::styleToggleBalances, host::onClose};
        String[] utilityIds = {"settings", "styles", "balances", "close"};
        // Nine buttons with eight 3 px gaps; a 360 px body gives sw = 37, so buttons start every
        // 40 px.
        int sw = (body.width() - 24) / 9;
        for (int i = 0; i < 9; i++) {
            int bx = body.x() + i * (sw + 3), by = body.bottom() - tile;
            // The last button stretches to the row's right edge.
            if (i < rest.length) {
                Route target = rest[i];
                // The waiting count is added only when it is above zero, so the label stays plain
                // at zero.
                String label = target == Route.REQUESTS && waitingRequests() > 0
                        ? "Requests " + waitingRequests() : restWords[i];
                var b = place(Kit.button(bx, by, sw, tile, label, () -> go(target), Kit.GHOST), 5 + i);
                host.styleTarget("route-" + target.name().toLowerCase(Locale.ROOT), b);
            } else {
                // The last button takes body.right() - bx instead of sw, absorbing the division
                // remainder; at width 360 it gets 40 px, not 37.
                var b = place(Kit.button(bx, by, i == 8 ? body.right() - bx : sw, tile,
                        restWords[i], utility[i - rest.length], Kit.GHOST), 5 + i);
                host.styleTarget(utilityIds[i - rest.length], b);
            }
        }
    }

    // --- Everything else lives behind 'More' -----------------------------
    private void more() {
        Route[] list = {Route.REQUESTS, Route.RESERVED, Route.DEBTS, Route.BONDS, Route.DEVICES};
        // Two columns with rows 40 px apart, starting 30 px down to clear the Back button, so the
        // five routes take three rows with the last alone on the left.
        int w = (body.width() - 8) / 2, h = 34;
        for (int i = 0; i < list.length; i++) {
            Route r = list[i];
            var opt = place(Kit.button(body.x() + (i % 2) * (w + 8), body.y() + 30 + (i / 2) * 40, w, h,
                    r.label, () -> go(r), big(0xFF3A3326, 1.5f)), 1 + i);
            host.styleTarget("route-" + r.name().toLowerCase(Locale.ROOT), opt);
        }
    }

    // --- The money journey, one screen per step --------------------------
    private void money() {
        Stage stage = stage();
        // Two half-width buttons with a 10 px gap fit side by side; nav places the 32 px main row
        // 2 px above the body bottom.
        int half = (body.width() - 10) / 2;
        int nav = body.bottom() - 34;
        switch (stage) {
            case ASK -> {
                // One question at a time. Paying asks two: who, then how much.
                boolean whoStep = route == Route.PAY && ask == 0;
                int ansY = fieldY();
                int chip = shortLayout() ? 22 : 26;
                // The who step asks for a recipient name, and every other ASK screen asks for an
                // amount; both fields fill the body width minus 16 px on each side.
                input = whoStep ? recipientBox(body.x() + 16, ansY + 10, body.width() - 32, 2)
                        : amountBox(body.x() + 16, ansY + 10, body.width() - 32, 2);
                host.styleFocus(input);
                if (whoStep) {
                    // Quick choice: people you paid before, one tap away.
                    List<String> recent = recents();
                    int cw = Math.min(150, (body.width() - 12) / 3);
                    // At most three recent names become chips, each no wider than 150 px.
                    for (int i = 0; i < Math.min(3, recent.size()); i++) {
                        String name = recent.get(i);
                        place(Kit.button(body.x() + i * (cw + 6), ansY + (shortLayout() ? 32 : 40), cw,
                                chip, name, () -> {
                                    // A chip fills the recipient and jumps straight to the amount
                                    // question, skipping the need to press NEXT.
                                    setRecipient(name);
                                    ask = 1;
                                    rebuild();
                                }, Kit.person(name)), 3 + i);
                    }
                } else {
                    // The amount step: one tap adds to the total.
                    long[] adds = {10_000, 100_000, 1_000_000};
                    String[] labels = {"100", "1,000", "10,000"};
                    int cw = (body.width() - 12) / 3;
                    for (int i = 0; i < 3; i++) {
                        long add = adds[i];
                        place(Kit.button(body.x() + i * (cw + 6), ansY + (shortLayout() ? 32 : 40),
                                cw, chip, "+ " + labels[i], () -> {
                                    addAmount(add);
                                    // The field is rewritten from the view's amount so it shows
                                    // the running total after each tap.
                                    if (input != null) input.setValue(view().amount());
                                }, big(0xFF3A3326, 1.5f)), 3 + i);
                    }
                }
                // On the who step the confirm action moves on only when a recipient is filled in;
                // a blank name leaves the screen as it is. The amount step hands off to next().
                primary = whoStep ? (() -> { if (!view().recipient().isBlank()) { ask = 1; rebuild(); } }) : this::next;
                host.styleTarget("primary", place(Kit.button(body.right() - half, nav, half, 32, "NEXT  >",
                        primary, big(Kit.GREEN, 2.0f)), 7));
            }
            case REVIEW -> {
                // One big sentence, then YES or go back. YES needs enough money.
                primary = this::confirm;
                var yes = place(Kit.button(body.x(), nav, half, 32, "YES", primary, big(Kit.GREEN, 2.0f)), 4);
                // YES is disabled when the view reports too little money; the confirm key still
                // runs primary, since keyPressed does not check this flag.
                yes.active = view().enough();
                host.styleTarget("primary", yes);
                host.styleTarget("edit", place(Kit.button(body.right() - half, nav, half, 32,
                        "NO, GO BACK", this::edit, big(Kit.RED, 2.0f)), 5));
            }
            case WATCHING -> {
                // When possible, one button has Mint type the deposit in chat.
                if (view().canSend()) {
                    primary = this::sendInChat;
                    host.styleTarget("run", place(Kit.button(body.x() + 30, body.y() + 110, body.width() - 60,
                            40, "TYPE IT IN CHAT FOR ME", primary, big(Kit.GREEN, 2.0f)), 3));
                }
                host.styleTarget("cancel", place(Kit.button(body.right() - 120, nav + 8, 120, 24,
                        "Cancel deposit", this::cancelDeposit, big(0xFF3A3326, 1.0f)), 4));
            }
            case DONE -> {
                // The journey state is reset with againPage() before going home.
                primary = () -> { move().againPage(); go(Route.HOME); };
                host.styleTarget("primary", place(Kit.button(body.right() - half, nav, half, 32,
                        "BACK TO START", primary, big(Kit.GREEN, 2.0f)), 5));
                host.styleTarget("again", place(Kit.button(body.x(), nav, half, 32, "Do it again", this::again,
                        big(0xFF3A3326, 1.5f)), 6));
            }
            case BLOCKED, ELSEWHERE -> {
                // These stages set no primary, so the confirm key does nothing here; only the
                // button leads away.
                Runnable fix = stage == Stage.ELSEWHERE ? () -> go(Route.DEPOSIT) : () -> go(Route.HOME);
                host.styleTarget("primary", place(Kit.button(body.right() - half, nav, half, 32,
                        stage == Stage.ELSEWHERE ? "GO TO MY DEPOSIT" : "BACK TO START", fix,
                        big(Kit.GREEN, 1.5f)), 3));
            }
            default -> {
                // CHECKING and the rest: no buttons.
            }
        }
    }

    // --- The house button skin ------------------------------------------
    /** One big button paint: a gradient fill from `color` with a shadow below.
     *  Hover lightens the fill and a press sinks it by up to two pixels; the
     *  label shrinks to fit the width. */
    private static PaintButton.Painter big(int color, float scale) {
        return (g, button, hover, press) -> {
            // A disabled button gets a fixed dark fill. An enabled one blends from its colour
            // toward an 18% lighter tint as hover goes from 0 to 1.
            int fill = button.active ? BankSkin.mix(color, BankSkin.mix(color, 0xFFFFFFFF, 0.18f), hover) : 0xFF26221A;
            // Press 0..1 maps to a 0-2 px downward shift of the face, so a full press covers the 2
            // px shadow drawn just below.
            int sink = Math.round(press * 2);
            // Colour 0 has zero alpha, so a disabled button shows no shadow.
            g.fill(button.getX(), button.getY() + 2, button.getRight(), button.getBottom() + 2, button.active ? BankSkin.mix(fill, 0xFF000000, 0.55f) : 0);
            g.fillGradient(button.getX(), button.getY() + sink, button.getRight(), button.getBottom() + sink, fill, BankSkin.mix(fill, 0xFF000000, 0.25f));
            g.outline(button.getX(), button.getY() + sink, button.getWidth(), button.getHeight(), button.active ? BankSkin.mix(fill, 0xFFFFFFFF, 0.4f) : BankPalette.EDGE);
            // Fit the label to the button instead of clipping mid-letter.
            float s = Math.min(scale, Motion.fit(Minecraft.getInstance().font,
                    Kit.label(button), button.getWidth() - 12, scale));
            Font f = Minecraft.getInstance().font;
            // The label is centred on the face's 8*s px text height and moves with the sink, so it
            // stays on the face while pressed.
            Motion.bigCentered(g, f, Kit.label(button), button.getX() + button.getWidth() / 2,
                    button.getY() + sink + Math.round((button.getHeight() - 8.0f * s) / 2f) + 1, s,
                    button.active ? 0xFFFFFFFF : BankPalette.FAINT);
        };
    }

    // --- Layout helpers ---------------------------------------------------
    /** Tight windows get the short layout: smaller chips, lines merged up. */
    private boolean shortLayout() { return body.height() < 220; }
    /** Where the answer field starts: below the question, above the chips. */
    private int fieldY() { return body.y() + (shortLayout() ? 62 : 84); }

    /**
     * Every journey shows three steps, and step() never returns more than 3.
     */
    private int steps() {
        return 3;
    }

    private int step() {
        Stage stage = stage();
        if (route == Route.PAY) {
            // Paying counts the who question as 1 and the amount question as 2; review and later
            // stages are 3.
            return stage == Stage.ASK ? ask + 1 : 3;
        }
        if (route == Route.DEPOSIT) {
            // Deposit and withdraw count the question as 1, review or checking as 2, and any later
            // stage as 3.
            return stage == Stage.ASK ? 1 : (stage == Stage.REVIEW || stage == Stage.CHECKING ? 2 : 3);
        }
        return stage == Stage.ASK ? 1 : (stage == Stage.REVIEW || stage == Stage.CHECKING ? 2 : 3);
    }

    // --- Rendering --------------------------------------------------------
    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Drop shadow, the card, a double border and the seal.
        g.fill(frame.x() + 4, frame.y() + 4, frame.right() + 4, frame.bottom() + 4, 0x66000000);
        // The near-opaque card covers the shadow except for a 4 px edge to the right and below.
        g.fill(frame.x(), frame.y(), frame.right(), frame.bottom(), 0xFA0E0C09);
        g.outline(frame.x(), frame.y(), frame.width(), frame.height(), BankPalette.GOLD);
        g.outline(frame.x() + 2, frame.y() + 2, frame.width() - 4, frame.height() - 4, BankPalette.GOLD_DIM);
        // The seal takes 24 px at x+12, so the greeting starts at x+42, just past it.
        Seal.draw(g, frame.x() + 12, frame.y() + 9, 24);
        // Leave room for the balance pill on the right so the greeting does
        // not run under it.
        int nameBudget = frame.width() - 56
                - Math.min(230, font.width(accountName() + "   " + rollingBalance()) + 40) - 20;
        String greet = "Hello " + playerName();
        // Greeting scale is the budget over the text width, clamped to 1.0-1.5; a 254 px budget
        // and a 100 px greeting give 2.54, so 1.5.
        Motion.big(g, font, greet, frame.x() + 42, frame.y() + 13,
                Math.max(1.0f, Math.min(1.5f,
                        (float) nameBudget / Math.max(1, font.width(greet)))), BankPalette.INK);
        String notice = status();
        if (route == Route.HOME) {
            if (!notice.isEmpty()) {
                // On home the notice sits just above the 22 px bottom row, and home returns before
                // any step indicator is drawn.
                text(g, notice, body.x(), body.bottom() - 36, body.width(), BankPalette.WARNING, 0);
            }
            return;
        }
        if (route.page() || route == Route.MORE) {
            // The title starts at x+80, past the 70 px Back button.
            Motion.big(g, font, route == Route.MORE ? "More things" : route.label,
                    body.x() + 80, body.y() + 3, 1.5f, BankPalette.GOLD_BRIGHT);
            drawPage(g, mouseX, mouseY);
            return;
        }
        drawSteps(g);
        Stage stage = stage();
        MoveTab.View v = view();
        int cx = body.cx();
        switch (stage) {
            case ASK -> {
                boolean whoStep = route == Route.PAY && ask == 0;
                String q = whoStep ? "Who gets the money?"
                        : route == Route.PAY ? "How much for " + v.recipient() + "?"
                        : route == Route.DEPOSIT ? "How much are you putting in?"
                        : "How much do you want to take out?";
                // reveal(0) drives both the 8 px slide and the fade-in, so the question ends at
                // its resting place fully opaque.
                float r = reveal(0);
                // The question is big and slides up into place as it appears.
                Motion.bigCentered(g, font, q, cx, body.y() + (shortLayout() ? 26 : 34) + Math.round((1f - r) * 8), Motion.fit(font, q, body.width() - 20, shortLayout() ? 2.0f : 2.5f), BankSkin.fade(BankPalette.GOLD_BRIGHT, r));
                String helper = whoStep ? "Type their Minecraft name, then press NEXT"
                        : route == Route.DEPOSIT ? "The money comes from your Stoneworks balance"
                        : route == Route.WITHDRAW ? "A bank worker pays you on Stoneworks"
                        : "Type a number, then press NEXT";
                // When warning() is set, the view's message replaces the helper text in warning
                // colour.
                centered(g, warning() ? v.message() : helper, cx, body.y() + (shortLayout() ? 48 : 64),
                        body.width(), warning() ? BankPalette.WARNING : BankPalette.MUTED, 1);
                // A frame around where they will type.
                Kit.pill(g, body.x() + 8, fieldY() + 2, body.width() - 16, 26, 0xFF0B0907,
                        input != null && input.isFocused() ? BankPalette.GOLD_BRIGHT : BankPalette.GOLD_DIM);
                if (whoStep && !recents().isEmpty() && !shortLayout()) {
                    text(g, "People you paid before", body.x(), fieldY() + 30, 200, BankPalette.FAINT, 2);
                }
            }
            case REVIEW -> {
                String sentence = route == Route.PAY
                        ? (v.invitation() ? "Hold " + v.reviewedAmount() + " for " + v.payee() + "?"
                        : "Send " + v.reviewedAmount() + " to " + v.payee() + "?")
                        : route == Route.DEPOSIT ? "Put " + v.reviewedAmount() + " into your bank?"
                        : "Take out " + v.reviewedAmount() + "?";
                // The big sentence pops in when the page appears.
                float pop = Motion.pop(Motion.progress(sceneStart, 0, 360));
                // Scaling happens around the translated centre, and the matrix is pushed and
                // popped so the scale does not reach later drawing.
                g.pose().pushMatrix();
                g.pose().translate(cx, body.y() + 52);
                float bs = Motion.fit(font, sentence, body.width() - 20, 3.0f);
                // The pop factor is clamped to 0.01 so the scale never reaches zero at the start
                // of the animation.
                bs *= Math.max(0.01f, pop);
                g.pose().scale(bs, bs);
                // Drawing at minus half the text width centres the sentence on cx at any scale.
                g.text(font, sentence, -font.width(sentence) / 2, 0, BankPalette.INK, false);
                g.pose().popMatrix();
                // Where it comes from, anything that would stop the money
                // moving, or what happens next.
                String line2 = route == Route.PAY
                        ? (v.invitation() ? "They have no bank account yet, they get a code on Discord"
                        : !v.enough() ? "You do not have enough money in this account"
                        : "From " + v.postingAccount())
                        : route == Route.DEPOSIT ? "Next you press one button and Mint does the rest"
                        : "A bank worker pays you on Stoneworks";
                // Only a pay review without enough money turns this line into a warning.
                centered(g, line2, cx, body.y() + 92, body.width(), route == Route.PAY && !v.enough() ? BankPalette.WARNING : BankPalette.MUTED, 1);
                if (warning()) centered(g, v.message(), cx, body.y() + 108, body.width(), BankPalette.WARNING, 2);
            }
            case WATCHING -> {
                Motion.bigCentered(g, font, v.canSend() ? "Press the big button" : "Waiting for Stoneworks", cx, body.y() + 40, 2.0f, BankPalette.GOLD_BRIGHT);
                if (v.canSend()) {
                    centered(g, "Mint types the deposit in chat for you",
                            cx, body.y() + 66, body.width(), BankPalette.MUTED, 1);
                } else {
                    // Nothing for them to do: rings ripple out from the
                    // seal while they wait.
                    Motion.ripple(g, cx, body.y() + 110, 50, BankPalette.GOLD);
                    // The 32 px seal is placed with its centre on the ripple centre at body.y() +
                    // 110.
                    Seal.draw(g, cx - 16, body.y() + 94, 32);
                    centered(g, "Your money shows up here by itself", cx, body.y() + 150, body.width(), BankPalette.MUTED, 1);
                }
                if (warning()) centered(g, v.message(), cx, body.y() + 160, body.width(), BankPalette.WARNING, 2);
            }
            case CHECKING -> {
                // CHECKING has no buttons, only this spinner and a short text.
                Kit.spinner(g, cx, body.cy() - 10, 20, BankPalette.GOLD_BRIGHT);
                Motion.bigCentered(g, font, "One moment", cx, body.cy() + 20, 2.0f, BankPalette.INK);
            }
            case BLOCKED -> wrapCentered(g, BankTab.blocked(account()), cx, body.y() + 60, body.width() - 20, 3,
                    BankPalette.WARNING, 0);
            case ELSEWHERE -> wrapCentered(g, "You already started putting money in, finish that first", cx, body.y() + 60,
                    body.width() - 20, 2, BankPalette.INK, 0);
            case DONE -> {
                // Draw-on check, white on green.
                Motion.check(g, cx, body.y() + 62, 30, Motion.progress(stageStart, 0, 700), Kit.GREEN, 0xFFFFFFFF);
                float mp = Motion.pop(Motion.progress(stageStart, 300, 380));
                g.pose().pushMatrix();
                g.pose().translate(cx, body.y() + 102);
                // 'Done!' grows up to 2.5x as the pop finishes, with the same 0.01 floor against a
                // zero scale.
                g.pose().scale(Math.max(0.01f, mp * 2.5f), Math.max(0.01f, mp * 2.5f));
                g.text(font, "Done!", -font.width("Done!") / 2, 0, BankPalette.INK, false);
                g.pose().popMatrix();
                // The view's result message appears below, wrapped to two lines.
                wrapCentered(g, v.message(), cx, body.y() + 130, body.width() - 20, 2, BankPalette.MUTED, 2);
            }
        }
    }

    /** "Step n of total" with one dot per step, lit up to the current one. */
    private void drawSteps(GuiGraphicsExtractor g) {
        // now comes from step() and is never more than total, so at least the first dot is always
        // lit.
        int now = step(), total = steps();
        String word = "Step " + now + " of " + total;
        int cx = body.cx();
        g.centeredText(font, word, cx, body.y() + 2, BankPalette.MUTED);
        int dot = 16;
        for (int i = 1; i <= total; i++) {
            // With total 3, integer division gives total/2 = 1, so x is cx-8, cx+8 and cx+24;
            // after the -8 shift the dots sit at cx-16, cx and cx+16, centred on cx.
            int x = cx + (i - total / 2 - 1) * dot + dot / 2;
            boolean done = i <= now;
            // The current step's dot breathes, so the eye finds it without
            // having to count.
            Motion.disc(g, x - 8, body.y() + 17, done && i == now ? 4 + Math.round(Motion.wave(1200, 0)) : 3,
                    done ? BankPalette.GOLD_BRIGHT : BankPalette.EDGE);
        }
    }

    @Override
    protected int[] celebrateAt() {
        // Matches where the DONE check mark is drawn, so the celebration starts from the check.
        return new int[]{body.cx(), body.y() + 62};
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        // Confirming runs the main button, exactly like clicking it.
        if (event.isConfirmation()) {
            // Returning true consumes the key; with no primary the method returns false, leaving
            // the key to other handlers.
            if (primary != null) { primary.run(); return true; }
        }
        return false;
    }
}
