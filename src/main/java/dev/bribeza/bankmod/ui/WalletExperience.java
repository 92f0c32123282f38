/*
 * Builds and paints the wallet screen, choosing what to show from the current route and, on money
 * routes, the move's stage. layout() sizes the frame, inner area, body and optional nav bar first;
 * init() then places buttons into those boxes, and draw() paints the matching visuals each frame
 * from the same boxes and state. Money routes run a small stepper: Pay first asks for a recipient
 * (ask 0) and then shows the keypad (ask 1), while Deposit and Withdrawal open the keypad at once.
 * The primary field holds the action that both the main button and the confirm key run.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.core.Models;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The wallet: a home card with the balance, a bottom navigation bar, and a
 * keypad that enters amounts for pay, deposit and withdrawal.
 */
final class WalletExperience extends Experience {

    /**
     * Outer panel, centred on screen; draw() paints the shadow, border and background from it.
     */
    private Box frame;
    /**
     * Frame inset by 10 on each side, 14 at the top and 8 at the bottom; titles and the Back
     * button sit in its top strip.
     */
    private Box inner;
    /**
     * Content area below the 22 pixel title strip; it ends 4 pixels above the nav bar, or at the
     * bottom of the inner area when there is no bar.
     */
    private Box body;
    /**
     * Null on money routes, which have no bottom bar; init() and layout() both test for this.
     */
    private Box nav;
    /**
     * Only set on the Pay recipient step; drawMoney moves it sideways with the shake and colours
     * the pill border from its focus.
     */
    private EditBox who;
    /** When the recipient field started shaking, 0 if it never did. */
    private long shakeStart;
    /**
     * Shared by the main button and the confirm key in keyPressed, so the two always do the same
     * thing; null when the current view has no primary action.
     */
    private Runnable primary;

    /**
     * The host is passed up to Experience and is used later for style targets, focus and the
     * settings actions.
     */
    WalletExperience(BankScreen host) {
        super(host);
    }

    @Override
    Box frame() {
        return frame;
    }

    @Override
    protected void layout() {
        // Caps the panel at 268 by 316 but keeps at least 8 pixels of margin at the sides and 5 at
        // the top and bottom; on a 400 by 300 screen this gives 268 by 290, placed at x 66, y 5.
        int w = Math.min(268, screenWidth - 16);
        int h = Math.min(316, screenHeight - 10);
        frame = new Box((screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
        inner = new Box(frame.x() + 10, frame.y() + 14, w - 20, h - 22);
        // Money routes get the whole body and no nav bar, so a move can't be left halfway through
        // by tapping a tab.
        boolean bar = !route.money();
        nav = bar ? new Box(inner.x(), inner.bottom() - 26, inner.width(), 26) : null;
        int top = inner.y() + 22;
        body = new Box(inner.x(), top, inner.width(), (bar ? nav.y() - 4 : inner.bottom()) - top);
    }

    @Override
    protected void init() {
        // Cleared before every rebuild so a recipient field or Enter action from the previous
        // route or stage can't outlive it; the builders below set them again where needed.
        who = null;
        primary = null;
        // Home gets account switching and the action buttons; every other route gets a Back link
        // in the top left.
        if (route == Route.HOME) {
            home();
        } else {
            back();
        }
        // Depends on layout() having already run for this route, because nav is null on money
        // routes.
        if (nav != null) {
            navigation();
        }
        // Only one of More, a page or the money flow fills the body; Home's content was already
        // placed by home().
        if (route == Route.MORE) {
            more();
        } else if (route.page()) {
            showPage(body);
        } else if (route.money()) {
            money();
        }
    }

    // --- navigation --------------------------------------------------------

    private void back() {
        // Back from a page reached through More (anything but Activity and Requests) returns to
        // More; from every other route it goes Home, which matches how navigation() highlights
        // More.
        place(Kit.button(inner.x(), inner.y() + 2, 46, 16, "< Back",
                () -> go(route.page() && route != Route.ACTIVITY && route != Route.REQUESTS
                        ? Route.MORE : Route.HOME), Kit.LINK), 0, -8, 0);
    }

    private void home() {
        // Account switching lives beside the balance.
        if (accounts().size() > 1) {
            int y = body.y() + 4;
            host.styleTarget("account", place(Kit.button(body.right() - 40, y, 16, 14, "<",
                    () -> cycleAccount(-1), Kit.GHOST), 1));
            place(Kit.button(body.right() - 22, y, 16, 14, ">",
                    () -> cycleAccount(1), Kit.GHOST), 1);
        }
        // The balance card is 62 pixels high, so the three action buttons start 4 pixels below
        // this line plus their own 8 pixel offset.
        int cardBottom = body.y() + 66;
        int w = body.width() / 3;
        Route[] actions = {Route.PAY, Route.DEPOSIT, Route.WITHDRAW};
        Item[] icons = {Items.GOLD_INGOT, Items.CHEST, Items.EMERALD};
        String[] ids = {"pay", "deposit", "withdrawal"};
        // The three arrays are read by the same index, so route, icon and style id must stay in
        // the same order.
        for (int i = 0; i < 3; i++) {
            Route target = actions[i];
            Item icon = icons[i];
            PaintButton b = place(Kit.button(body.x() + i * w, cardBottom + 8, w, 46, target.label,
                    () -> go(target), (g, btn, hover, press) -> {
                        int cx = btn.getX() + btn.getWidth() / 2;
                        int cy = btn.getY() + 16;
                        // The ring grows by up to 2 pixels on hover and shrinks by up to 2 when
                        // pressed, so it gives under the cursor.
                        int r = 15 + Math.round(hover * 1.5F) - Math.round(press * 2F);
                        Motion.disc(g, cx, cy, r + 1, BankSkin.mix(BankPalette.GOLD_DIM, BankPalette.GOLD_BRIGHT, hover));
                        Motion.disc(g, cx, cy, r, BankSkin.mix(0xFF231E12, 0xFF3A311B, hover));
                        Glyphs.item(g, icon, cx - 8, cy - 8 - Math.round(hover), 1F);
                        g.centeredText(font, btn.getMessage().getString(), cx, btn.getY() + 36,
                                BankSkin.mix(BankPalette.INK, BankPalette.GOLD_BRIGHT, hover));
                    }), 2 + i, 0, 14);
            host.styleTarget(ids[i], b);
        }

        int y = cardBottom + 58;
        // The pending-deposit banner pushes the See all link down by 20 pixels; drawHome adds the
        // same 20 to its Recent list to stay in line.
        if (MoveTab.watching()) {
            place(Kit.button(body.x(), y, body.width(), 16, "Deposit waiting, tap to finish",
                    () -> go(Route.DEPOSIT), (g, b, hover, press) -> {
                // The fill pulses on its own and hover can only brighten it, because the larger of
                // the two values wins.
                float pulse = Motion.wave(1400, 0);
                Kit.pill(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                        BankSkin.mix(0xFF3A2A12, 0xFF54401A, Math.max(pulse * 0.6F, hover)), BankPalette.WARNING);
                Kit.centerLabel(g, b, BankPalette.INK, 1F);
            }), 5);
            y += 20;
        }
        place(Kit.button(body.right() - 44, y, 44, 12, "See all", () -> go(Route.ACTIVITY), Kit.LINK), 6);
    }

    /** Bottom bar with Home, Activity, Requests and More; the other pages sit under More. */
    private void navigation() {
        Route[] items = {Route.HOME, Route.ACTIVITY, Route.REQUESTS, Route.MORE};
        Item[] icons = {Items.GOLD_NUGGET, Items.BOOK, Items.PAPER, Items.COMPASS};
        // The bar is split evenly, with any remainder pixels left at the right end.
        int w = nav.width() / items.length;
        for (int i = 0; i < items.length; i++) {
            Route target = items[i];
            Item icon = icons[i];
            // More stays lit for the pages reached through it; Activity and Requests have their
            // own tabs and light those instead.
            boolean on = route == target || (target == Route.MORE && route.page()
                    && route != Route.ACTIVITY && route != Route.REQUESTS);
            PaintButton b = Kit.button(nav.x() + i * w, nav.y() + 1, w, 25, target.label,
                    () -> go(target), (g, btn, hover, press) -> {
                        int cx = btn.getX() + btn.getWidth() / 2;
                        if (on) {
                            g.fill(cx - 8, btn.getY(), cx + 8, btn.getY() + 2, BankPalette.GOLD_BRIGHT);
                        }
                        Glyphs.item(g, icon, cx - 6, btn.getY() + 3, 0.75F);
                        int color = on ? BankPalette.GOLD_BRIGHT : BankSkin.mix(BankPalette.MUTED, BankPalette.INK, hover);
                        g.centeredText(font, btn.getMessage().getString(), cx, btn.getY() + 16, color);
                        // The red badge on Requests shows the waiting count, capped at 9 so it
                        // always fits in a single digit.
                        if (target == Route.REQUESTS && waitingRequests() > 0) {
                            Motion.disc(g, cx + 7, btn.getY() + 4, 4, 0xFFD3483A);
                            g.centeredText(font, Integer.toString(Math.min(9, waitingRequests())),
                                    cx + 7, btn.getY() + 1, 0xFFFFFFFF);
                        }
                    });
            host.styleTarget("route-" + target.name().toLowerCase(Locale.ROOT), b);
            // Added to the host as well as targeted, unlike buttons placed through place(), so the
            // nav buttons are registered by this call alone.
            host.styleAdd(b);
        }
    }

    private void more() {
        Route[] pages = {Route.REQUESTS, Route.RESERVED, Route.DEBTS, Route.BONDS, Route.DEVICES};
        Item[] icons = {Items.PAPER, Items.BUNDLE, Items.WRITABLE_BOOK, Items.MAP, Items.COMPASS};
        // Five pages plus three extra tiles fill the 2 by 4 grid exactly; tile index i goes to
        // column i % 2 and row i / 2.
        int cols = 2;
        int rows = 4;
        int gap = 5;
        int w = (body.width() - gap) / cols;
        // Rows share the body height after 4 pixels of top padding and three 5 pixel gaps, capped
        // at 54 pixels per tile.
        int h = Math.min(54, (body.height() - 4 - gap * (rows - 1)) / rows);
        int i = 0;
        for (; i < pages.length; i++) {
            Route target = pages[i];
            PaintButton b = place(Kit.button(body.x() + i % cols * (w + gap), body.y() + 2 + i / cols * (h + gap), w, h,
                    target.label, () -> go(target), Kit.tile(icons[i], BankPalette.GOLD)), i);
            host.styleTarget("route-" + target.name().toLowerCase(Locale.ROOT), b);
        }
        String[] labels = {"Settings", "UI style", Money.hidden() ? "Show balances" : "Hide balances"};
        Item[] extra = {Items.CLOCK, Items.NAME_TAG, Items.ENDER_CHEST};
        Runnable[] actions = {host::styleSettings, host::styleStyles, host::styleToggleBalances};
        String[] ids = {"settings", "styles", "balances"};
        // i carries on from the page loop, so the extras take tiles 5 to 7; tile 5 lands at column
        // 1, row 2.
        for (int j = 0; j < 3; j++, i++) {
            PaintButton b = place(Kit.button(body.x() + i % cols * (w + gap), body.y() + 2 + i / cols * (h + gap), w, h,
                    labels[j], actions[j], Kit.tile(extra[j], BankPalette.MUTED)), i);
            host.styleTarget(ids[j], b);
        }
    }

    // --- one move at a time ------------------------------------------------

    private void money() {
        Stage stage = stage();
        int bottom = body.bottom() - 22;

        // The same test as keypadShowing(): every route except Pay goes straight to the keypad,
        // and Pay does so only once a recipient has been chosen.
        if (stage == Stage.ASK && (route != Route.PAY || ask != 0)) {
            keypadScreen(bottom);
            return;
        }

        switch (stage) {
            case ASK -> {
                // Pay asks for the person first. Every other route opens the
                // keypad immediately.
                who = recipientBox(body.x() + 10, body.y() + 38, body.width() - 20, 1);
                host.styleFocus(who);
                List<String> recent = recents();
                int cw = (body.width() - 4) / 2;
                // Up to four recent names become tiles in two columns; picking one sets the
                // recipient and moves on to the keypad in one step.
                for (int i = 0; i < Math.min(4, recent.size()); i++) {
                    String name = recent.get(i);
                    place(Kit.button(body.x() + i % 2 * (cw + 4), body.y() + 82 + i / 2 * 24, cw, 20, name,
                            () -> {
                                setRecipient(name);
                                ask = 1;
                                rebuild();
                            }, Kit.person(name)), 3 + i);
                }
                // With a blank recipient, Next doesn't move on; it records the time instead, and
                // drawMoney shakes the field for 400 ms from that time.
                primary = () -> {
                    if (view().recipient().isBlank()) {
                        shakeStart = Motion.now();
                    } else {
                        ask = 1;
                        rebuild();
                    }
                };
                host.styleTarget("primary", place(Kit.button(body.x(), bottom, body.width(), 22,
                        "Next", primary, Kit.GOLD), 8));
            }
            case REVIEW -> {
                // Confirming a move takes a hold, not a click.
                String verb = route == Route.PAY
                        ? (view().invitation() ? "Hold to reserve " : "Hold to pay ")
                        : route == Route.DEPOSIT ? "Hold to add " : "Hold to request ";
                PaintButton.Hold hold = place(Kit.hold(body.x(), bottom - 26, body.width(), 24,
                        verb + view().reviewedAmount(), this::confirm,
                        Kit.holdPainter(Kit.GREEN, 0xFFFFFFFF)), 6);
                // The hold is inactive when the account can't cover the amount, and drawReview
                // says so in its own line.
                hold.active = view().enough();
                host.styleTarget("primary", hold);
                host.styleTarget("edit",
                        place(Kit.button(body.x(), bottom + 2, body.width(), 18, "Change something",
                        this::edit, Kit.LINK), 7));
            }
            case WATCHING -> {
                // The chat button, and with it the Enter key, exists only while the command can
                // still be sent; otherwise only Cancel is offered.
                if (view().canSend()) {
                    primary = this::sendInChat;
                    host.styleTarget("run", place(Kit.button(body.x() + 10, body.y() + 128, body.width() - 20, 24,
                            "Send it in chat", primary, Kit.GOLD), 3));
                }
                host.styleTarget("cancel", place(Kit.button(body.x(), bottom + 2, body.width(), 18,
                        "Cancel deposit", this::cancelDeposit, Kit.LINK), 5));
            }
            case DONE -> {
                int half = (body.width() - 6) / 2;
                primary = () -> {
                    // againPage() runs on the move before going Home, so the next visit doesn't
                    // reopen this finished move.
                    move().againPage();
                    go(Route.HOME);
                };
                host.styleTarget("primary", place(Kit.button(body.x(), bottom, half, 22,
                        "Done", primary, Kit.GOLD), 6));
                host.styleTarget("again", place(Kit.button(body.x() + half + 6, bottom, half, 22,
                        route == Route.PAY ? "Pay again" : "Another",
                        this::again, Kit.GHOST), 7));
            }
            case BLOCKED, ELSEWHERE -> {
                // Account switching is offered only when the block is about this account and there
                // is another one to try.
                if (stage == Stage.BLOCKED && accounts().size() > 1) {
                    host.styleTarget("account", place(Kit.button(body.x(), bottom - 26, body.width(), 20,
                            "Use another account", () -> cycleAccount(1), Kit.GHOST), 2));
                }
                // ELSEWHERE means a deposit is already pending, so its way out leads to that
                // deposit rather than Home.
                Runnable out = stage == Stage.ELSEWHERE ? () -> go(Route.DEPOSIT) : () -> go(Route.HOME);
                place(Kit.button(body.x(), bottom, body.width(), 22,
                        stage == Stage.ELSEWHERE ? "Open my deposit" : "Back home", out, Kit.GOLD), 3);
            }
            // Stages without a case here, such as CHECKING, place no buttons; drawMoney paints
            // their state.
            default -> {
            }
        }
    }

    /** The keypad is the amount field: quick chips, digit keys, and an
     * account reminder above the primary button.
     */
    private void keypadScreen(int bottom) {
        // On Pay the change link sets ask back to 0, which returns to the recipient step.
        if (route == Route.PAY) {
            place(Kit.button(body.right() - 50, body.y() + 2, 50, 12, "change",
                    () -> { ask = 0; rebuild(); }, Kit.LINK), 0);
        }
        int chipsY = body.y() + 70;
        // Each step is 100 times the amount on its chip, so +1k adds 100,000 units.
        long[] steps = {10_000, 100_000, 1_000_000};
        String[] labels = {"+100", "+1k", "+10k"};
        // Four chips share the row with 3 pixel gaps; the fourth takes whatever width is left,
        // absorbing any rounding.
        int cw = (body.width() - 9) / 4;
        for (int i = 0; i < 3; i++) {
            long step = steps[i];
            place(Kit.button(body.x() + i * (cw + 3), chipsY, cw, 15, labels[i],
                    () -> addAmount(step), Kit.CHIP), 1 + i);
        }
        if (accounts().size() > 1) {
            host.styleTarget("account", place(Kit.button(body.x() + 20, body.y() + 54, body.width() - 40, 12,
                    "from " + accountName() + "  switch", () -> cycleAccount(1), Kit.LINK), 1));
        }
        // All fills in the whole balance when money leaves the account and there is some to send;
        // Deposit, or an empty balance, gets Clear instead.
        boolean max = route != Route.DEPOSIT && balanceCents() > 0;
        place(Kit.button(body.x() + 3 * (cw + 3), chipsY, body.width() - 3 * (cw + 3), 15,
                max ? "All" : "Clear", max ? () -> setAmount(plain(balanceCents())) : () -> setAmount(""), Kit.CHIP), 4);

        int keysTop = chipsY + 20;
        // Key height comes from four rows in the space left above the primary button, less a 3
        // pixel gap, kept between 14 and 24; a 120 pixel space gives 116 / 4 - 3 = 26, clamped to
        // 24.
        int keyH = Math.max(14, Math.min(24, (bottom - 4 - keysTop) / 4 - 3));
        int kw = (body.width() - 6) / 3;
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "<"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // The delete key sends code 8, the same code keyPressed sends for key 42; every other
            // key sends its own character.
            int code = key.equals("<") ? 8 : key.charAt(0);
            place(Kit.button(body.x() + i % 3 * (kw + 3), keysTop + i / 3 * (keyH + 3), kw, keyH, key,
                    () -> keypad(code), (g, b, hover, press) -> {
                        int fill = BankSkin.mix(0xFF1A1610, 0xFF2B2517, Math.max(hover, press));
                        Kit.round(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), 3, fill);
                        Kit.centerLabel(g, b, BankSkin.mix(BankPalette.INK, BankPalette.GOLD_BRIGHT, hover),
                                b.getHeight() >= 20 ? 1.5F : 1F);
                    }), 5 + i / 3, 0, 6);
        }
        String label = route == Route.PAY ? "Review payment" : "Continue";
        // Set here so Enter on the keypad does the same as the main button.
        primary = this::next;
        host.styleTarget("primary", place(Kit.button(body.x(), bottom, body.width(), 22,
                label, primary, Kit.GOLD), 10));
    }

    // --- paint -------------------------------------------------------------

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my) {
        // Layers are painted back to front: an offset shadow, a gold border, an inner panel 1
        // pixel smaller, a top glow and a small handle pill.
        Kit.round(g, frame.x() + 3, frame.y() + 5, frame.width(), frame.height(), 12, 0x55000000);
        Kit.round(g, frame.x(), frame.y(), frame.width(), frame.height(), 12, BankPalette.GOLD_DIM);
        Kit.round(g, frame.x() + 1, frame.y() + 1, frame.width() - 2, frame.height() - 2, 11, 0xFA0D0B08);
        g.fillGradient(frame.x() + 4, frame.y() + 4, frame.right() - 4, frame.y() + 60, 0x22DBC967, 0);
        Kit.pill(g, frame.cx() - 22, frame.y() + 5, 44, 5, 0xFF000000, 0xFF2A2418);

        if (route == Route.HOME) {
            Seal.draw(g, inner.x(), inner.y() + 2, 16);
            g.text(font, "Mint", inner.x() + 20, inner.y() + 6, BankPalette.GOLD_BRIGHT, false);
            String hi = "Hi " + playerName();
            // The greeting is clipped to the width minus 80 and right aligned; a short name ends
            // flush with the right edge, and a long one starts exactly width minus 80 from the
            // right.
            g.text(font, BankSkin.clip(font, hi, inner.width() - 80),
                    inner.right() - Math.min(font.width(hi), inner.width() - 80), inner.y() + 6, BankPalette.MUTED, false);
            drawHome(g);
        } else {
            // Money routes are titled by moneyTitle(); other routes use their label.
            String title = route.money() ? moneyTitle() : route.label;
            centered(g, title, inner.cx(), inner.y() + 6, inner.width() - 100, BankPalette.INK, 0);
            if (route.page()) {
                drawPage(g, mx, my);
            } else if (route == Route.MORE) {
                text(g, "Everything else", body.x(), body.y() - 12, body.width(), BankPalette.MUTED, 0);
            } else {
                drawMoney(g);
            }
        }

        // The status line is only shown on Home.
        String status = status();
        if (!status.isEmpty() && route == Route.HOME) {
            text(g, status, body.x(), body.bottom() - 10, body.width(), BankPalette.WARNING, 9);
        }
    }

    private String moneyTitle() {
        return route == Route.PAY ? "Pay" : route == Route.DEPOSIT ? "Deposit" : "Withdrawal";
    }

    private void drawHome(GuiGraphicsExtractor g) {
        Box card = new Box(body.x(), body.y(), body.width(), 62);
        float in = reveal(0);
        // The card rises 10 pixels into place as its reveal goes from 0 to 1; every layer and text
        // line adds the same lift.
        int lift = Math.round((1F - in) * 10F);
        Kit.round(g, card.x(), card.y() + lift, card.width(), card.height(), 6, 0xFF3B311A);
        Kit.round(g, card.x() + 1, card.y() + 1 + lift, card.width() - 2, card.height() - 2, 5, 0xFF1B170E);
        g.fillGradient(card.x() + 2, card.y() + 2 + lift, card.right() - 2, card.y() + 30 + lift,
                0x40DBC967, 0x00DBC967);
        // A soft sheen band sweeping slowly across the card.
        int shine = card.x() + Math.round((card.width() + 60) * Motion.wave(5200, 0)) - 30;
        for (int i = 0; i < 18; i++) {
            int sx = shine + i;
            // Columns outside the 2 pixel card border are skipped, which crops the band to the
            // card.
            if (sx <= card.x() + 2 || sx >= card.right() - 2) continue;
            g.fill(sx, card.y() + 2 + lift, sx + 1, card.bottom() - 2 + lift,
                    BankSkin.fade(0x22FFF6D0, 1F - Math.abs(i - 9) / 9F));
        }

        Models.Account a = account();
        g.text(font, BankSkin.clip(font, accountName(), card.width() - 60),
                card.x() + 9, card.y() + 7 + lift, BankPalette.MUTED, false);
        String balance = rollingBalance();
        float scale = Motion.fit(font, balance, card.width() - 18, 2.6F);
        Motion.big(g, font, balance, card.x() + 9, card.y() + 21 + lift, scale, BankPalette.GOLD_BRIGHT);
        if (a != null) {
            // The tag shows view only for a viewer role, otherwise primary when the account is
            // primary; a viewer never gets the primary tag.
            String tag = "#" + a.number()
                    + ("viewer".equals(a.role()) ? "  view only" : a.primary()  ? "  primary" : "");
            g.text(font, tag, card.x() + 9, card.bottom() - 12 + lift, BankPalette.FAINT, false);
        }

        // This has to track home()'s layout: the buttons below the card and the optional deposit
        // banner take this much space.
        int y = card.bottom() + 66 + (MoveTab.watching() ? 20 : 0);
        text(g, "Recent", body.x(), y + 2, 60, BankPalette.INK, 6);
        // Rows stop at the bottom of the body.
        List<Models.Entry> entries = recentEntries();
        int rowY = y + 16;
        int index = 0;
        for (Models.Entry e : entries) {
            // A row is drawn only if its 16 pixels fit above the body bottom; everything after the
            // first row that doesn't fit is dropped.
            if (rowY + 16 > body.bottom()) break;
            float r = reveal(7 + index);
            int dx = Math.round((1F - r) * 12F);
            // A positive direction is money in, shown green with a plus; a negative one gets a
            // minus; zero gets no sign and a muted colour.
            int color = e.direction() > 0 ? Kit.GREEN_BRIGHT : e.direction() < 0 ? BankPalette.INK : BankPalette.MUTED;
            Motion.disc(g, body.x() + 5 + dx, rowY + 4, 3, e.direction() > 0 ? Kit.GREEN : BankPalette.GOLD_DIM);
            String amount = (e.direction() > 0 ? "+" : e.direction() < 0 ? "-" : "")
                    + Money.amount(Math.abs(e.amountCents()));
            int aw = font.width(amount);
            // The action label is clipped so it never runs into the right aligned amount.
            g.text(font, BankSkin.clip(font, Models.actionLabel(e.action()), body.width() - aw - 22),
                    body.x() + 13 + dx, rowY, BankSkin.fade(BankPalette.INK, r), false);
            g.text(font, amount, body.right() - aw, rowY, BankSkin.fade(color, r), false);
            rowY += 16;
            index++;
        }
        if (entries.isEmpty()) {
            text(g, "No activity yet", body.x() + 2, rowY, body.width(), BankPalette.FAINT, 7);
        }
    }

    private void drawMoney(GuiGraphicsExtractor g) {
        Stage stage = stage();
        MoveTab.View v = view();
        switch (stage) {
            case ASK -> {
                if (route != Route.PAY || ask != 0) {
                    drawAmount(g, v);
                    return;
                }
                // shake drops from 1 to 0 over 400 ms and stays 0 if the field never shook; at
                // shake 0.5 the offset is round(sin(15) * 2.5) = 2 pixels.
                float shake = shakeStart == 0 ? 0 : 1F - Motion.progress(shakeStart, 0, 400);
                int dx = Math.round((float) Math.sin(shake * 30F) * 5F * shake);
                Motion.bigCentered(g, font, "Who are you paying?", body.cx(), body.y() + 6
                        + Math.round((1F - reveal(0)) * 8F), 1.25F, BankSkin.fade(BankPalette.GOLD_BRIGHT, reveal(0)));
                Kit.pill(g, body.x() + 4 + dx, body.y() + 32, body.width() - 8, 22,
                        0xFF15120C, who != null && who.isFocused() ? BankPalette.GOLD : BankPalette.EDGE);
                // The edit box moves with the painted pill, so the text shakes with its border.
                if (who != null) who.setX(body.x() + 10 + dx);
                // The Recent heading shows only when money() placed recent-name tiles under it;
                // otherwise the space holds a hint on what can be typed.
                if (!recents().isEmpty()) {
                    text(g, "Recent", body.x(), body.y() + 70, 80, BankPalette.MUTED, 2);
                } else {
                    wrap(g, "Type a Minecraft name, a bank account number like #12, or a Discord ID",
                            body.x() + 4, body.y() + 66, body.width() - 8, 3, BankPalette.FAINT, 2);
                }
                if (warning()) {
                    wrap(g, v.message(), body.x(), body.bottom() - 48, body.width(), 2, BankPalette.WARNING, 3);
                }
            }
            case REVIEW -> drawReview(g, v);
            case WATCHING -> drawWatch(g, v);
            case DONE -> drawDone(g, v);
            case BLOCKED -> wrapCentered(g, BankTab.blocked(account()), body.cx(), body.y() + 40,
                    body.width() - 10, 4, BankPalette.WARNING, 0);
            case ELSEWHERE -> {
                Seal.draw(g, body.cx() - 16, body.y() + 20, 32);
                Motion.ripple(g, body.cx(), body.y() + 36, 40, BankPalette.GOLD);
                wrapCentered(g, "Your deposit is still waiting for Stoneworks, finish or cancel it first",
                        body.cx(), body.y() + 76, body.width() - 10, 3, BankPalette.INK, 1);
            }
            // CHECKING has only a painted state; it falls back to Working when there is no
            // message.
            case CHECKING -> {
                Kit.spinner(g, body.cx(), body.cy() - 12, 14, BankPalette.GOLD_BRIGHT);
                centered(g, v.message().isBlank() ? "Working" : v.message(), body.cx(), body.cy() + 12,
                        body.width(), BankPalette.MUTED, 0);
            }
        }
    }

    /** The typed amount, large and centred, with its context line below. */
    private void drawAmount(GuiGraphicsExtractor g, MoveTab.View v) {
        String sub = route == Route.PAY ? "Paying" : route == Route.DEPOSIT ? "From your Stoneworks balance"
                : "Bank staff pay you in game";
        if (route == Route.PAY) {
            Glyphs.face(g, font, v.recipient(), body.x(), body.y() + 1, 12);
            text(g, v.recipient(), body.x() + 16, body.y() + 3, body.width() - 70, BankPalette.INK, 0);
        } else {
            centered(g, sub, body.cx(), body.y() + 3, body.width(), BankPalette.MUTED, 0);
        }

        // An empty amount shows as $0 in a faint colour, so the field never looks blank.
        String amount = v.amount().isBlank() ? "$0" : "$" + v.amount();
        float scale = Motion.fit(font, amount, body.width() - 16, 2.6F);
        int y = body.y() + 16;
        // The amount starts popping in 40 ms after the scene starts and settles over 300 ms,
        // rising up to 6 pixels into place.
        float pop = Motion.pop(Motion.progress(sceneStart, 40, 300));
        Motion.bigCentered(g, font, amount, body.cx(), y + Math.round((1F - pop) * 6F), scale,
                v.amount().isBlank() ? BankPalette.FAINT : BankPalette.GOLD_BRIGHT);
        // The caret is on for 500 ms and off for 500 ms.
        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            // Blinking caret just right of the scaled amount.
            int caretX = body.cx() + Math.round(font.width(amount) * scale / 2F) + 2;
            g.fill(caretX, y, caretX + 1, y + Math.round(8F * scale), BankPalette.GOLD);
        }
        long cents = typedCents();
        // Deposit adds money, so it can't go over; the check is also skipped while balances are
        // hidden.
        boolean over = route != Route.DEPOSIT && cents > balanceCents() && !Money.hidden();
        // The line is chosen in priority order: a warning message, then the over-balance notice,
        // then nothing when there are several accounts (keypadScreen already shows the
        // from-account link), then the account name and balance.
        String line = warning() ? v.message()
                : over ? "More than this account holds"
                : accounts().size() > 1 ? ""
                : accountName() + "  " + Money.balance(balanceCents(),
                        account() == null ? null : account().balanceDisplay());
        // Warnings sit higher, at 42, in the warning colour; the plain account line sits at 56.
        if (warning() || over) {
            centered(g, line, body.cx(), body.y() + 42, body.width(), BankPalette.WARNING, 1);
        } else if (!line.isEmpty()) {
            centered(g, line, body.cx(), body.y() + 56, body.width(), BankPalette.FAINT, 1);
        }
    }

    private void drawReview(GuiGraphicsExtractor g, MoveTab.View v) {
        long cents = typedCents();
        if (route == Route.PAY) {
            float pop = Motion.pop(Motion.progress(sceneStart, 0, 380));
            // The face grows from nothing to 34 pixels, kept centred in its 34 pixel slot by (34 -
            // size) / 2 and never drawn below 2 pixels.
            int size = Math.round(34F * pop);
            Glyphs.face(g, font, v.payee(), body.cx() - size / 2, body.y() + 6 + (34 - size) / 2, Math.max(2, size));
            Motion.bigCentered(g, font, v.reviewedAmount(), body.cx(), body.y() + 50,
                    Motion.fit(font, v.reviewedAmount(), body.width() - 10, 2.4F),
                    BankSkin.fade(BankPalette.GOLD_BRIGHT, reveal(1)));
            centered(g, "to " + v.payee(), body.cx(), body.y() + 76, body.width(), BankPalette.INK, 2);
            centered(g, "from " + v.postingAccount(), body.cx(), body.y() + 89, body.width(), BankPalette.MUTED, 3);
            // Only one note is shown: the invitation note first, then not enough funds, then the
            // balance left after paying, which is skipped while balances are hidden.
            if (v.invitation()) {
                wrapCentered(g, v.payee() + " has no bank account yet, the money is held and they get a code on Discord",
                        body.cx(), body.y() + 106, body.width() - 6, 3, BankPalette.MUTED, 4);
            } else if (!v.enough()) {
                centered(g, "This account does not have enough", body.cx(), body.y() + 108,
                        body.width(), BankPalette.WARNING, 4);
            } else if (!Money.hidden()) {
                centered(g, "You will have " + Money.amount(balanceCents() - cents) + " left",
                        body.cx(), body.y() + 108, body.width(), Kit.GREEN_BRIGHT, 4);
            }
            return;
        }

        if (route == Route.DEPOSIT) {
            // Three stops from Stoneworks through Treasury to the bank, with a
            // nugget travelling along each dashed link.
            int y = body.y() + 16;
            int[] xs = {body.x() + 32, body.cx(), body.right() - 32};
            Item[] icons = {Items.GRASS_BLOCK, Items.GOLD_BLOCK, null};
            String[] names = {"Stoneworks", "Treasury", "Your bank"};
            for (int i = 0; i < 3; i++) {
                float r = reveal(i);
                int cx = xs[i];
                Motion.disc(g, cx, y + 12, 15, BankSkin.fade(BankPalette.GOLD_DIM, r));
                Motion.disc(g, cx, y + 12, 14, BankSkin.fade(0xFF1D1810, r));
                if (icons[i] != null) {
                    Glyphs.item(g, icons[i], cx - 8, y + 4, 1F);
                } else {
                    Seal.draw(g, cx - 9, y + 3, 18);
                }
                centered(g, names[i], cx, y + 32, 70, BankPalette.MUTED, i);
                if (i < 2) {
                    int x0 = cx + 17;
                    int x1 = xs[i + 1] - 17;
                    // Dashes are 2 pixels wide every 4 pixels, between the edges of the two discs.
                    for (int x = x0; x < x1; x += 4) g.fill(x, y + 12, x + 2, y + 13, BankPalette.GOLD_DIM);
                    // Each nugget loops over 1600 ms; the second link runs half a cycle behind, so
                    // at 400 ms the first is a quarter of the way along and the second three
                    // quarters.
                    float t = ((System.currentTimeMillis() % 1600L) / 1600F + i * 0.5F) % 1F;
                    Glyphs.item(g, Items.GOLD_NUGGET, x0 + Math.round((x1 - x0) * t) - 4, y + 8, 0.5F);
                }
            }
            Motion.bigCentered(g, font, v.reviewedAmount(), body.cx(), body.y() + 64,
                    Motion.fit(font, v.reviewedAmount(), body.width() - 10, 2.4F),
                    BankSkin.fade(BankPalette.GOLD_BRIGHT, reveal(3)));
            wrapCentered(g, "Mint types one command for you, Stoneworks moves the coins into Treasury and your bank account gets them right after",
                    body.cx(), body.y() + 92, body.width() - 6, 4, BankPalette.MUTED, 4);
            return;
        }

        // Withdrawal shows the cash-out ticket.
        ticket(g, body.y() + 8, 1F, v.reviewedAmount());
        wrapCentered(g, "A bank staff member pays this to you on Stoneworks, you see it in your game balance",
                body.cx(), body.y() + 104, body.width() - 6, 3, BankPalette.MUTED, 4);
    }

    /** A cash-out ticket that slides down out of a slot as {@code printed} goes from 0 to 1. */
    private void ticket(GuiGraphicsExtractor g, int y, float printed, String amount) {
        int h = 88;
        int x = body.x() + 14;
        int w = body.width() - 28;
        // shown is how many pixels of the 88 pixel ticket are out of the slot; easeOut makes it
        // slow down near the end.
        int shown = Math.round(h * BankSkin.easeOut(printed));
        // The scissor limits painting to the area below the slot line, so the part still inside
        // the slot is cut off.
        g.enableScissor(x - 2, y, x + w + 2, y + shown + 1);
        // The ticket's bottom edge sits at y + shown; with shown 44, ty is y - 44 and only the
        // lower half is visible.
        int ty = y - (h - shown);
        g.fill(x, ty, x + w, ty + h, 0xFF211C12);
        for (int i = 0; i < w; i += 6) {
            g.fill(x + i, ty, x + i + 3, ty + 1, BankPalette.GOLD);
            g.fill(x + i, ty + h - 1, x + i + 3, ty + h, BankPalette.GOLD);
        }
        // Two dark half-discs at the sides and the dashed row between them mark a tear line at 50
        // pixels down.
        Motion.disc(g, x, ty + 50, 5, 0xFF0D0B08);
        Motion.disc(g, x + w, ty + 50, 5, 0xFF0D0B08);
        for (int i = 8; i < w - 8; i += 4) {
            g.fill(x + i, ty + 50, x + i + 2, ty + 51, BankPalette.GOLD_DIM);
        }
        g.text(font, "CASH OUT", x + 8, ty + 8, BankPalette.MUTED, false);
        Motion.big(g, font, amount, x + 8, ty + 22, Motion.fit(font, amount, w - 16, 2.2F), BankPalette.GOLD_BRIGHT);
        g.text(font, BankSkin.clip(font, "to " + playerName() + " on Stoneworks", w - 16), x + 8, ty + 58,
                BankPalette.INK, false);
        g.text(font, BankSkin.clip(font, "from " + view().postingAccount(), w - 16), x + 8, ty + 71,
                BankPalette.FAINT, false);
        // Must come before the slot line below, which has to cover the top edge whatever the
        // scissor allows.
        g.disableScissor();
        g.fill(x - 4, y - 1, x + w + 4, y + 1, 0xFF000000);
    }

    private void drawWatch(GuiGraphicsExtractor g, MoveTab.View v) {
        int cy = body.y() + 46;
        Motion.ripple(g, body.cx(), cy, 46, BankPalette.GOLD);
        Motion.disc(g, body.cx(), cy, 20, 0xFF1D1810);
        Seal.draw(g, body.cx() - 14, cy - 14, 28);
        // Two cases: while the command can still be sent, a preview of the chat command sits in
        // the box above the chat button; after that, a waiting message names the account to be
        // credited.
        if (v.canSend()) {
            centered(g, "One tap left", body.cx(), body.y() + 88, body.width(), BankPalette.GOLD_BRIGHT, 1);
            wrapCentered(g, "Press below and Mint types the deposit command in chat for you",
                    body.cx(), body.y() + 101, body.width() - 6, 2, BankPalette.MUTED, 2);
            g.fill(body.x() + 10, body.y() + 158, body.right() - 10, body.y() + 172, 0xFF15120C);
            centered(g, v.command(), body.cx(), body.y() + 161, body.width() - 26, BankPalette.FAINT, 4);
        } else {
            centered(g, "Waiting for Stoneworks", body.cx(), body.y() + 88, body.width(), BankPalette.GOLD_BRIGHT, 1);
            Motion.dots(g, body.cx() - 8, body.y() + 106, BankPalette.GOLD);
            wrapCentered(g, "Mint credits " + v.postingAccount() + " the moment the receipt arrives",
                    body.cx(), body.y() + 118, body.width() - 6, 3, BankPalette.MUTED, 2);
        }
        if (warning()) {
            wrapCentered(g, v.message(), body.cx(), body.bottom() - 52, body.width() - 6, 2, BankPalette.WARNING, 3);
        }
    }

    private void drawDone(GuiGraphicsExtractor g, MoveTab.View v) {
        // t drives the check mark on Pay and Deposit, drawn over 700 ms from the start of this
        // stage.
        float t = Motion.progress(stageStart, 0, 700);
        if (route == Route.WITHDRAW) {
            // The ticket, then the steps of the withdrawal with only the first done.
            ticket(g, body.y() + 4, Motion.progress(stageStart, 0, 900),
                    Money.typed(Math.max(0L, lastAmount())));
            String[] steps = {"Requested", "Staff pays you on Stoneworks", "Coins in your game balance"};
            for (int i = 0; i < 3; i++) {
                int y = body.y() + 100 + i * 16;
                // Steps fade in after the ticket, starting at 700, 850 and 1000 ms, each over 300
                // ms.
                float r = Motion.ease(stageStart, 700 + i * 150L, 300);
                boolean doneStep = i == 0;
                Motion.disc(g, body.x() + 8, y + 4, 4, BankSkin.fade(doneStep ? Kit.GREEN : BankPalette.GOLD_DIM, r));
                // Connector lines join each step to the next, so the last step has none.
                if (i < 2) g.fill(body.x() + 8, y + 9, body.x() + 9, y + 16, BankSkin.fade(BankPalette.EDGE, r));
                g.text(font, steps[i], body.x() + 18, y, BankSkin.fade(doneStep ? BankPalette.INK : BankPalette.MUTED, r), false);
            }
            return;
        }
        Motion.check(g, body.cx(), body.y() + 34, 24, t, Kit.GREEN, 0xFFFFFFFF);
        String title = route == Route.PAY ? "Sent" : "Added";
        // The title pops in from 250 ms; scale never reaches 0, which would collapse the drawing.
        float pop = Motion.pop(Motion.progress(stageStart, 250, 380));
        // The transform is pushed and popped around the title so the scale doesn't carry over to
        // later drawing.
        g.pose().pushMatrix();
        g.pose().translate(body.cx(), body.y() + 74);
        g.pose().scale(Math.max(0.01F, pop * 2), Math.max(0.01F, pop * 2));
        g.text(font, title, -font.width(title) / 2, 0, BankPalette.INK, false);
        g.pose().popMatrix();
        wrapCentered(g, v.message(), body.cx(), body.y() + 100, body.width() - 6, 4, BankPalette.MUTED, 3);
    }

    private long lastAmount() {
        return MoveTab.lastCents();
    }

    @Override
    protected int[] celebrateAt() {
        // Matches the centre of the check mark drawn in drawDone.
        return new int[]{body.cx(), body.y() + 34};
    }

    // --- typing ------------------------------------------------------------

    @Override
    boolean charTyped(int codepoint) {
        // Typed characters go to the keypad only while it is visible; otherwise they are passed on
        // unused.
        if (!keypadShowing()) return false;
        return keypad(codepoint);
    }

    private boolean keypadShowing() {
        // The same condition that makes money() build the keypad.
        return route.money() && stage() == Stage.ASK && (route != Route.PAY || ask != 0);
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Key 42 acts as backspace while the keypad is showing.
        if (key == 42 && keypadShowing()) return keypad(8);
        // Enter runs whatever primary action the current view set up; when none is set, the key
        // falls through to the escape check.
        if (event.isConfirmation() && primary != null) {
            primary.run();
            return true;
        }
        // Escape steps back one level: from review to editing, from the Pay keypad to the
        // recipient step, and from anywhere else to Home. On Home it isn't consumed.
        if (event.isEscape() && route != Route.HOME) {
            if (route.money() && stage() == Stage.REVIEW) edit();
            else if (route == Route.PAY && ask == 1 && stage() == Stage.ASK) { ask = 0; rebuild(); }
            else go(Route.HOME);
            return true;
        }
        return false;
    }
}
