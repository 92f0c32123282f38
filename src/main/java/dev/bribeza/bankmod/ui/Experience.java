/*
 * Base for the bank screen's alternative presentations: it tracks a Route and the stage of any
 * money flow, places and animates widgets on the host BankScreen, and hands money operations to
 * the host's MoveTab. build() records size and font, clears placements, restarts the entrance
 * clock when the route, stage or ask key changes, and then calls the subclass layout() and init().
 * render() eases each placed widget into place, lets the subclass draw, and then draws any burst.
 * tick() watches stage changes, restarting stageStart and celebrating a move into DONE.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;
import dev.bribeza.bankmod.core.Payments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

abstract class Experience {
    /**
     * tab is the host tab index, with -1 for none; mode is set only on routes whose flow runs
     * through MoveTab.
     */
    enum Route {
        HOME("Home", -1, null),
        PAY("Pay", 1, MoveTab.Mode.PAY),
        DEPOSIT("Deposit", 1, MoveTab.Mode.DEPOSIT),
        WITHDRAW("Withdrawal", 1, MoveTab.Mode.WITHDRAW),
        ACTIVITY("Activity", 0, null),
        REQUESTS("Requests", 2, null),
        RESERVED("Reserved", 6, null),
        DEBTS("Debts", 3, null),
        BONDS("Bonds", 4, null),
        DEVICES("Devices", 5, null),
        MORE("More", -1, null);

        final String label;
        final int tab;
        final MoveTab.Mode mode;

        Route(String label, int tab, MoveTab.Mode mode) {
            this.label = label;
            this.tab = tab;
            this.mode = mode;
        }

        boolean money() {
            return mode != null;
        }

        /**
         * True for routes that show an existing host tab inside pageBox: ACTIVITY, REQUESTS,
         * RESERVED, DEBTS, BONDS and DEVICES.
         */
        boolean page() {
            return tab >= 0 && mode == null;
        }
    }

    /**
     * Derived on demand by stage(), never stored except as lastStage.
     */
    enum Stage { ASK, CHECKING, REVIEW, WATCHING, DONE, BLOCKED, ELSEWHERE }

    /**
     * Half-open rectangle: contains() includes the left and top edges but not the right and
     * bottom.
     */
    record Box(int x, int y, int width, int height) {
        int right() { return x + width; }
        int bottom() { return y + height; }
        int cx() { return x + width / 2; }
        int cy() { return y + height / 2; }

        boolean contains(double mx, double my) {
            return mx >= x && mx < right() && my >= y && my < bottom();
        }

        /**
         * Width and height stop at 0; e.g. Box(0, 0, 10, 10).inset(6) gives Box(6, 6, 0, 0).
         */
        Box inset(int by) {
            return new Box(x + by, y + by, Math.max(0, width - by * 2), Math.max(0, height - by * 2));
        }
    }

    /**
     * Keeps the laid-out position, so animate() offsets from it each frame instead of adding
     * offsets up.
     */
    private record Placed(AbstractWidget widget, int x, int y, int order, int dx, int dy) {}

    protected final BankScreen host;
    protected Route route = Route.HOME;
    /**
     * Subclass step within a route; it is part of the scene key and is reset by go(), edit() and
     * again().
     */
    protected int ask;
    protected long sceneStart = Motion.now();
    protected long stageStart = Motion.now();
    /**
     * 1 when the new route comes at or after the old one in enum order, -1 when it comes before.
     */
    protected int direction = 1;
    protected Motion.Burst burst;
    protected final Motion.Counter counter = new Motion.Counter();
    protected Font font;
    protected int screenWidth;
    protected int screenHeight;
    private final List<Placed> placed = new ArrayList<>();
    private String scene = "";
    private Stage lastStage;
    private Box pageBox;
    /**
     * Account whose ledger was already requested, so recentEntries() asks once per account rather
     * than every frame.
     */
    private String ledgerAsked;

    Experience(BankScreen host) {
        this.host = host;
        // While a deposit is being watched, the screen opens on the deposit flow.
        if (MoveTab.watching()) {
            route = Route.DEPOSIT;
        }
    }

    int startTab() {
        return route.tab < 0 ? 0 : route.tab;
    }

    abstract Box frame();

    protected abstract void layout();

    protected abstract void init();

    protected abstract void draw(GuiGraphicsExtractor g, int mx, int my);

    protected abstract int[] celebrateAt();

    final void build(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        font = host.styleFont();
        placed.clear();
        pageBox = null;
        // E.g. "PAY/REVIEW/0" or "HOME//0"; rebuilds under the same key leave the entrance
        // animation running instead of replaying it.
        String key = route + "/" + (route.money() ? stage() : "") + "/" + ask;
        if (!key.equals(scene)) {
            scene = key;
            sceneStart = Motion.now();
        }
        layout();
        init();
    }

    final void render(GuiGraphicsExtractor g, int mx, int my) {
        // Positions are set before drawing, so this frame uses this frame's eased values.
        animate();
        draw(g, mx, my);
        if (burst != null && burst.alive()) {
            burst.draw(g);
        }
    }

    Box pageBox() {
        return pageBox;
    }

    protected void showPage(Box box) {
        pageBox = box;
    }

    /**
     * Draws only on page routes and only after showPage() in the current build, since build()
     * clears pageBox; the host's tab is clipped to the box.
     */
    protected void drawPage(GuiGraphicsExtractor g, int mx, int my) {
        if (pageBox != null && route.page()) {
            g.enableScissor(pageBox.x(), pageBox.y(), pageBox.right(), pageBox.bottom());
            host.styleDrawTab(g, mx, my);
            g.disableScissor();
        }
    }

    boolean charTyped(int codepoint) {
        return false;
    }

    boolean keyPressed(KeyEvent event) {
        return false;
    }

    boolean scrolled(double x, double y, int step) {
        return false;
    }

    void tick() {
        Stage now = route.money() ? stage() : null;
        if (now != lastStage) {
            stageStart = Motion.now();
            // Celebrates only on a change into DONE from a known stage, so arriving from a
            // non-money route at a finished flow stays quiet.
            if (now == Stage.DONE && lastStage != null) {
                celebrate();
            }
            lastStage = now;
        }
    }

    protected void celebrate() {
        int[] point = celebrateAt();
        burst = new Motion.Burst(point[0], point[1]);
        Motion.success();
    }

    protected void go(Route next) {
        // Choosing the current route does nothing, except HOME, which reruns to reset ask and
        // route the host to tab 0.
        if (next == route && next != Route.HOME) {
            return;
        }
        direction = next.ordinal() >= route.ordinal() ? 1 : -1;
        route = next;
        ask = 0;
        if (next.money()) {
            // Each entry into a money route restarts MoveTab in that route's mode.
            MoveTab.begin(next.mode);
        }
        host.styleRoute(next.tab < 0 ? 0 : next.tab);
    }

    void goMoney(MoveTab.Mode mode) {
        // Each MoveTab mode belongs to exactly one route in the enum, so this calls go() once.
        for (Route r : Route.values()) {
            if (r.mode == mode) {
                go(r);
            }
        }
    }

    protected void rebuild() {
        host.styleRebuild();
    }

    protected <T extends AbstractWidget> T place(T widget, int order) {
        // By default the widget rises 10 pixels into place.
        return place(widget, order, 0, 10);
    }

    protected <T extends AbstractWidget> T place(T widget, int order, int dx, int dy) {
        host.styleAdd(widget);
        placed.add(new Placed(widget, widget.getX(), widget.getY(), order, dx, dy));
        return widget;
    }

    private void animate() {
        for (Placed placement : placed) {
            // Each order step delays the start by 45 more, over a run of 280 on Motion's clock; at
            // eased 0 the widget sits dx, dy away and transparent, and at 1 it sits at its
            // laid-out spot.
            float eased = Motion.ease(sceneStart, placement.order() * 45L, 280L);
            placement.widget().setX(placement.x() + Math.round((1 - eased) * placement.dx()));
            placement.widget().setY(placement.y() + Math.round((1 - eased) * placement.dy()));
            placement.widget().setAlpha(eased);
        }
    }

    protected float reveal(int order) {
        return Motion.ease(sceneStart, order * 45L, 280L);
    }

    protected void text(GuiGraphicsExtractor g, String text, int x, int y, int width, int color, int order) {
        float alpha = reveal(order);
        // Nearly invisible text is skipped; visible text rises up to 6 pixels as it fades in.
        if (alpha <= 0.02F || width <= 0) {
            return;
        }
        g.text(font, BankSkin.clip(font, text, width), x, y + Math.round((1 - alpha) * 6),
                BankSkin.fade(color, alpha), false);
    }

    protected void centered(GuiGraphicsExtractor g, String text, int cx, int y, int width, int color, int order) {
        float alpha = reveal(order);
        if (alpha <= 0.02F) {
            return;
        }
        String shown = BankSkin.clip(font, text, width);
        g.text(font, shown, cx - font.width(shown) / 2, y + Math.round((1 - alpha) * 6),
                BankSkin.fade(color, alpha), false);
    }

    /**
     * Returns the y just below the last drawn line (11 pixels per line), or y unchanged when
     * skipped, so callers can stack blocks; at most lines lines are drawn.
     */
    protected int wrap(GuiGraphicsExtractor g, String text, int x, int y, int width, int lines, int color, int order) {
        float alpha = reveal(order);
        if (alpha <= 0.02F || text == null || text.isBlank()) {
            return y;
        }
        for (FormattedCharSequence line : font.split(Component.literal(text), width)) {
            if (lines-- <= 0) {
                break;
            }
            g.text(font, line, x, y + Math.round((1 - alpha) * 6), BankSkin.fade(color, alpha), false);
            y += 11;
        }
        return y;
    }

    protected int wrapCentered(GuiGraphicsExtractor g, String text, int cx, int y, int width,
                               int lines, int color, int order) {
        float alpha = reveal(order);
        if (alpha <= 0.02F || text == null || text.isBlank()) {
            return y;
        }
        for (FormattedCharSequence line : font.split(Component.literal(text), width)) {
            if (lines-- <= 0) {
                break;
            }
            g.text(font, line, cx - font.width(line) / 2, y + Math.round((1 - alpha) * 6),
                    BankSkin.fade(color, alpha), false);
            y += 11;
        }
        return y;
    }

    protected MoveTab move() {
        return host.styleMove();
    }

    protected MoveTab.View view() {
        return move().view();
    }

    protected Stage stage() {
        if (!route.money()) {
            return Stage.ASK;
        }
        // While a deposit is being watched, the other money routes report ELSEWHERE.
        if (route != Route.DEPOSIT && MoveTab.watching()) {
            return Stage.ELSEWHERE;
        }
        // Precedence is done, watching, busy, blocked, review, then ask, so work in flight still
        // shows as checking even if the account has become blocked.
        MoveTab.View current = view();
        if (current.done()) {
            return Stage.DONE;
        }
        if (current.watching()) {
            return Stage.WATCHING;
        }
        if (current.busy()) {
            return Stage.CHECKING;
        }
        if (BankTab.blocked(account()) != null) {
            return Stage.BLOCKED;
        }
        if (current.review()) {
            return Stage.REVIEW;
        }
        return Stage.ASK;
    }

    protected long typedCents() {
        return Math.max(0L, Payments.cents(view().amount()));
    }

    protected boolean warning() {
        MoveTab.View current = view();
        return current.color() == BankPalette.WARNING && !current.message().isBlank();
    }

    protected void next() {
        move().preparePage();
    }

    protected void confirm() {
        move().commitPage();
    }

    protected void edit() {
        ask = 0;
        move().editPage();
        rebuild();
    }

    protected void again() {
        ask = 0;
        move().againPage();
        rebuild();
    }

    protected void sendInChat() {
        move().runDeposit();
    }

    protected void cancelDeposit() {
        move().stopDeposit();
    }

    protected void setAmount(String value) {
        move().amount(value);
    }

    protected void setRecipient(String value) {
        move().recipient(value);
    }

    /**
     * Returns true for every key it consumes, including rejected digits, and false for keys it
     * does not handle.
     */
    protected boolean keypad(int codepoint) {
        String amount = view().amount();
        // 8 is backspace
        if (codepoint == 8) {
            if (!amount.isEmpty()) {
                setAmount(amount.substring(0, amount.length() - 1));
            }
            return true;
        }
        if (codepoint == '.' && amount.contains(".")) {
            return true;
        }
        if (codepoint >= '0' && codepoint <= '9' || codepoint == '.') {
            int dot = amount.indexOf('.');
            // Allows at most two decimals: "12.34" has dot 2 and length 5, so 5 - 2 = 3 rejects
            // more digits, while "12.3" still accepts one.
            if (dot >= 0 && amount.length() - dot > 2) {
                return true;
            }
            if (amount.length() >= 13) {
                return true;
            }
            // A lone "0" is replaced by a typed digit ("0" then 5 gives "5") but kept before a dot
            // ("0.").
            if (amount.equals("0") && codepoint != '.') {
                amount = "";
            }
            setAmount(amount + (char) codepoint);
            return true;
        }
        return false;
    }

    protected void addAmount(long cents) {
        // The sum is capped at 300,000,000,000 cents.
        long next = Math.min(300_000_000_000L, typedCents() + cents);
        setAmount(plain(next));
    }

    /**
     * E.g. 1250 gives "12.50" and 1200 gives "12".
     */
    static String plain(long cents) {
        return cents % 100 == 0
                ? Long.toString(cents / 100)
                : String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    protected EditBox recipientBox(int x, int y, int width, int order) {
        EditBox box = Inputs.box(font, x, y, width, 10, "bankmod.pay.to");
        box.setBordered(false);
        box.setTextColor(BankPalette.INK);
        box.setHint(Component.literal("Name, #account or Discord ID").withColor(BankPalette.FAINT));
        // Seeded from the view so a rebuilt box shows the current value; the responder pushes
        // edits back to MoveTab.
        box.setValue(view().recipient());
        box.setResponder(this::setRecipient);
        return place(box, order);
    }

    protected EditBox amountBox(int x, int y, int width, int order) {
        EditBox box = Inputs.box(font, x, y, width, 10, "bankmod.pay.amount");
        box.setBordered(false);
        box.setTextColor(BankPalette.INK);
        box.setHint(Component.literal("0").withColor(BankPalette.FAINT));
        box.setValue(view().amount());
        box.setResponder(this::setAmount);
        return place(box, order);
    }

    protected List<String> recents() {
        return BankModClient.preferences().recentRecipients();
    }

    protected Models.Account account() {
        return host.styleAccount();
    }

    protected List<Models.Account> accounts() {
        return host.styleAccounts();
    }

    protected void cycleAccount(int by) {
        List<Models.Account> list = accounts();
        if (list.isEmpty()) {
            return;
        }
        // An account missing from the list counts as index 0; floorMod wraps around, e.g. with 3
        // accounts, 0 and -1 give 2.
        int at = Math.max(0, list.indexOf(account()));
        host.styleSelect(list.get(Math.floorMod(at + by, list.size())));
    }

    protected String accountName() {
        Models.Account selected = account();
        return selected == null ? "No account" : BankTab.nameOf(selected);
    }

    protected long balanceCents() {
        Models.Account selected = account();
        return selected == null ? 0 : selected.balanceCents();
    }

    protected String rollingBalance() {
        Models.Account selected = account();
        if (selected == null) {
            return Money.MASK;
        }
        if (Money.hidden()) {
            return Money.MASK;
        }
        // While the counter is still moving, a plain formatted amount is shown; once it reaches
        // the balance, the account's own display string is used.
        long shown = counter.value(selected.balanceCents());
        return shown == selected.balanceCents()
                ? Money.balance(selected.balanceCents(), selected.balanceDisplay())
                : Money.amount(shown);
    }

    protected String playerName() {
        String name = BankModClient.session().minecraftName();
        return name == null ? "you" : name;
    }

    protected List<Models.Entry> recentEntries() {
        Models.Account selected = account();
        if (selected == null) {
            return List.of();
        }
        BankState.Ledger ledger = BankModClient.state().ledger(selected.uuid());
        if (ledger == null && !selected.uuid().equals(ledgerAsked)) {
            ledgerAsked = selected.uuid();
            BankModClient.state().refreshLedger(selected.uuid(), false)
                    .whenComplete((done, error) -> host.styleRebuildLater());
        }
        return ledger == null ? List.of() : ledger.entries();
    }

    protected int waitingRequests() {
        return host.styleWaiting();
    }

    protected String status() {
        BankState.Accounts state = host.styleAccountsState();
        // Empty only when the accounts have loaded without a problem and the list is not empty.
        return state.problem() != null ? Problems.describe(state.problem(), state.bankMessage())
                : !state.loaded() ? "Opening your bank"
                : state.list().isEmpty() ? "No bank accounts yet" : "";
    }

    protected void utilities(int x, int y, int width, int height, int order) {
        // Third slot is Style when UI previews are on and Sign out otherwise; target ids follow
        // the same choice.
        String[] labels = {Money.hidden() ? "Show" : "Hide", "Settings", "Style", "Close"};
        Runnable[] actions = {host::styleToggleBalances, host::styleSettings,
                host::styleStyles, host::onClose};
        boolean previews = BankModClient.preferences().uiPreviews();
        if (!previews) {
            labels[2] = "Sign out";
            actions[2] = host::styleSignOut;
        }
        int[] slots = {0, 1, 2, 3};
        // The last button takes the leftover width, so rounding adds no gap; e.g. width 100 gives
        // slots of 22 and a last button of 100 - 75 = 25.
        int slotWidth = (width - (slots.length - 1) * 3) / slots.length;
        for (int i = 0; i < slots.length; i++) {
            int slot = slots[i];
            BankButton button = place(new BankButton(x + i * (slotWidth + 3), y,
                    i == slots.length - 1 ? width - i * (slotWidth + 3) : slotWidth,
                    height, Component.literal(labels[slot]), actions[slot]), order + i);
            host.styleTarget(new String[]{"balances", "settings",
                    (previews ? "styles" : "signout"), "close"}[slot], button);
        }
    }

    protected static String amountWord(Route route) {
        // Any route other than PAY or DEPOSIT reads "withdrawal".
        return route == Route.PAY ? "payment" : route == Route.DEPOSIT ? "deposit" : "withdrawal";
    }
}
