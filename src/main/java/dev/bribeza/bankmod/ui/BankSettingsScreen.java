/*
 * Builds a settings popup as a flat list of Setting rows (toggles, one-shot actions, the
 * key-binding row, per-account scoreboard checkboxes and text-only rows), then shows only the
 * slice that fits at the current scroll offset. init rebuilds the list from preferences, the
 * current account snapshot and the session phase. It then computes the popup geometry and adds
 * widgets for the visible rows, while extractRenderState draws labels and hints for the same
 * slice. Every change of state goes through rebuildWidgets, which runs init again: a toggle, a
 * scroll step, a captured key, or new account or session data seen in tick. While listening is
 * set, keyPressed takes the next key for the open-screen key mapping.
 */
package dev.bribeza.bankmod.ui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;
import dev.bribeza.bankmod.core.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Settings popup with toggles, actions and per-account scoreboard choices. */
public final class BankSettingsScreen extends Screen {
    /**
     * Widest the popup gets; a narrower window shrinks it to the window width minus 16.
     */
    private static final int MAX_WIDTH = 320;
    private static final int HEADER = 36;
    private static final int FOOTER = 28;
    private static final int ROW = 26;
    /**
     * Width of the control column at the right edge of each row.
     */
    private static final int BUTTON = 84;

    /**
     * Which fields are filled picks the widget init adds, checked in this order: key, action,
     * checkbox, then a non-null on. A row with none of them is text-only, like the scoreboard
     * accounts header.
     */
    private record Setting(String label, String hint, BooleanSupplier on,
                           Consumer<Boolean> set, Runnable action, boolean key, boolean checkbox) {}

    private final Screen parent;
    private final Preferences preferences;
    private final List<Setting> settings = new ArrayList<>();
    /**
     * True from a click on the key button until the next key press; it changes the key button's
     * label and which button is primary.
     */
    private boolean listening;
    /**
     * Index of the first visible row; clamped in init and in mouseScrolled.
     */
    private int scroll;
    /**
     * Geometry set in init and reused by rowButton, visibleRows and rendering, so those give
     * sensible values only after init has run.
     */
    private int popX, popY, popW, popH, contentX, contentWidth, contentTop, footerTop;
    private String overline, title;
    /**
     * Kept so tick can compare it by reference with the live state and spot new account data or a
     * change of session phase.
     */
    private BankState.Accounts accountSnapshot;
    private BankSession.Phase sessionPhase;
    /**
     * A field that init never resets, so refreshAccounts is asked at most once per screen instance
     * even though init reruns on every rebuild.
     */
    private boolean requestedAccounts;

    public BankSettingsScreen(Screen parent) {
        super(Component.translatable("bankmod.settings.title"));
        this.parent = parent;
        this.preferences = BankModClient.preferences();
    }

    /**
     * Label and hint come from keys built from the short key; for example "notify" gives
     * bankmod.settings.notify and bankmod.settings.notify.hint.
     */
    private void toggle(String key, BooleanSupplier on, Consumer<Boolean> set) {
        settings.add(new Setting(tr("bankmod.settings." + key),
                tr("bankmod.settings." + key + ".hint"), on, set, null, false, false));
    }

    @Override
    protected void init() {
        // Needed because init runs again on every rebuild; without it every row would be added a
        // second time.
        settings.clear();
        toggle("inventory", preferences::inventoryCard, preferences::inventoryCard);
        toggle("notify", preferences::notifyIncoming, preferences::notifyIncoming);
        toggle("requests", preferences::notifyRequests, preferences::notifyRequests);
        // The reader and writer have different names here: balancesHidden reads the value and
        // hideBalances writes it.
        toggle("balances", preferences::balancesHidden, preferences::hideBalances);
        settings.add(new Setting(tr("bankmod.settings.cards"),
                tr("bankmod.settings.cards.hint"), null, null, preferences::resetCards, false, false));
        settings.add(new Setting(tr("bankmod.settings.key"),
                tr("bankmod.settings.key.hint"), null, null, null, true, false));
        toggle("scoreboard", preferences::scoreboardBank, preferences::scoreboardBank);
        accountSnapshot = BankModClient.state().accounts();
        sessionPhase = BankModClient.session().phase();
        String accountHint = tr("bankmod.settings.scoreboard.accounts.hint");
        // Hint precedence: not READY first, then a load problem, then still loading, then an empty
        // list. A READY session with a non-empty loaded list keeps the default hint.
        if (sessionPhase != BankSession.Phase.READY) {
            accountHint = tr("bankmod.settings.scoreboard.signed_out");
        } else if (accountSnapshot.problem() != null) {
            accountHint = tr("bankmod.settings.scoreboard.unavailable");
        } else if (!accountSnapshot.loaded()) {
            accountHint = tr("bankmod.loading");
        } else if (accountSnapshot.list().isEmpty()) {
            accountHint = tr("bankmod.settings.scoreboard.empty");
        }
        settings.add(new Setting(tr("bankmod.settings.scoreboard.accounts"),
                accountHint, null, null, null, false, false));
        // Checkbox rows appear only in a READY session. Each one reads and writes against the live
        // account list from state, not the snapshot, so a click uses current data.
        if (sessionPhase == BankSession.Phase.READY) {
            for (Models.Account account : accountSnapshot.list()) {
                settings.add(new Setting(account.name(),
                        "#" + account.number() + " \u00b7 " +
                                Money.balance(account.balanceCents(), account.balanceDisplay()),
                        () -> preferences.scoreboardAccounts(BankModClient.state().accounts().list())
                                .contains(account.uuid()),
                        selected -> preferences.scoreboardAccount(account.uuid(), selected,
                                BankModClient.state().accounts().list()),
                        null, false, true));
            }
            // The first READY init with accounts not yet loaded asks for one non-fresh refresh.
            // When a new accounts object arrives, tick sees it no longer matches accountSnapshot
            // and rebuilds.
            if (!accountSnapshot.loaded() && !requestedAccounts) {
                requestedAccounts = true;
                BankModClient.state().refreshAccounts(false);
            }
        }
        overline = BankSkin.overline(Component.translatable("bankmod.masthead"));
        title = tr("bankmod.settings.title");

        popW = Math.min(MAX_WIDTH, width - 16);
        // Height is header, 8px padding, the rows, 8px, then footer, capped at the window height
        // minus 16. For example, 8 rows and no accounts give 36+8+208+8+28 = 288.
        popH = Math.min(HEADER + 8 + settings.size() * ROW + 8 + FOOTER, height - 16);
        popX = (width - popW) / 2;
        popY = (height - popH) / 2;
        contentX = popX + 8;
        contentWidth = popW - 16;
        contentTop = popY + HEADER + 8;
        footerTop = popY + popH - FOOTER;
        // Keeps the last page full after a resize or a shorter list; for example, 12 rows with 7
        // visible allow scroll values 0 to 5.
        scroll = Math.min(scroll, Math.max(0, settings.size() - visibleRows()));

        int buttonX = contentX + contentWidth - BUTTON;
        // Widgets exist only for visible rows, which is why every scroll change has to rebuild.
        for (int row = 0; row < visibleRows() && scroll + row < settings.size(); row++) {
            Setting setting = settings.get(scroll + row);
            int y = contentTop + row * ROW + 2;
            if (setting.key()) {
                BankButton key = addRenderableWidget(new BankButton(buttonX, y, BUTTON, 18, keyLabel(),
                        () -> {
                            // Rebuilding swaps the label to the listening text and takes primary
                            // styling off Done while capture is active.
                            listening = !listening;
                            rebuildWidgets();
                        }));
                key.setPrimary(listening);
            } else if (setting.action() != null) {
                addRenderableWidget(new BankButton(buttonX, y, BUTTON, 18,
                        Component.translatable("bankmod.settings.reset"), setting.action()));
            } else if (setting.checkbox()) {
                addRenderableWidget(new BankCheckbox(buttonX, y, BUTTON, 18,
                        Component.translatable("bankmod.settings.scoreboard.include", setting.label()),
                        setting.on(),
                        () -> {
                            // Reads the current value again instead of a captured one, then
                            // rebuilds so the checkbox shows the new state.
                            setting.set().accept(!setting.on().getAsBoolean());
                            rebuildWidgets();
                        }));
            } else if (setting.on() != null) {
                boolean on = setting.on().getAsBoolean();
                BankButton button = addRenderableWidget(new BankButton(buttonX, y, BUTTON, 18,
                        Component.translatable(on ? "bankmod.settings.on" : "bankmod.settings.off"),
                        () -> {
                            setting.set().accept(!setting.on().getAsBoolean());
                            rebuildWidgets();
                        }));
                button.setPrimary(on);
            }
        }
        // Done is 72px wide, or its text width plus 16 if that is larger.
        int doneWidth = Math.max(72, font.width(Component.translatable("bankmod.settings.done")) + 16);
        // With UI previews on, the footer splits into a style button filling the left and Done on
        // the right; otherwise Done is centred.
        if (preferences.uiPreviews()) {
            addRenderableWidget(new BankButton(contentX, footerTop + 5, contentWidth - doneWidth - 6, 18,
                    Component.literal("UI style: " + preferences.uiStyle().label()),
                    () -> minecraft.gui.setScreen(new UiStyleScreen(this))));
        }
        int doneX = preferences.uiPreviews() ? contentX + contentWidth - doneWidth
                : contentX + (contentWidth - doneWidth) / 2;
        BankButton done = addRenderableWidget(new BankButton(doneX, footerTop + 5,
                doneWidth, 18, Component.translatable("bankmod.settings.done"), this::onClose));
        done.setPrimary(!listening);
    }

    int[] rowButton(int index) {
        // Gives the centre of the control for a setting index, or null when that row is scrolled
        // out of view. The y offset of 2 + 9 is the button top plus half of its 18px height.
        int row = index - scroll;
        if (row < 0 || row >= visibleRows()) return null;
        return new int[] {contentX + contentWidth - BUTTON / 2, contentTop + row * ROW + 2 + 9};
    }

    private int visibleRows() {
        // Rows that fit between contentTop and 4px above the footer. It never drops below 1, so
        // the loops and clamps still behave in a tiny window.
        return Math.max(1, (footerTop - 4 - contentTop) / ROW);
    }

    private Component keyLabel() {
        if (listening) return Component.translatable("bankmod.settings.key.listening");
        KeyMapping key = BankModClient.openKey();
        // A missing mapping and an unbound one both show the "none" label.
        return key == null || key.isUnbound() ? Component.translatable("bankmod.settings.key.none")
                : key.getTranslatedKeyMessage();
    }

    @Override
    public void tick() {
        super.tick();
        // Compared by reference, so any new accounts object or change of phase rebuilds the rows,
        // and init then stores the new snapshot.
        if (accountSnapshot != BankModClient.state().accounts()
                || sessionPhase != BankModClient.session().phase()) {
            rebuildWidgets();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Outside capture mode, keys get the normal screen handling.
        if (!listening) return super.keyPressed(event);
        KeyMapping key = BankModClient.openKey();
        // One key cancels without rebinding; two others clear the binding.
        if (key != null && event.key() != 41) {
            boolean clear = event.key() == 76
                    || event.key() == 42;
            key.setKey(clear ? InputConstants.UNKNOWN : InputConstants.getKey(event));
            // resetMapping refreshes the key lookup so the new binding takes effect, and saving
            // the options keeps it for later sessions.
            KeyMapping.resetMapping();
            minecraft.options.save();
        }
        // Capture ends on any key, even when no binding changed, and the key is always consumed.
        listening = false;
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Each event moves exactly one row, whatever its magnitude, because of signum. Positive
        // scrollY moves toward the top, and the result stays within 0..size-visibleRows.
        int next = Math.max(0, Math.min(Math.max(0, settings.size() - visibleRows()),
                scroll - (int) Math.signum(scrollY)));
        if (next != scroll) {
            scroll = next;
            rebuildWidgets();
        }
        return true;
    }

    private static String tr(String key) {
        // Resolves the key to plain text right away, so rows hold strings fixed when init ran.
        return Component.translatable(key).getString();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Dims everything behind the popup with a translucent fill before drawing the shadow and
        // panel.
        g.fill(0, 0, width, height, BankSkin.fade(-16119545, 0.45));
        BankSkin.shadow(g, popX, popY, popW, popH);
        BankSkin.panel(g, popX, popY, popW, popH, BankPalette.GOLD_DIM);

        int top = popY + 8;
        Seal.draw(g, contentX, top, 22);
        g.text(font, overline, contentX + 28, top + 1, BankPalette.GOLD_BRIGHT, false);
        g.text(font, BankSkin.clip(font, title, contentWidth - 28),
                contentX + 28, top + 12, BankPalette.INK, false);

        int textWidth = contentWidth - BUTTON - 8;
        // Uses the same row slice and y values as init so the text lines up with the widgets. The
        // label and hint are clipped to leave the control column plus an 8px gap.
        for (int row = 0; row < visibleRows() && scroll + row < settings.size(); row++) {
            Setting setting = settings.get(scroll + row);
            int y = contentTop + row * ROW + 2;
            g.text(font, BankSkin.clip(font, setting.label(), textWidth),
                    contentX, y, BankPalette.INK, false);
            g.text(font, BankSkin.clip(font, setting.hint(), textWidth),
                    contentX, y + 10, BankPalette.MUTED, false);
        }
        // The chevrons mark hidden rows below and above the visible slice.
        if (scroll + visibleRows() < settings.size()) {
            BankIcons.CHEVRON_DOWN.draw(g, contentX + contentWidth / 2 - 5, footerTop - 11, 10,
                    BankPalette.FAINT);
        }
        if (scroll > 0) {
            BankIcons.CHEVRON_UP.draw(g, contentX + contentWidth / 2 - 5, contentTop - 10, 10,
                    BankPalette.FAINT);
        }
        // The base call draws the widgets last, on top of the panel and text.
        super.extractRenderState(g, mouseX, mouseY, partial);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }
}
