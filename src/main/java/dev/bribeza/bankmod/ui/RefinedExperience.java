/*
 * Builds and paints a banking screen: a centered frame holding an account column, a strip of route
 * tabs and a content panel, which shrinks to a compact one-column form when space is short.
 * `layout` computes the frame, column, panel and content boxes from the screen size, so it has to
 * run before `init` and `draw`, which both read them. `init` rebuilds the widgets for the current
 * route: account cards, tabs and utilities, then a page, the More list or the money form for the
 * current stage. `draw` paints the chrome and the same route and stage again, using coordinates
 * that mirror the ones `init` used for fields and buttons. The stage button's action is kept in
 * `primary` so the confirm key can run it.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.core.Models;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Banking layout with an account column, route tabs and one primary action per money stage. */
final class RefinedExperience extends Experience {
  /**
   * Tab order drives every index-based lookup here (`tabLeft`, `tabWidth`, `selectedTab`). MORE
   * must stay last, because it is the fallback tab for sub-pages and takes the leftover width. In
   * compact mode index i goes to row i / 3, column i % 3.
   */
  private static final Route[] TABS = {
    Route.ACTIVITY, Route.PAY, Route.DEPOSIT, Route.WITHDRAW, Route.REQUESTS, Route.MORE
  };
  /**
   * Card height; cards sit on a 38-pixel pitch, leaving a 4-pixel gap, and the 36-pixel highlight
   * starting one pixel above encloses a card.
   */
  private static final int CARD = 34;
  /**
   * Null until the first `layout`; `frame()` hands this to the base class.
   */
  private Box frame;
  private Box column;
  private Box panel;
  /**
   * Inner area of the panel below the tabs, where forms, rows and page lists are drawn.
   */
  private Box content;
  /**
   * Left edge of each tab, indexed like TABS and filled by `tabs()`.
   */
  private int[] tabLeft = new int[TABS.length];
  private int[] tabWidth = new int[TABS.length];
  /**
   * Action for the confirm key on money routes. Cleared on each `init` and only set by `money()`
   * for stages that have a main action.
   */
  private Runnable primary;
  /**
   * Recipient and amount boxes of the ASK stage. Null in other stages, so the lambdas and
   * `drawMoney` check for null before using them.
   */
  private EditBox to;
  private EditBox amount;
  /**
   * True when the frame is under 480 wide or under 270 tall.
   */
  private boolean compact;
  /**
   * Height of the tab strip: two rows of 17 in compact mode, one row otherwise.
   */
  private int navHeight;

  RefinedExperience(BankScreen host) {
    super(host);
    // There is no home tab in this layout, so the HOME route starts on ACTIVITY instead.
    if (route == Route.HOME) {
      route = Route.ACTIVITY;
    }
  }

  @Override
  protected void go(Route next) {
    // Same redirect as the constructor, so no navigation can land on HOME.
    super.go(next == Route.HOME ? Route.ACTIVITY : next);
  }

  @Override
  Box frame() {
    return frame;
  }

  @Override
  protected <T extends AbstractWidget> T place(T widget, int order, int dx, int dy) {
    // Ignores order and offsets; widgets are added in place with no staggered entrance.
    host.styleAdd(widget);
    return widget;
  }

  @Override
  protected float reveal(int order) {
    // Everything is shown at full strength at once, which also keeps the timeline steps fully
    // opaque.
    return 1f;
  }

  @Override
  protected void celebrate() {
    Motion.success();
  }

  @Override
  protected void text(
      GuiGraphicsExtractor g, String value, int x, int y, int width, int color, int order) {
    // A non-positive width draws nothing, so callers can pass a computed width without checking it
    // first. The text is clipped to the width and its color fades in from `sceneStart`, whatever
    // the order.
    if (width > 0) {
      g.text(
          font,
          BankSkin.clip(font, value, width),
          x,
          y,
          BankSkin.fade(color, Motion.ease(sceneStart, 0, 180)),
          false);
    }
  }

  @Override
  protected void layout() {
    // The frame is capped at 560 by 310 and keeps at least a 6-pixel margin on each side. For
    // example, a 400 by 300 screen gives 388 by 288, which is compact because 388 < 480.
    int w = Math.min(560, screenWidth - 12);
    int h = Math.min(310, screenHeight - 12);
    frame = new Box((screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
    compact = w < 480 || h < 270;
    navHeight = compact ? 34 : 18;
    if (compact) {
      // Compact: the account column becomes a 20-pixel bar under the header. The panel ends 28
      // pixels above the frame bottom (54 + 28 = 82), leaving room for the utilities row at bottom
      // − 24.
      column = new Box(frame.x() + 8, frame.y() + 30, w - 16, 20);
      panel = new Box(frame.x() + 8, frame.y() + 54, w - 16, h - 82);
      content = new Box(panel.x() + 7, panel.y() + navHeight + 5, panel.width() - 14,
          panel.height() - navHeight - 10);
      return;
    }
    // The column is 29% of the frame width, clamped to 116..160. A width of 560 gives 162, clamped
    // to 160; a width of 480 gives 139.
    int col = Math.max(116, Math.min(160, w * 29 / 100));
    column = new Box(frame.x() + 8, frame.y() + 40, col, h - 70);
    // The panel spans from 6 pixels right of the column to 8 pixels inside the frame's right edge.
    panel = new Box(column.right() + 6, frame.y() + 40, frame.right() - column.right() - 14, h - 70);
    // Content starts 24 pixels down, below the 18-pixel tab strip plus padding.
    content = new Box(panel.x() + 8, panel.y() + 24, panel.width() - 16, panel.height() - 30);
  }

  @Override
  protected void init() {
    // Clearing these first keeps a previous stage's action or boxes from surviving a rebuild.
    // Without it, the confirm key could run a stale action.
    primary = null;
    amount = null;
    to = null;
    cards();
    tabs();
    // Utilities go at the bottom left, up to 260 wide and 16 tall.
    utilities(frame.x() + 8, frame.bottom() - 24, Math.min(260, frame.width() - 16), 16, 4);
    // Page routes fill the panel below the tabs, inset by one pixel to stay inside the outline
    // `draw` paints.
    if (route.page()) {
      showPage(new Box(panel.x() + 1, panel.y() + navHeight + 1, panel.width() - 2,
          panel.height() - navHeight - 2));
    } else if (route == Route.MORE) {
      more();
    } else if (route.money()) {
      money();
    }
  }

  private void cards() {
    List<Models.Account> list = accounts();
    // With no accounts there are no cards or bar; `drawCardHighlight` makes the same check.
    if (list.isEmpty()) {
      return;
    }
    if (compact) {
      // Compact mode replaces the card list with one bar that steps to the next account on each
      // click. Its painter calls `account()` every frame, so it always shows the current
      // selection.
      host.styleTarget(
          "account",
          place(
              Kit.button(
                  column.x(), column.y(), column.width(), column.height(), "Choose account",
                  () -> cycleAccount(1),
                  (g, b, hover, press) -> {
                    Models.Account a = account();
                    g.fill(b.getX(), b.getY(), b.getRight(), b.getBottom(),
                        BankSkin.mix(BankPalette.PANEL, BankPalette.INSET_HOVER, hover));
                    g.outline(b.getX(), b.getY(), b.getWidth(), b.getHeight(), BankPalette.GOLD_DIM);
                    String balance = Money.balance(a.balanceCents(), a.balanceDisplay());
                    // The balance is right-aligned with 20 pixels kept for the chevron; the name
                    // gets whatever width is left, less padding.
                    int balanceX = b.getRight() - 20 - font.width(balance);
                    g.text(
                        font, BankSkin.clip(font, BankTab.nameOf(a), balanceX - b.getX() - 14),
                        b.getX() + 6, b.getY() + 6, BankPalette.INK, false);
                    g.text(font, balance, balanceX, b.getY() + 6, BankPalette.GOLD, false);
                    BankIcons.CHEVRON_DOWN.draw(g, b.getRight() - 15, b.getY() + 4, 12, BankPalette.GOLD);
                  }),
              0));
      return;
    }
    // Number of cards that fit on one page of the column. A column 240 tall gives (240 − 22) / 38
    // = 5.
    int visible = Math.max(1, (column.height() - 22) / 38);
    // Falls back to index 0 when the current account is not in the list.
    int selected = Math.max(0, list.indexOf(account()));
    // First index of the page that holds the selection. With 5 per page and selection 7, start is
    // 5 and cards 5..9 are shown.
    int start = selected / visible * visible;
    for (int i = start; i < Math.min(list.size(), start + visible); i++) {
      Models.Account a = list.get(i);
      int y = column.y() + 20 + (i - start) * 38;
      PaintButton card =
          Kit.button(
              column.x() + 5, y, column.width() - 10, CARD, BankTab.nameOf(a),
              () -> host.styleSelect(a),
              (g, b, hover, press) -> {
                // The account is looked up again by uuid on every frame so the card shows
                // refreshed balances. It falls back to the captured record when the uuid is gone.
                Models.Account current =
                    accounts().stream().filter(fresh -> fresh.uuid().equals(a.uuid())).findFirst()
                        .orElse(a);
                g.fill(b.getX(), b.getY(), b.getRight(), b.getBottom(),
                    BankSkin.mix(BankPalette.PANEL, BankPalette.INSET_HOVER, hover));
                g.outline(b.getX(), b.getY(), b.getWidth(), b.getHeight(), BankPalette.EDGE_SOFT);
                String balance = Money.balance(current.balanceCents(), current.balanceDisplay());
                g.text(font, BankSkin.clip(font, BankTab.nameOf(current), b.getWidth() - 10),
                    b.getX() + 6, b.getY() + 5, BankPalette.INK, false);
                g.text(font, "#" + current.number(), b.getX() + 6, b.getY() + 20, BankPalette.MUTED,
                    false);
                g.text(font, balance, b.getRight() - 6 - font.width(balance), b.getY() + 20,
                    BankPalette.GOLD, false);
              });
      // Cards are added directly rather than through `place`, which does the same thing here.
      host.styleAdd(card);
      // The target key uses the absolute list index, not the position on the page.
      host.styleTarget("account-" + i, card);
    }
    // Moves forward by the distance to the start of the next page. With 5 per page and selection
    // 7, it moves 3, landing on 10.
    if (list.size() > visible) {
      host.styleTarget(
          "account",
          place(
              Kit.button(
                  column.x() + 5, column.bottom() - 18, column.width() - 10, 14, "More accounts",
                  () -> cycleAccount(visible - selected % visible),
                  (g, b, hover, press) -> {
                    g.text(font, BankSkin.clip(font, Kit.label(b), b.getWidth() - 22), b.getX() + 4,
                        b.getY() + 3, BankSkin.mix(BankPalette.MUTED, BankPalette.GOLD_BRIGHT, hover), false);
                    BankIcons.CHEVRON_RIGHT.draw(g, b.getRight() - 15, b.getY() + 1, 12,
                        BankPalette.GOLD);
                  }),
              0));
    }
  }

  private void tabs() {
    // The sum of label widths plus 12 pixels of padding each, used to share the panel width in
    // proportion to the labels.
    int total = 0;
    for (Route r : TABS) {
      total += font.width(label(r)) + 12;
    }
    int x = panel.x();
    for (int i = 0; i < TABS.length; i++) {
      Route target = TABS[i];
      if (compact) {
        // Compact tabs are equal thirds, starting over at the panel's left edge on each row.
        x = panel.x() + i % 3 * panel.width() / 3;
      }
      // The last wide tab takes everything up to the panel's right edge, absorbing the rounding
      // lost by integer division in the others.
      int w = compact ? panel.width() / 3
              : i == TABS.length - 1 ? panel.right() - x
                  : (font.width(label(target)) + 12) * panel.width() / total;
      tabLeft[i] = x;
      tabWidth[i] = w;
      // Captured when the button is built; `init` rebuilds the tabs, so this follows route
      // changes.
      boolean on = selectedTab() == i;
      PaintButton b =
          Kit.button(
              x, panel.y() + (compact ? i / 3 * 17 : 0), w, 17, label(target), () -> go(target),
              (g, btn, hover, press) -> {
                float enter = Motion.ease(sceneStart, 0, 180);
                g.fill(
                    btn.getX(), btn.getY(), btn.getRight(), btn.getBottom(),
                    BankSkin.mix(BankPalette.INSET, on ? BankPalette.RAISED_HOVER : BankPalette.RAISED, on ? enter : hover));
                if (on) {
                  g.outline(
                      btn.getX(), btn.getY(), btn.getWidth(), btn.getHeight(),
                      BankSkin.mix(BankPalette.EDGE_SOFT, BankPalette.GOLD_DIM, enter));
                }
                String text = BankSkin.clip(font, Kit.label(btn), btn.getWidth() - 4);
                g.centeredText(
                    font, text, btn.getX() + btn.getWidth() / 2, btn.getY() + 5,
                    on ? BankPalette.GOLD_BRIGHT : BankSkin.mix(BankPalette.MUTED, BankPalette.INK, hover));
                // A small red dot marks the Requests tab whenever `waitingRequests()` is above
                // zero. It is checked on each frame.
                if (target == Route.REQUESTS && waitingRequests() > 0) {
                  g.fill(
                      btn.getRight() - 5, btn.getY() + 3, btn.getRight() - 2, btn.getY() + 6,
                      0xFFD3483A);
                }
              });
      host.styleAdd(b);
      // Targets are named like `route-pay`, from the lower-cased enum name.
      host.styleTarget("route-" + target.name().toLowerCase(Locale.ROOT), b);
      x += w;
    }
  }

  private String label(Route r) {
    // Every route but MORE uses its own label.
    return r == Route.MORE ? "More" : r.label;
  }

  private int selectedTab() {
    for (int i = 0; i < TABS.length; i++) {
      if (TABS[i] == route) {
        return i;
      }
    }
    // The four pages reached from the More list highlight the More tab; any other route without a
    // tab highlights the first one.
    return route == Route.DEBTS
        || route == Route.BONDS
        || route == Route.DEVICES
        || route == Route.RESERVED
        ? TABS.length - 1
        : 0;
  }

  private void more() {
    // `pages`, `notes` and `icons` are parallel arrays read by the same index, so they must keep
    // the same length and order.
    Route[] pages = {Route.RESERVED, Route.DEBTS, Route.BONDS, Route.DEVICES};
    String[] notes = {
      "Payments waiting to be claimed",
      "Loans and what you still owe",
      "Bonds you hold and their value",
      "Clients signed in to your bank"
    };
    BankIcons[] icons = {
      BankIcons.CLOCK, BankIcons.LOANS, BankIcons.BONDS, BankIcons.DEVICES
    };
    // Each row is at most 32 tall so four rows with 4-pixel gaps fit. Content 100 tall gives (100
    // − 16) / 4 = 21.
    int height = Math.min(32, (content.height() - 16) / 4);
    for (int i = 0; i < pages.length; i++) {
      Route target = pages[i];
      String note = notes[i];
      BankIcons icon = icons[i];
      host.styleTarget(
          "route-" + target.name().toLowerCase(Locale.ROOT),
          place(
              Kit.button(
                  content.x(), content.y() + 4 + i * (height + 4), content.width(), height,
                  target.label, () -> go(target),
                  (g, b, hover, press) -> {
                    g.fill(b.getX(), b.getY(), b.getRight(), b.getBottom(),
                        BankSkin.mix(BankPalette.PANEL, BankPalette.RAISED_HOVER, hover));
                    g.outline(b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                        BankSkin.mix(BankPalette.EDGE_SOFT, BankPalette.GOLD, hover));
                    int size = Math.min(18, b.getHeight() - 4);
                    icon.draw(g, b.getX() + 6, b.getY() + (b.getHeight() - size) / 2, size, BankPalette.GOLD_BRIGHT);
                    g.text(font, BankSkin.clip(font, Kit.label(b), b.getWidth() - 50), b.getX() + 30,
                        b.getY() + (height < 30 ? (height - 8) / 2 : 6), BankPalette.INK, false);
                    if (height >= 30) {
                      g.text(font, BankSkin.clip(font, note, b.getWidth() - 50), b.getX() + 30,
                          b.getY() + 18, BankPalette.MUTED, false);
                    }
                    BankIcons.CHEVRON_RIGHT.draw(g, b.getRight() - 15, b.getY() + (height - 12) / 2,
                        12, BankPalette.GOLD);
                  }),
              i));
    }
  }

  private void money() {
    Stage stage = stage();
    int formWidth = formWidth();
    int y = fieldY();
    // Stage buttons sit 20 pixels above the content bottom, the same strip `draw` keeps free of
    // tooltips.
    int by = content.bottom() - 20;
    switch (stage) {
      case ASK -> {
        if (route == Route.PAY) {
          // Compact PAY puts recipient and amount side by side, split around an 8-pixel gap. A
          // form 300 wide gives 146 each, with the amount starting at 154.
          int recipientWidth = compact ? (formWidth - 8) / 2 : formWidth;
          // The box is inset 5 pixels into the 18-tall field frame that `drawMoney` paints at the
          // same y.
          to = recipientBox(content.x() + 5, y + 5, recipientWidth - 10, 1);
          host.styleFocus(to);
          // On wide layouts the amount moves 34 pixels below the recipient. `drawMoney` applies
          // the same shift, so both must change together.
          if (!compact) {
            y += 34;
          }
          List<String> recent = recents();
          int rx = content.x() + formWidth + 10;
          // Up to five recent names, only on wide layouts, stacked at a 22-pixel pitch to the
          // right of the form.
          for (int i = 0; !compact && i < Math.min(5, recent.size()); i++) {
            String name = recent.get(i);
            place(
                Kit.button(
                    rx, content.y() + 24 + i * 22, content.right() - rx, 19, name,
                    () -> {
                      // Updates both the model and the visible box so the field does not keep
                      // stale text.
                      setRecipient(name);
                      if (to != null) {
                        to.setValue(name);
                      }
                    },
                    Kit.person(name, true)), 5 + i);
          }
        }
        int amountX =
            content.x() + (compact && route == Route.PAY ? (formWidth + 8) / 2 : 0);
        int amountWidth = compact && route == Route.PAY ? (formWidth - 8) / 2 : formWidth;
        amount = amountBox(amountX + 5, y + 5, amountWidth - 10, 2);
        if (route != Route.PAY) {
          host.styleFocus(amount);
        }
        // Each step is a hundred times its label, in the same cent units as the balances; 10_000
        // is shown as +100.
        long[] steps = {10_000, 100_000, 1_000_000};
        String[] labels = {"+100", "+1k", "+10k"};
        // Three chips share the form width with 3-pixel gaps. A form 300 wide gives 98 each.
        int cw = (formWidth - 6) / 3;
        for (int i = 0; i < 3; i++) {
          long step = steps[i];
          place(
              Kit.button(
                  content.x() + i * (cw + 3), y + 24, cw, 14, labels[i],
                  () -> {
                    addAmount(step);
                    if (amount != null) {
                      // Reloads the box from the view so it shows the model's updated amount.
                      amount.setValue(view().amount());
                    }
                  },
                  Kit.SQUARE_CHIP), 3 + i);
        }
        String label =
            route == Route.PAY
                ? "Review payment"
                : route == Route.DEPOSIT ? "Prepare deposit" : "Review withdrawal";
        primary = this::next;
        host.styleTarget(
            "primary",
            place(Kit.button(content.x(), by, formWidth, 18, label, primary, Kit.GOLD), 8));
      }
      case REVIEW -> {
        // Edit is at most 90 wide; the confirm button takes the rest of the row after a 6-pixel
        // gap.
        int half = (content.width() - 6) / 2;
        host.styleTarget(
            "edit",
            place(Kit.button(content.x(), by, Math.min(90, half), 18, "Edit", this::edit,
                Kit.GHOST), 6));
        String label =
            route == Route.PAY
                ? (view().invitation() ? "Reserve and send code" : "Confirm and send")
                : route == Route.DEPOSIT ? "Start deposit" : "File request";
        primary = this::confirm;
        PaintButton b =
            place(
                Kit.button(
                    content.x() + Math.min(90, half) + 6, by, content.width() - Math.min(90, half) - 6,
                    18, label, primary, Kit.GOLD), 7);
        // The confirm button is greyed out when the view says the amount cannot be covered.
        b.active = view().enough();
        host.styleTarget("primary", b);
      }
      case WATCHING -> {
        int half = (content.width() - 6) / 2;
        // When the command cannot be sent from here, `primary` stays null and the confirm key does
        // nothing.
        if (view().canSend()) {
          primary = this::sendInChat;
          host.styleTarget(
              "run",
              place(Kit.button(content.x(), by, half, 18, "Send in chat", primary, Kit.GOLD), 3));
        }
        host.styleTarget(
            "cancel",
            place(Kit.button(content.x() + half + 6, by, half, 18, "Cancel", this::cancelDeposit,
                Kit.GHOST), 4));
      }
      case DONE -> {
        int half = (content.width() - 6) / 2;
        primary = this::again;
        host.styleTarget(
            "again",
            place(
                Kit.button(
                    content.x(), by, half, 18,
                    route == Route.PAY
                        ? "New payment"
                        : route == Route.DEPOSIT ? "New deposit" : "New withdrawal", primary,
                    Kit.GOLD), 6));
        host.styleTarget(
            "primary",
            place(
                Kit.button(
                    content.x() + half + 6, by, half, 18, "View activity",
                    () -> {
                      // Resets the move state before leaving, so the activity page starts fresh.
                      move().againPage();
                      go(Route.ACTIVITY);
                    }, Kit.GHOST), 7));
      }
      // Another deposit is still open; the only action leads to the deposit route.
      case ELSEWHERE ->
          host.styleTarget(
              "primary",
              place(
                  Kit.button(
                      content.x(), by, content.width(), 18, "Open the deposit",
                      () -> go(Route.DEPOSIT), Kit.GOLD), 2));
      // Other stages add no widgets and leave `primary` null.
      default -> {
      }
    }
  }

  @Override
  protected void draw(GuiGraphicsExtractor g, int mx, int my) {
    BankSkin.shadow(g, frame.x(), frame.y(), frame.width(), frame.height());
    // Chrome first, so every later fill lands on top of the panel.
    BankSkin.panel(g, frame.x(), frame.y(), frame.width(), frame.height(), BankPalette.GOLD_DIM);
    Seal.draw(g, frame.x() + 8, frame.y() + 8, 22);
    g.text(font, "MINT", frame.x() + 36, frame.y() + 9, BankPalette.GOLD_BRIGHT, false);
    if (!compact) {
      g.text(
          font, "Bank & Reserve of Aeterna", frame.x() + 36, frame.y() + 20, BankPalette.INK, false);
    }
    // The player chip is right-aligned at the frame edge and clipped to 160, or to the frame width
    // minus 100 in compact mode.
    BankSkin.chip(
        g, font, frame.right() - 8, frame.y() + 9,
        BankSkin.clip(font, playerName(), compact ? frame.width() - 100 : 160), BankPalette.GOLD_BRIGHT,
        BankPalette.GOLD_DIM);

    // The account column is only painted on wide layouts; compact mode uses the bar button
    // instead.
    if (!compact) {
      g.fill(column.x(), column.y(), column.right(), column.bottom(), BankPalette.INSET);
      g.outline(column.x(), column.y(), column.width(), column.height(), BankPalette.EDGE_SOFT);
      g.text(font, "Accounts", column.x() + 7, column.y() + 7, BankPalette.GOLD, false);
      drawCardHighlight(g);
    }

    // The inset starts below the tab strip so the tabs sit on the frame background.
    g.fill(panel.x(), panel.y() + navHeight, panel.right(), panel.bottom(), BankPalette.INSET);
    g.outline(panel.x(), panel.y() + navHeight, panel.width(), panel.height() - navHeight,
        BankPalette.EDGE_SOFT);

    if (route.page()) {
      drawPage(g, mx, my);
    } else if (route.money()) {
      drawMoney(g);
    }
    // In compact mode a warning is shown as a tooltip while the pointer is over the content,
    // excluding the 22-pixel button strip at its bottom.
    if (compact && route.money() && warning() && mx >= content.x() && mx < content.right()
        && my >= content.y() && my < content.bottom() - 22) {
      g.setTooltipForNextFrame(font, Component.literal(view().message()), mx, my);
    }
    String status = status();
    if (!compact && !status.isEmpty()) {
      // The status wraps to at most two lines at the bottom of the account column.
      wrap(g, status, column.x() + 6, column.bottom() - 28, column.width() - 12, 2, BankPalette.WARNING, 0);
    }
  }

  private void drawCardHighlight(GuiGraphicsExtractor g) {
    List<Models.Account> list = accounts();
    if (list.isEmpty()) {
      return;
    }
    // Repeats the page math from `cards()`. `selected % visible` is the slot on the current page,
    // and 20 / 38 must match the card geometry.
    int visible = Math.max(1, (column.height() - 22) / 38);
    int selected = Math.max(0, list.indexOf(account()));
    int y = column.y() + 20 + selected % visible * 38;
    g.outline(
        column.x() + 4, y - 1, column.width() - 8, 36,
        BankSkin.mix(BankPalette.GOLD_DIM, BankPalette.GOLD_BRIGHT, Motion.ease(sceneStart, 0, 200)));
  }

  private int formWidth() {
    // Wide PAY and WITHDRAW forms use 60% of the width, leaving a side area for recent names or
    // the timeline; DEPOSIT and compact forms use the full width.
    return !compact && route != Route.DEPOSIT ? content.width() * 60 / 100 : content.width();
  }

  private int fieldY() {
    // DEPOSIT pushes the fields down to clear the stepper; `init` and `drawMoney` both read this,
    // so fields and boxes stay aligned.
    return content.y() + (route == Route.DEPOSIT ? (compact ? 42 : 64) : 28);
  }

  private int detailsY() {
    // Review and watching details start 4 pixels above where the fields would sit.
    return content.y() + (route == Route.DEPOSIT ? (compact ? 36 : 60) : 20);
  }

  private void drawMoney(GuiGraphicsExtractor g) {
    Stage stage = stage();
    MoveTab.View v = view();
    int x = content.x();
    int w = content.width();
    int formWidth = formWidth();
    text(
        g,
        route == Route.PAY
            ? "Pay a member or a Discord user"
            : route == Route.DEPOSIT
                ? "Deposit coins from Stoneworks"
                : "Withdraw to your game balance",
        x, content.y() - 1, w, BankPalette.GOLD_BRIGHT, 0);
    // The stepper always shows on wide layouts. In compact mode it is hidden when done or warning,
    // to free the space.
    if (route == Route.DEPOSIT && (!compact || (stage != Stage.DONE && !warning()))) {
      stepper(g, stage);
    }
    // A compact deposit warning takes the stepper's place at y + 14.
    if (compact
        && route == Route.DEPOSIT
        && warning()
        && (stage == Stage.ASK || stage == Stage.WATCHING)) {
      text(g, v.message(), x, content.y() + 14, w, BankPalette.WARNING, 1);
    }
    switch (stage) {
      case ASK -> {
        int y = fieldY();
        int amountX = x;
        int amountWidth = formWidth;
        if (route == Route.PAY) {
          int recipientWidth = compact ? (formWidth - 8) / 2 : formWidth;
          text(g, "Recipient", x, y - 10, recipientWidth, BankPalette.MUTED, 1);
          BankSkin.field(g, x, y, recipientWidth, 18, to != null && to.isFocused());
          if (!compact && !recents().isEmpty()) {
            text(g, "Recent", x + formWidth + 10, content.y() + 13, w - formWidth - 10,
                BankPalette.MUTED, 4);
          }
          if (compact) {
            amountX = x + (formWidth + 8) / 2;
            amountWidth = recipientWidth;
          } else {
            y += 34;
          }
        }
        text(g, "Amount", amountX, y - 10, amountWidth, BankPalette.MUTED, 2);
        BankSkin.field(g, amountX, y, amountWidth, 18, amount != null && amount.isFocused());
        if (!compact && route == Route.WITHDRAW) {
          timeline(g, x + formWidth + 12, content.y() + 18, w - formWidth - 12, 0);
        }
        String note =
            warning()
                ? v.message()
                : route == Route.DEPOSIT
                    ? "Mint types one command for you, then credits this account once Stoneworks confirms"
                    : route == Route.WITHDRAW
                        ? "Bank staff pay withdrawals to " + playerName() + " in game"
                        : "";
        // Counts the 11-pixel lines that fit between the note's top (y + 44) and 26 pixels above
        // the content bottom. With bottom 250 and y 100: (250 − 26 − 144) / 11 = 7, capped at 3
        // below.
        int lines = Math.max(0, (content.bottom() - 26 - (y + 44)) / 11);
        if (compact && warning()) {
          note = v.message();
          lines = Math.max(0, (content.bottom() - 23 - (y + 40)) / 11);
        }
        wrap(g, note, x, y + (compact ? 40 : 44), formWidth, Math.min(3, lines),
            warning() ? BankPalette.WARNING : BankPalette.FAINT, 6);
      }
      case REVIEW -> {
        // A compact warning pulls the review rows up to make room for the message near the bottom.
        int y = compact && warning() ? content.y() + 18 : detailsY();
        if (route == Route.PAY) {
          y = row(g, "To", v.payee(), y, 1);
          y = row(g, "From", v.postingAccount(), y, 2);
          y = row(g, "Amount", v.reviewedAmount(), y, 3);
          // "Left after" is the balance minus the typed amount. It is omitted when amounts are
          // hidden or the payment is an invitation.
          if (!Money.hidden() && !v.invitation()) {
            y = row(g, "Left after",
                v.enough() ? Money.amount(balanceCents() - typedCents()) : "Not enough", y, 4);
          }
          if (v.invitation() && !warning()) {
            wrap(
                g,
                v.payee()
                    + " has no bank account yet, the money is held and the bot sends them a code on Discord",
                x, y + 4, w, Math.min(3, Math.max(0, (content.bottom() - 24 - y) / 11)),
                BankPalette.MUTED, 5);
          }
        } else if (route == Route.DEPOSIT) {
          y = row(g, "From", "Your Stoneworks balance", y, 1);
          y = row(g, "Through", "Treasury claim", y, 2);
          y = row(g, "Into", v.postingAccount(), y, 3);
          row(g, "Amount", v.reviewedAmount(), y, 4);
        } else {
          if (!compact) {
            timeline(g, x + formWidth + 12, content.y() + 18, w - formWidth - 12, 0);
          }
          y = rowIn(g, "From", v.postingAccount(), y, formWidth, 1);
          y = rowIn(g, "Paid to", playerName(), y, formWidth, 2);
          rowIn(g, "Amount", v.reviewedAmount(), y, formWidth, 3);
        }
        if (warning()) {
          // The warning sits above the button strip: 34 pixels up in compact mode, 46 on wide
          // layouts to fit two lines.
          int warningY = compact ? content.bottom() - 34 : content.bottom() - 46;
          if (compact) {
            text(g, v.message(), x, warningY, w, BankPalette.WARNING, 6);
          } else {
            wrap(g, v.message(), x, warningY, w, 2, BankPalette.WARNING, 6);
          }
        }
      }
      case WATCHING -> {
        int y = detailsY();
        text(g, v.canSend() ? "Mint sends this command for you" : "Waiting for the Stoneworks receipt",
            x, y, w, BankPalette.MUTED, 1);
        g.fill(x, y + 14, x + w, y + 36, BankPalette.PANEL);
        g.outline(x, y + 14, w, 22, BankPalette.GOLD_DIM);
        g.text(font, BankSkin.clip(font, v.command(), w - 20), x + 6, y + 21, BankPalette.GOLD_BRIGHT, false);
        BankSkin.dot(g, x + w - 10, y + 23, BankPalette.GOLD, true);
        if (warning() && !compact) {
          wrap(g, v.message(), x, y + 44, w, 3, BankPalette.WARNING, 3);
        }
      }
      case DONE -> {
        if (!compact && route == Route.WITHDRAW) {
          timeline(g, x + formWidth + 12, content.y() + 18, w - formWidth - 12, 1);
        }
        // Withdrawals center within the form area, because the timeline occupies the right side.
        int cx = route == Route.WITHDRAW ? x + formWidth / 2 : content.cx();
        int cy = content.y() + (route == Route.DEPOSIT ? (compact ? 36 : 80) : 40);
        int radius = compact ? 12 : 16;
        if (route == Route.WITHDRAW) {
          BankIcons.CLOCK.draw(
              g, cx - radius, cy - radius, radius * 2,
              BankSkin.fade(BankPalette.GOLD_BRIGHT, Motion.ease(stageStart, 0, 240)));
        } else {
          Motion.check(g, cx, cy, radius, Motion.ease(stageStart, 0, 320), Kit.GREEN, 0xFFFFFFFF);
        }
        int ink = BankSkin.mix(Kit.GREEN_BRIGHT, BankPalette.INK, Motion.ease(stageStart, 0, 220));
        int messageY = cy + radius + 8;
        wrapCentered(g, v.message(), cx, messageY,
            route == Route.WITHDRAW ? formWidth : w,
            Math.min(3, Math.max(1, 1 + (content.bottom() - 29 - messageY) / 11)), ink, 2);
      }
      case ELSEWHERE ->
          wrap(g, "A deposit is still waiting for Stoneworks, finish or cancel it first", x,
              content.y() + 30, w, 2, BankPalette.INK, 1);
      case CHECKING -> {
        Kit.spinner(g, content.cx(), content.cy(), 12, BankPalette.GOLD_BRIGHT);
        centered(g, v.message(), content.cx(), content.cy() + 18, w, BankPalette.MUTED, 0);
      }
      case BLOCKED -> {
        BankIcons.WARNING.draw(g, x, content.y() + 28, 16, BankPalette.WARNING);
        wrap(g, BankTab.blocked(account()), x + 22, content.y() + 30, w - 22, 3, BankPalette.WARNING, 1);
      }
      default -> {
      }
    }
  }

  private void stepper(GuiGraphicsExtractor g, Stage stage) {
    String[] names = {"1 Amount", "2 Send in chat", "3 Credited"};
    // The highest lit cell: 0 for asking, 1 while watching, 2 when done. Every cell up to it is
    // lit.
    int lit = stage == Stage.DONE ? 2 : stage == Stage.WATCHING ? 1 : 0;
    int y = content.y() + (compact ? 14 : 18);
    int height = compact ? 16 : 24;
    int cell = (content.width() - 8) / 3;
    for (int i = 0; i < 3; i++) {
      int x = content.x() + i * (cell + 4);
      boolean on = i <= lit;
      // Lit cells ease in from `stageStart`, so a stage change animates the newly lit cells.
      float transition = Motion.ease(stageStart, 0, 220);
      g.fill(x, y, x + cell, y + height,
          BankSkin.mix(BankPalette.PANEL, BankPalette.RAISED_HOVER, on ? transition : 0F));
      g.outline(
          x, y, cell, height,
          on ? BankSkin.mix(BankPalette.EDGE_SOFT, BankPalette.GOLD_DIM, transition) : BankPalette.EDGE_SOFT);
      g.centeredText(
          font, BankSkin.clip(font, names[i], cell - 8), x + cell / 2,
          y + (height - 8) / 2, on ? BankPalette.INK : BankPalette.FAINT);
    }
  }

  private void timeline(GuiGraphicsExtractor g, int x, int y, int w, int lit) {
    // The timeline is skipped when its area is under 60 wide.
    if (w < 60) {
      return;
    }
    text(g, "How it works", x, y, w, BankPalette.MUTED, 3);
    String[] steps = {"You file the request", "Staff pay you in game", "Coins in your balance"};
    for (int i = 0; i < 3; i++) {
      int sy = y + 16 + i * 22;
      float r = reveal(4 + i);
      // Steps before `lit` are green: none while asking, and the first when the withdrawal is
      // done.
      boolean on = i < lit;
      g.fill(x, sy, x + 8, sy + 8, BankSkin.fade(on ? Kit.GREEN : BankPalette.GOLD_DIM, r));
      g.text(font, BankSkin.clip(font, steps[i], w - 14), x + 12, sy,
          BankSkin.fade(on ? BankPalette.INK : BankPalette.MUTED, r), false);
    }
  }

  private int row(GuiGraphicsExtractor g, String label, String value, int y, int order) {
    return rowIn(g, label, value, y, content.width(), order);
  }

  private int rowIn(GuiGraphicsExtractor g, String label, String value, int y, int width,
      int order) {
    // The label takes 35% of the row width, capped at 80. A width of 300 gives 105, capped to 80.
    int lw = Math.min(80, width * 35 / 100);
    text(g, label, content.x(), y, lw, BankPalette.MUTED, order);
    text(g, value, content.x() + lw, y, width - lw,
        label.equals("Amount") ? BankPalette.GOLD_BRIGHT : BankPalette.INK, order);
    // Returns the next row's y, 12 pixels down in compact mode and 18 otherwise, so callers can
    // chain rows.
    return y + (compact ? 12 : 18);
  }

  @Override
  protected int[] celebrateAt() {
    // The celebration is centered horizontally, 50 pixels into the content.
    return new int[] {content.cx(), content.y() + 50};
  }

  @Override
  boolean keyPressed(KeyEvent event) {
    // The confirm key runs the stage's main action only on money routes with one set. Otherwise
    // the event is left unhandled.
    if (event.isConfirmation() && primary != null && route.money()) {
      primary.run();
      return true;
    }
    return false;
  }
}
