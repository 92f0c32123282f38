/*
 * A bank popup whose layout is rebuilt on each init from the session's phase: code entry, failure,
 * a working notice, or the ready page with an account column, a footer and a tab bar. Tick
 * compares the session phase and the preferred UI style with what was last built and rebuilds when
 * either differs; in the ready phase it also ticks the shown tab and reloads accounts every
 * REFRESH_TICKS ticks. When the session is ready and the style is not CURRENT, an Experience takes
 * over the frame, page box, drawing, scrolling and keys, and reaches back into this screen through
 * the package-private style* methods. The tab index, the selected account uuid, the account scroll
 * and the cached cards are kept across rebuilds.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;
import dev.bribeza.bankmod.core.Preferences;
import dev.bribeza.bankmod.core.UiStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * The bank as one page: accounts on the left; on the right a bar of tabs and the page
 * behind the selected one. Before the session is linked it shows the request-code entry,
 * progress or the failure instead.
 */
public final class BankScreen extends Screen {
    /**
     * Caps on the popup size; MAX_HEIGHT applies only in the ready phase.
     */
    private static final int MAX_WIDTH = 500;
    private static final int MAX_HEIGHT = 300;
    /** How long the popup takes to ease into place. */
    private static final long OPEN_NANOS = 180_000_000;
    /** Ticks between automatic refreshes of the accounts while the page stays open. */
    private static final int REFRESH_TICKS = 600;

    /**
     * Popup height cap for every phase other than READY, which has far less to show.
     */
    private static final int SMALL_HEIGHT = 168;
    /**
     * Serves both as the margin kept from the window edge and as the inner padding of the popup.
     */
    private static final int EDGE = 8;
    /**
     * Content begins HEADER + 4 pixels below the popup's top edge.
     */
    private static final int HEADER = 36;
    /**
     * Height of the footer band at the popup's bottom; footer buttons sit 5 pixels below its top.
     */
    private static final int FOOTER = 28;
    private static final int GAP = 6;
    /**
     * Height of one account card; cards are stacked with a 4 pixel gap, so each row takes CARD + 4
     * = 38 pixels.
     */
    private static final int CARD = 34;
    private static final int TAB = 16;
    /**
     * Static, so a new screen opens on the last tab shown; openTab and styleRoute write it.
     */
    private static int lastTab;

    /**
     * Compared with event.key() in keyPressed.
     */
    private static final int KEY_ENTER = 40;
    private static final int KEY_KEYPAD_ENTER = 88;
    private static final int KEY_DOWN = 81;
    private static final int KEY_UP = 82;

    private final Screen parent;
    private final BankSession session;
    private final BankState state;
    private final Preferences preferences;
    private final TextCache text = new TextCache();

    /**
     * Taken once at construction, so a rebuild through init does not restart the opening ease.
     */
    private final long openedNanos = System.nanoTime();
    /**
     * The phase the widgets were last built for; null until the first init, which is how init
     * recognises its first build.
     */
    private BankSession.Phase shownPhase;
    /**
     * The order is relied on by index: 1 is the MoveTab and 6 the ReservedTab in openMoney, tick,
     * select, styleMove and styleReserved.
     */
    private final List<BankTab> tabs = List.of(
            new ActivityTab(), new MoveTab(), new RequestsTab(),
            new DebtsTab(), new BondsTab(), new GamesTab(), new ReservedTab());
    private int tab = lastTab;
    private EditBox codeBox;
    /**
     * Non-null only while the session is READY and the chosen style is not UiStyle.CURRENT.
     */
    private Experience experience;
    private UiStyle shownStyle;
    /**
     * Button centres that styleTarget(String) looks up by id; emptied on every init and refilled
     * with "tab-i" entries and whatever styleTarget(String, BankButton) adds.
     */
    private final Map<String, BankButton> styleTargets = new HashMap<>();

    /**
     * Kept across rebuilds; selected() resolves it against the current account list.
     */
    private String selectedUuid;
    /**
     * Index of the first account card shown in the column.
     */
    private int accountScroll;
    /**
     * Ticks spent in READY since the last automatic refresh; switching tabs resets it.
     */
    private int sinceRefresh;
    /**
     * The card cache is valid only for this exact list object and balance visibility; init sets it
     * to null to force a re-measure.
     */
    private List<Models.Account> cardsSource;
    private boolean cardsHidden;
    private List<Card> cards = List.of();
    private int popX, popY, popW, popH;
    private int contentX, contentWidth, contentTop, contentBottom, footerTop;
    private int columnWidth, panelX, panelWidth;
    /**
     * Filled in by init so that drawing does not translate these on every frame.
     */
    private String overline, institution, loadingText, accountsTitle,
            chipLinked, chipUnlinked, failedTitle, workingTitle, codeTitle;

    /**
     * One account card, measured once and reused until the accounts or the balance
     * visibility change.
     */
    private record Card(String uuid, String name, String number, String balance,
                        int balanceX, String tag, int tagX, int tagColor) {
    }

    /**
     * Only takes the shared session, state and preferences; widgets, geometry and the first load
     * happen in init.
     */
    public BankScreen(Screen parent) {
        super(Component.translatable("bankmod.title"));
        this.parent = parent;
        this.session = BankModClient.session();
        this.state = BankModClient.state();
        this.preferences = BankModClient.preferences();
    }

    /**
     * Runs on the first build and on every rebuildWidgets, so everything here must tolerate
     * repeated calls.
     */
    @Override
    protected void init() {
        // Sizes and translations may differ since the last build, so cached measurements are
        // dropped.
        text.clear();
        boolean firstBuild = shownPhase == null;
        shownPhase = session.phase();
        boolean ready = shownPhase == BankSession.Phase.READY;
        // A style change drops the old experience so a new one is created below.
        if (shownStyle != preferences.uiStyle()) experience = null;
        shownStyle = preferences.uiStyle();
        styleTargets.clear();
        if (ready && shownStyle != UiStyle.CURRENT) {
            // startTab is applied only when an experience is created, so later rebuilds keep the
            // tab the user moved to.
            if (experience == null) {
                experience = Experiences.create(this, shownStyle);
                tab = experience.startTab();
            }
        } else experience = null;
        // For a 640x360 window in READY: popW = min(500, 624) = 500, popH = min(300, 344) = 300,
        // popX = 70, popY = 30.
        popW = Math.min(MAX_WIDTH, width - EDGE * 2);
        popH = Math.min(ready ? MAX_HEIGHT : SMALL_HEIGHT, height - EDGE * 2);
        popX = (width - popW) / 2;
        popY = (height - popH) / 2;
        contentX = popX + EDGE;
        contentWidth = popW - EDGE * 2;
        contentTop = popY + HEADER + 4;
        footerTop = popY + popH - FOOTER;
        contentBottom = footerTop - 2;
        // The accounts column takes about a third of the content width, kept between 120 and 180.
        columnWidth = Math.max(120, Math.min(180, contentWidth * 36 / 100));
        panelX = contentX + columnWidth + GAP;
        panelWidth = contentWidth - columnWidth - GAP;
        // Only position, width and footer follow the experience's frame; contentTop, contentBottom
        // and the column and panel values stay as computed from the default popup.
        if (experience != null) {
            experience.build(width, height);
            Experience.Box frame = experience.frame();
            popX = frame.x(); popY = frame.y(); popW = frame.width(); popH = frame.height();
            contentX = popX + EDGE;
            contentWidth = popW - EDGE * 2;
            footerTop = popY + popH - FOOTER;
        }

        // Translated once per build rather than on every frame.
        cardsSource = null;
        overline = BankSkin.overline(Component.translatable("bankmod.masthead"));
        institution = tr("bankmod.institution");
        loadingText = tr("bankmod.loading");
        accountsTitle = tr("bankmod.accounts");
        chipLinked = linkedChip();
        chipUnlinked = tr("bankmod.status.unlinked");
        failedTitle = tr("bankmod.failed.title");
        workingTitle = tr("bankmod.working.title");
        codeTitle = tr("bankmod.code.title");

        // Only the first build starts work: READY loads accounts without forcing, ENTER_CODE waits
        // for the user, and any other phase starts the session; rebuilds never restart it.
        if (firstBuild) {
            if (shownPhase == BankSession.Phase.READY) {
                loadAccounts(false);
            } else if (shownPhase != BankSession.Phase.ENTER_CODE) {
                session.start();
            }
        }
        // The previous box belongs to the cleared widget set; only initCode sets a new one, and
        // submitCode and typeCode check for null.
        codeBox = null;
        switch (shownPhase) {
            case ENTER_CODE -> initCode();
            case FAILED -> initFailed();
            case READY -> initReady();
            // The working phase offers only a close button while drawMessage shows progress.
            default -> addFooter(List.of(new FooterButton("bankmod.close", this::onClose, false)));
        }
    }

    /** A translation flattened to a plain String. */
    private String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private record FooterButton(String key, Runnable action, boolean primary) {
    }

    /**
     * Lays the footer buttons out in a centred row, squeezing widths and gaps together when
     * the row would not fit the content width.
     */
    private void addFooter(List<FooterButton> buttons) {
        // Each button is at least 56 wide or its label plus 16, and total starts with the 4 pixel
        // gaps between buttons.
        int[] widths = new int[buttons.size()];
        int total = (buttons.size() - 1) * 4;
        for (int i = 0; i < buttons.size(); i++) {
            widths[i] = Math.max(56, font.width(Component.translatable(buttons.get(i).key())) + 16);
            total += widths[i];
        }
        // Example: widths 60, 56 and 80 plus two gaps give 204; with contentWidth 150 the squeeze
        // is about 0.735, giving widths 44, 41 and 58 and gaps of 2.
        double squeeze = total > contentWidth ? (double) contentWidth / total : 1;
        int x = popX + popW / 2 - (int) (total * squeeze) / 2;
        for (int i = 0; i < buttons.size(); i++) {
            FooterButton spec = buttons.get(i);
            int w = (int) (widths[i] * squeeze);
            BankButton button = addRenderableWidget(new BankButton(x, footerTop + 5, w, 18,
                    Component.translatable(spec.key()), spec.action()));
            button.setPrimary(spec.primary());
            x += w + (int) (4 * squeeze);
        }
    }

    /**
     * The borderless edit box is placed inside the 120x20 field that drawCode paints at contentTop
     * + 20, so the field shows as its frame.
     */
    private void initCode() {
        int mid = popX + popW / 2;
        codeBox = addRenderableWidget(Inputs.box(font, mid - 55, contentTop + 26, 110, 9, "bankmod.code.box"));
        codeBox.setBordered(false);
        codeBox.setTextColor(BankPalette.INK);
        codeBox.setHint(Component.literal("ABC-123").withColor(BankPalette.FAINT));
        setInitialFocus(codeBox);
        // Two buttons of up to 130 pixels each sit on either side of the centre with 4 pixels
        // between them.
        int half = Math.min(130, (contentWidth - 4) / 2);
        BankButton link = addRenderableWidget(new BankButton(mid - half - 2, contentTop + 66, half, 20,
                        Component.translatable("bankmod.code.link"), this::submitCode));
        link.setPrimary(true);
        addRenderableWidget(new BankButton(mid + 2, contentTop + 66, half, 20,
                Component.translatable("bankmod.code.again"), () -> watch(session.restartLink())));
        addFooter(List.of(new FooterButton("bankmod.close", this::onClose, false)));
    }

    /**
     * Retry goes through watch so the screen shows work in progress until the session reports a
     * new phase.
     */
    private void initFailed() {
        addFooter(List.of(
                new FooterButton("bankmod.retry", () -> watch(session.start()), true),
                new FooterButton("bankmod.close", this::onClose, false)));
    }

    /**
     * With an experience, no footer or tab bar is built here: the current tab opens in the
     * experience's page box, or, when there is no page box, only the money tab opens and it is
     * given the whole frame.
     */
    private void initReady() {
        if (experience != null) {
            Experience.Box body = experience.pageBox();
            if (body != null) {
                tabs.get(tab).open(new BankTab.Area(body.x(), body.y(), body.width(), body.height(),
                        font, this::addRenderableWidget, this::rebuildKeepingFocus, text),
                        selected(state.accounts().list()));
            } else if (tab == 1) {
                tabs.get(1).open(new BankTab.Area(popX, popY, popW, popH,
                        font, this::addRenderableWidget, this::rebuildKeepingFocus, text),
                        selected(state.accounts().list()));
            }
            return;
        }
        // Close is the primary footer button; the styles entry appears only when previews are
        // enabled.
        List<FooterButton> footer = new ArrayList<>();
        footer.add(new FooterButton(preferences.balancesHidden()
                ? "bankmod.balances.show" : "bankmod.balances.hide", this::toggleBalances, false));
        footer.add(new FooterButton("bankmod.settings",
                () -> minecraft.gui.setScreen(new BankSettingsScreen(this)), false));
        if (preferences.uiPreviews()) {
            footer.add(new FooterButton("bankmod.styles",
                    () -> minecraft.gui.setScreen(new UiStyleScreen(this)), false));
        }
        footer.add(new FooterButton("bankmod.signout", this::signOut, false));
        footer.add(new FooterButton("bankmod.close", this::onClose, true));
        addFooter(footer);

        // Each tab is its own label; they share the panel's width in proportion to that
        // label, so a language that speaks longer does not push the last ones off the panel.
        int[] widths = new int[tabs.size()];
        int natural = 0;
        for (int i = 0; i < tabs.size(); i++) {
            widths[i] = font.width(Component.translatable(tabs.get(i).titleKey())) + 12;
            natural += widths[i];
        }
        double scale = (double) panelWidth / natural;
        int x = panelX;
        // Counted once per build; the badge changes only when widgets are rebuilt.
        int waiting = waitingRequests();
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            // The last tab takes whatever is left, so rounding down never leaves a gap at the
            // panel's right edge.
            int w = i == tabs.size() - 1 ? panelX + panelWidth - x : (int) (widths[i] * scale);
            TabButton button = addRenderableWidget(new TabButton(x, contentTop, w, TAB,
                    Component.translatable(tabs.get(i).titleKey()), i == tab,
                    tabs.get(i) instanceof RequestsTab ? waiting : 0, () -> openTab(index)));
            styleTargets.put("tab-" + i, button);
            x += w;
        }
        // The tab is reopened on every rebuild with the area below the bar and the account
        // selected now.
        tabs.get(tab).open(tabArea(), selected(state.accounts().list()));
    }

    /**
     * Starts 2 pixels below the tab bar and reaches contentBottom; tabs get rebuildKeepingFocus to
     * request a rebuild themselves.
     */
    private BankTab.Area tabArea() {
        int top = contentTop + TAB + 2;
        return new BankTab.Area(panelX, top, panelWidth, contentBottom - top,
                font, this::addRenderableWidget, this::rebuildKeepingFocus, text);
    }

    /** How many incoming requests are still waiting on a reply, for the tab to show. */
    private int waitingRequests() {
        Models.PaymentRequests fetched = state.paymentRequests().value();
        // No payment requests fetched yet counts as nothing waiting.
        if (fetched == null) return 0;
        int open = 0;
        for (Models.PaymentRequest request : fetched.incoming()) {
            if (request.pending()) open++;
        }
        return open;
    }

    /** Opens the shared money page in the mode the caller wants. */
    void openMoney(MoveTab.Mode mode) {
        if (experience != null) {
            experience.goMoney(mode);
            return;
        }
        MoveTab.show(mode);
        if (tab == 1) rebuildWidgets();
        else openTab(1);
    }

    /**
     * Indexes out of range are ignored, and so is the current tab unless an experience is active,
     * which lets an experience reopen the same tab to rebuild it.
     */
    void openTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        if (index == tab && experience == null) return;
        tab = index;
        lastTab = index;
        sinceRefresh = 0;
        rebuildWidgets();
        tabs.get(tab).load(false);
    }

    /** Re-creates this screen's widgets in place, returning focus to the edit box that had it. */
    private void rebuildKeepingFocus() {
        if (minecraft == null || minecraft.gui.screen() != this) return;
        String focused = getFocused() instanceof EditBox box ? box.getMessage().getString() : null;
        rebuildWidgets();
        if (focused == null) return;
        for (GuiEventListener widget : children()) {
            if (widget instanceof EditBox box && box.getMessage().getString().equals(focused)) {
                setFocused(box);
                box.moveCursorToEnd(false);
                return;
            }
        }
    }

    @Override
    public void tick() {
        BankSession.Phase now = session.phase();
        if (now != shownPhase) {
            BankSession.Phase before = shownPhase;
            shownPhase = now;
            if (now == BankSession.Phase.READY && before != BankSession.Phase.READY) {
                loadAccounts(true);
            }
            rebuildWidgets();
            return;
        }
        if (shownStyle != preferences.uiStyle()) {
            rebuildWidgets();
            return;
        }
        if (now != BankSession.Phase.READY) return;
        tabs.get(tab).tick();
        // The money tab keeps ticking behind another tab while MoveTab.watching() reports true,
        // but only once it has been opened and so has an area.
        if (tab != 1 && MoveTab.watching() && tabs.get(1).area != null) tabs.get(1).tick();
        if (experience != null) experience.tick();
        // At REFRESH_TICKS = 600 the accounts reload with force set.
        if (++sinceRefresh >= REFRESH_TICKS) {
            sinceRefresh = 0;
            loadAccounts(true);
        }
    }

    /**
     * Completion, successful or not, runs tick on the client through minecraft.execute, so the new
     * phase is picked up at once rather than waiting for the next tick.
     */
    private void watch(CompletableFuture<BankSession.Phase> step) {
        rebuildWidgets();
        // Set after the rebuild, which reads the session's phase: a step that already ended is
        // still seen by tick as a change.
        shownPhase = BankSession.Phase.WORKING;
        step.whenComplete((p, t) -> minecraft.execute(this::tick));
    }

    /**
     * A code that is empty after trimming is not sent.
     */
    private void submitCode() {
        if (codeBox == null) return;
        String value = codeBox.getValue().trim();
        if (value.isEmpty()) return;
        watch(session.submitCode(value));
    }

    /** Fills in a request code and submits it. */
    void typeCode(String code) {
        if (codeBox == null) return;
        codeBox.setValue(code);
        submitCode();
    }

    /** The index of the tab of the given type, or -1. */
    int tabIndex(Class<? extends BankTab> page) {
        for (int i = 0; i < tabs.size(); i++) {
            if (page.isInstance(tabs.get(i))) return i;
        }
        return -1;
    }

    /** The tab now showing. */
    BankTab currentTab() {
        return tabs.get(tab);
    }

    /** The centre of the card for the account at {@code offset} in the list. */
    int[] cardCentre(int offset) {
        int y = contentTop + 22 + (offset - accountScroll) * (CARD + 4);
        return new int[] { contentX + columnWidth / 2, y + CARD / 2 };
    }

    /**
     * The rebuild flips the footer label and, because init clears cardsSource, makes the cards be
     * measured again.
     */
    private void toggleBalances() {
        preferences.hideBalances(!preferences.balancesHidden());
        rebuildWidgets();
    }

    /**
     * whenComplete runs on success and on failure alike, so the screen closes either way, on the
     * client thread.
     */
    private void signOut() {
        session.signOut().whenComplete((v, t) -> minecraft.execute(this::onClose));
    }

    /**
     * A null result, which includes an exceptional completion, is ignored. Rebuilding and
     * reloading the tab are skipped if the session left READY while the request was running, and
     * the tab reload uses the same force flag.
     */
    private void loadAccounts(boolean force) {
        state.refreshAccounts(force).whenComplete((result, t) -> minecraft.execute(() -> {
            if (result == null) return;
            // The bank no longer accepts this device: start linking again.
            if ("device".equals(result.problem())) {
                watch(session.start());
                return;
            }
            if (session.phase() == BankSession.Phase.READY) {
                rebuildKeepingFocus();
                tabs.get(tab).load(force);
            }
        }));
        // Keep the waiting-requests count on the tab current as well.
        state.refreshPaymentRequests(force);
    }

    /**
     * Has a side effect: when the remembered uuid is missing from the list, the preferences pick a
     * fallback and it becomes the selection, or the selection is cleared if the pick is null.
     */
    private Models.Account selected(List<Models.Account> list) {
        if (selectedUuid != null) {
            for (Models.Account account : list) {
                if (account.uuid().equals(selectedUuid)) return account;
            }
        }
        Models.Account fallback = preferences.pick(list);
        selectedUuid = fallback == null ? null : fallback.uuid();
        return fallback;
    }

    /**
     * Choosing the selected account again does nothing. Otherwise the choice is saved, the current
     * tab and the money tab are told (the money tab once, even when it is current), and the page
     * is rebuilt and reloaded.
     */
    private void select(Models.Account account) {
        if (account.uuid().equals(selectedUuid)) return;
        selectedUuid = account.uuid();
        preferences.chooseAccount(account.uuid());
        tabs.get(tab).accountChanged();
        if (tab != 1) tabs.get(1).accountChanged();
        rebuildKeepingFocus();
        tabs.get(tab).load(false);
    }

    private String describe(BankSession.Problem problem) {
        return problem == null ? tr("bankmod.problem.unknown") : describe(problem.reason(), problem.message());
    }

    private String describe(String reason, String message) {
        return Problems.describe(reason, message);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float t = BankSkin.easeOut((System.nanoTime() - openedNanos) / (float) OPEN_NANOS);
        g.fill(0, 0, width, height, BankSkin.fade(0xFF0A0907, 0.45 * t));
        g.pose().pushMatrix();
        // The refined style is not slid into place.
        if (!(experience instanceof RefinedExperience)) {
            g.pose().translate(0, Math.round((1 - t) * 6));
        }
        // The experience draws everything itself in READY; the selected account is handed to the
        // tab first, then the widgets are drawn over it.
        if (experience != null && shownPhase == BankSession.Phase.READY) {
            tabs.get(tab).account = selected(state.accounts().list());
            experience.render(g, mouseX, mouseY);
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            g.pose().popMatrix();
            return;
        }
        // Default drawing: shadow and panel, header, the body for the phase, then the widgets on
        // top.
        BankSkin.shadow(g, popX, popY, popW, popH);
        BankSkin.panel(g, popX, popY, popW, popH, BankPalette.GOLD_DIM);
        drawHeader(g);
        switch (shownPhase) {
            case ENTER_CODE -> drawCode(g);
            case FAILED -> drawMessage(g, failedTitle,
                    describe(session.problem()), BankPalette.DANGER, false);
            case READY -> drawReady(g, mouseX, mouseY);
            default -> drawMessage(g, workingTitle, "", BankPalette.MUTED, true);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.pose().popMatrix();
    }

    /**
     * The institution name is clipped to the space between the seal's text column and the chip
     * plus 8 pixels.
     */
    private void drawHeader(GuiGraphicsExtractor g) {
        int top = popY + 8;
        int right = popX + popW - EDGE;
        Seal.draw(g, contentX, top, 22);
        g.text(font, overline, contentX + 28, top + 1, BankPalette.GOLD_BRIGHT, false);
        boolean linked = shownPhase == BankSession.Phase.READY;
        // A linked session shows the player's name in the chip.
        String chip = linked ? chipLinked : chipUnlinked;
        int chipWidth = BankSkin.chip(g, font, right, top + 4,
                chip, linked ? BankPalette.GOLD_BRIGHT : BankPalette.MUTED, linked ? BankPalette.GOLD_DIM : BankPalette.EDGE);
        g.text(font, text.clip(font, institution, right - chipWidth - 8 - (contentX + 28)),
                contentX + 28, top + 12, BankPalette.INK, false);
    }

    private String linkedChip() {
        String name = session.minecraftName();
        return name != null ? name : tr("bankmod.status.linked");
    }

    private void titledPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, String title) {
        g.fill(x, y, x + w, y + h, BankPalette.INSET);
        g.outline(x, y, w, h, BankPalette.EDGE_SOFT);
        g.text(font, title, x + 7, y + 7, BankPalette.GOLD, false);
    }

    /**
     * Lines wrap to contentWidth - 16, stacked 10 apart and starting at contentTop + 28, and stop
     * once the next would start below contentBottom - 10; the dot next to the heading marks
     * ongoing work.
     */
    private void drawMessage(GuiGraphicsExtractor g, String heading, String message,
                             int color, boolean waiting) {
        int mid = popX + popW / 2;
        g.centeredText(font, heading, mid, contentTop + 10, BankPalette.GOLD);
        if (waiting) BankSkin.dot(g, mid + font.width(heading) / 2 + 6, contentTop + 12, BankPalette.GOLD, true);
        if (message.isEmpty()) return;
        int y = contentTop + 28;
        for (FormattedCharSequence line : text.wrap(font, message, contentWidth - 16)) {
            if (y > contentBottom - 10) break;
            g.centeredText(font, line, mid, y, color);
            y += 10;
        }
    }

    /**
     * The code problem is drawn on a single clipped line below the buttons' row of text; other
     * problems use the shared description.
     */
    private void drawCode(GuiGraphicsExtractor g) {
        int mid = popX + popW / 2;
        g.centeredText(font, codeTitle, mid, contentTop + 4, BankPalette.GOLD);
        BankSkin.field(g, mid - 60, contentTop + 20, 120, 20, codeBox != null && codeBox.isFocused());
        BankSession.Problem problem = session.problem();
        if (problem == null) return;
        // A rejected code says how many tries are left.
        String line = "code".equals(problem.reason())
                ? tr("bankmod.problem.code", session.attemptsLeft())
                : describe(problem);
        g.centeredText(font, text.clip(font, line, contentWidth - 16), mid, contentTop + 49, BankPalette.WARNING);
    }

    /**
     * The accounts column is drawn first, then the page surface from the bottom of the tab bar,
     * then the tab itself.
     */
    private void drawReady(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        BankState.Accounts snapshot = state.accounts();
        Models.Account account = selected(snapshot.list());
        drawAccounts(g, snapshot, account, mouseX, mouseY);

        // The page gets everything past the column: the tab bar and its surface.
        g.fill(panelX, contentTop + TAB, panelX + panelWidth, contentBottom, BankPalette.INSET);
        g.outline(panelX, contentTop + TAB, panelWidth, contentBottom - contentTop - TAB, BankPalette.EDGE_SOFT);
        tabs.get(tab).account = account;
        tabs.get(tab).draw(g, mouseX, mouseY);

        // Bank problems go to the bottom of the accounts column: lines start 24 above
        // contentBottom and the third would pass contentBottom - 6, so at most two show.
        if (snapshot.problem() != null) {
            String message = describe(snapshot.problem(), snapshot.bankMessage());
            int y = contentBottom - 24;
            for (FormattedCharSequence line : text.wrap(font, message, columnWidth - 12)) {
                if (y > contentBottom - 6) break;
                g.text(font, line, contentX + 6, y, BankPalette.WARNING, false);
                y += 10;
            }
        }
    }

    /**
     * Example: 250 pixels of content give (250 - 26) / 38 = 5 cards; at least one is reported so
     * scrolling maths never divides the column into nothing.
     */
    private int visibleCards() {
        return Math.max(1, (contentBottom - contentTop - 26) / (CARD + 4));
    }

    /**
     * An empty list shows either the loading text or the no-accounts text, decided by whether the
     * accounts have been loaded.
     */
    private void drawAccounts(GuiGraphicsExtractor g, BankState.Accounts snapshot,
                              Models.Account account, int mouseX, int mouseY) {
        titledPanel(g, contentX, contentTop, columnWidth, contentBottom - contentTop, accountsTitle);
        List<Models.Account> list = snapshot.list();
        int pad = 5;
        int inner = columnWidth - pad * 2;
        if (list.isEmpty()) {
            String empty = snapshot.loaded() ? tr("bankmod.accounts.none") : loadingText;
            int y = contentTop + 24;
            for (FormattedCharSequence line : text.wrap(font, empty, inner)) {
                g.text(font, line, contentX + pad + 2, y, BankPalette.FAINT, false);
                y += 10;
            }
            return;
        }
        int top = contentTop + 22;
        List<Card> built = cards(list, contentX + pad, inner);
        // The scroll is pulled back if the list shrank: 7 cards with 5 visible allow at most 2.
        accountScroll = Math.min(accountScroll, Math.max(0, built.size() - visibleCards()));
        // Cards are measured only when the accounts or the balance visibility change.
        for (int i = 0; i < visibleCards() && accountScroll + i < built.size(); i++) {
            Card card = built.get(accountScroll + i);
            int y = top + i * (CARD + 4);
            boolean hovered = mouseX >= contentX + pad && mouseX < contentX + pad + inner
                    && mouseY >= y && mouseY < y + CARD;
            boolean current = account != null && card.uuid().equals(account.uuid());
            g.fill(contentX + pad, y, contentX + pad + inner, y + CARD, hovered ? BankPalette.INSET_HOVER : BankPalette.PANEL);
            g.outline(contentX + pad, y, inner, CARD, current ? BankPalette.GOLD_BRIGHT : BankPalette.EDGE_SOFT);
            g.text(font, card.name(), contentX + pad + 5, y + 5, BankPalette.INK, false);
            g.text(font, card.number(), contentX + pad + 5, y + 20, BankPalette.MUTED, false);
            g.text(font, card.balance(), card.balanceX(), y + 20, BankPalette.GOLD, false);
            if (card.tag() != null) g.text(font, card.tag(), card.tagX(), y + 5, card.tagColor(), false);
        }
    }

    /**
     * The cache is reused only for the same list object (compared with ==) and the same hidden
     * flag; any new list from state re-measures every card.
     */
    private List<Card> cards(List<Models.Account> list, int x, int inner) {
        boolean hidden = Money.hidden();
        if (list == cardsSource && hidden == cardsHidden) return cards;
        List<Card> built = new ArrayList<>(list.size());
        for (Models.Account account : list) {
            String balance = Money.balance(account.balanceCents(), account.balanceDisplay());
            // A viewer role wins over a non-active status; the status tag's translation key is
            // built from the status string itself.
            String tag = "viewer".equals(account.role()) ? tr("bankmod.role.viewer")
                    : account.status() != null && !"active".equals(account.status())
                    ? tr("bankmod.account.status." + account.status()) : null;
            // Example: a tag 30 wide gives tagWidth 36, so the name is clipped to inner - 46 and
            // the tag ends 5 pixels in from the card's right edge, as does the balance.
            int tagWidth = tag == null ? 0 : text.width(font, tag) + 6;
            built.add(new Card(account.uuid(),
                    text.clip(font, nameOf(account), inner - 10 - tagWidth),
                    tr("bankmod.account.number", account.number()),
                    balance, x + inner - 5 - text.width(font, balance),
                    tag, x + inner - 5 - (tagWidth - 6),
                    "viewer".equals(account.role()) ? BankPalette.MUTED : BankPalette.WARNING));
        }
        cards = built;
        cardsSource = list;
        cardsHidden = hidden;
        return cards;
    }

    /**
     * A missing or blank name falls back to untranslated "Account " followed by the number.
     */
    private static String nameOf(Models.Account account) {
        return account.name() != null && !account.name().isBlank()
                ? account.name() : "Account " + account.number();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        double mouseX = event.x();
        double mouseY = event.y();
        if (mouseX < popX || mouseX >= popX + popW || mouseY < popY || mouseY >= popY + popH) {
            onClose();
            return true;
        }
        // Past this point only READY and mouse button index 1 are handled.
        if (shownPhase != BankSession.Phase.READY || event.button() != 1) return false;
        if (experience != null) {
            Experience.Box body = experience.pageBox();
            if (body != null && body.contains(mouseX, mouseY) && tabs.get(tab).clicked(mouseX, mouseY)) {
                playClick();
                return true;
            }
            return false;
        }
        if (mouseX >= panelX && tabs.get(tab).clicked(mouseX, mouseY)) {
            playClick();
            return true;
        }
        int top = contentTop + 22;
        int pad = 5;
        int inner = columnWidth - pad * 2;
        if (mouseX < contentX + pad || mouseX >= contentX + pad + inner
                || mouseY < top || mouseY >= contentBottom) return false;
        // Example: 80 pixels below the first card gives 80 % 38 = 4, inside row 2, so index
        // accountScroll + 2; 36 pixels gives 36 % 38 = 36, which lands in the gap and selects
        // nothing.
        int offset = (int) (mouseY - top);
        if (offset % (CARD + 4) >= CARD) return false;
        int index = accountScroll + offset / (CARD + 4);
        List<Models.Account> all = state.accounts().list();
        if (offset / (CARD + 4) >= visibleCards() || index >= all.size()) return false;
        select(all.get(index));
        playClick();
        return true;
    }

    private void playClick() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (shownPhase != BankSession.Phase.READY) return false;
        int direction = (int) -Math.signum(scrollY);
        if (experience != null) {
            Experience.Box body = experience.pageBox();
            if (body != null && body.contains(mouseX, mouseY)) {
                tabs.get(tab).scrolled(mouseX, mouseY, direction);
            } else {
                experience.scrolled(mouseX, mouseY, direction);
            }
            return true;
        }
        if (mouseX < panelX) {
            // The column scroll stays within 0 to list size minus visible cards.
            int limit = Math.max(0, state.accounts().list().size() - visibleCards());
            accountScroll = Math.max(0, Math.min(limit, accountScroll + direction));
        } else {
            tabs.get(tab).scrolled(mouseX, mouseY, direction);
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (experience != null && shownPhase == BankSession.Phase.READY && experience.keyPressed(event)) {
            return true;
        }
        if (shownPhase == BankSession.Phase.ENTER_CODE && (event.key() == KEY_ENTER || event.key() == KEY_KEYPAD_ENTER)) {
            submitCode();
            return true;
        }
        List<Models.Account> list = state.accounts().list();
        // Up and down move the selection only when no widget has focus, and are consumed even at
        // either end of the list.
        if (shownPhase == BankSession.Phase.READY && !list.isEmpty() && getFocused() == null
                && (event.key() == KEY_DOWN || event.key() == KEY_UP)) {
            // A null selection gives indexOf -1, which is clamped to the first account.
            int index = Math.max(0, list.indexOf(selected(list)));
            int next = Math.max(0, Math.min(list.size() - 1, index + (event.key() == KEY_DOWN ? 1 : -1)));
            if (next != index) {
                select(list.get(next));
                // Keeps the new card in view: with 5 visible, scroll 0 and next 5, the scroll
                // becomes 1.
                if (next < accountScroll) accountScroll = next;
                if (next >= accountScroll + visibleCards()) accountScroll = next - visibleCards() + 1;
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * The style* methods expose this screen's state and actions to other code in the package.
     */
    int styleTab() { return tab; }

    String styleTabLabel(int index) { return tr(tabs.get(index).titleKey()); }

    Font styleFont() { return font; }

    List<Models.Account> styleAccounts() { return state.accounts().list(); }

    BankState.Accounts styleAccountsState() { return state.accounts(); }

    Models.Account styleAccount() { return selected(state.accounts().list()); }

    void styleSelect(Models.Account account) { select(account); }

    void styleAdd(AbstractWidget widget) { addRenderableWidget(widget); }

    void styleTarget(String id, BankButton button) { styleTargets.putIfAbsent(id, button); }

    /**
     * Returns the centre of the recorded button, or null if no button has that id.
     */
    int[] styleTarget(String id) {
        BankButton button = styleTargets.get(id);
        return button == null ? null : new int[] { button.getX() + button.getWidth() / 2,
                button.getY() + button.getHeight() / 2 };
    }

    /**
     * Wraps from the last account to the first; with no selection indexOf gives -1 and the first
     * account is chosen.
     */
    void styleCycleAccount() {
        List<Models.Account> list = state.accounts().list();
        if (!list.isEmpty()) select(list.get((list.indexOf(styleAccount()) + 1) % list.size()));
    }

    void styleReserved() {
        // Without an experience this opens index 6, the ReservedTab in the tab list.
        if (experience != null) experience.go(Experience.Route.RESERVED);
        else openTab(6);
    }

    void styleSettings() { minecraft.gui.setScreen(new BankSettingsScreen(this)); }

    void styleStyles() {
        if (preferences.uiPreviews()) minecraft.gui.setScreen(new UiStyleScreen(this));
    }

    void styleToggleBalances() { toggleBalances(); }

    void styleSignOut() { signOut(); }

    void styleRefresh() { loadAccounts(true); }

    void styleRebuild() { rebuildKeepingFocus(); }

    void styleFocus(EditBox box) { setFocused(box); }

    /**
     * Hands the rebuild to minecraft.execute instead of rebuilding inside the current call.
     */
    void styleRebuildLater() { minecraft.execute(this::rebuildKeepingFocus); }

    int styleWaiting() { return waitingRequests(); }

    Experience styleExperience() { return experience; }

    /**
     * The cast holds because index 1 of the tab list is the MoveTab; its account is refreshed
     * before it is returned.
     */
    MoveTab styleMove() {
        MoveTab move = (MoveTab) tabs.get(1);
        move.account = selected(state.accounts().list());
        return move;
    }

    /**
     * Unlike openTab, the index is clamped rather than rejected and the current tab is rebuilt
     * too. The tab is loaded only where initReady opens it: tab 1, no experience, or an experience
     * with a page box.
     */
    void styleRoute(int index) {
        tab = Math.max(0, Math.min(tabs.size() - 1, index));
        lastTab = tab;
        sinceRefresh = 0;
        rebuildWidgets();
        if (tab == 1 || experience == null || experience.pageBox() != null) {
            tabs.get(tab).load(false);
        }
    }

    void styleDrawTab(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        tabs.get(tab).account = styleAccount();
        tabs.get(tab).draw(g, mouseX, mouseY);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (experience != null && shownPhase == BankSession.Phase.READY
                && !(getFocused() instanceof EditBox) && experience.charTyped(event.codepoint())) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
