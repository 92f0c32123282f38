package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.Models;
import dev.bribeza.bankmod.core.Payments;
import dev.bribeza.bankmod.core.UiStyle;
import dev.bribeza.bankmod.mixin.ContainerScreenAccessor;
import dev.bribeza.bankmod.mixin.RecipeScreenAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Keeps a draggable bank card beside the survival or creative inventory, with all state held in
 * static fields so typed text, the chosen step and the card position survive each time the screen
 * rebuilds its widgets. Every rebuild enters through the AFTER_INIT hook in register, which picks
 * a free area, adds widgets through add and attaches per-screen tick, mouse, key and background
 * listeners. A payment moves FORM, CHECKING (waiting for a review reply), CONFIRM (pending holds
 * the review), SENDING (waiting for the send), then back to FORM with widgetDone set on success.
 */
public final class InventoryBank {
    /**
     * GAP is both the screen margin and the card's inner padding; DRAG_START is the Manhattan
     * distance in pixels a right-button press must travel before it counts as a drag; KEY_TAB is
     * compared against the raw key of a key press.
     */
    private static final int GAP = 8, MAX_WIDTH = 184, MIN_WIDTH = 120, LINKED_HEIGHT = 132, UNLINKED_HEIGHT = 58, DRAG_START = 3, FIELD = 18, ROW_Y = 6, TO_Y = 34, AMOUNT_Y = 58, KEY_TAB = 43;

    /**
     * FORM accepts input, CHECKING waits for a review reply, CONFIRM shows the pending review, and
     * SENDING waits for the send to finish; presses outside FORM and CONFIRM are ignored.
     */
    private enum Step { FORM, CHECKING, CONFIRM, SENDING }

    /**
     * The typed recipient and amount outlive the boxes: widgetField seeds each new box from these,
     * and edited writes every change back here.
     */
    private static String toText = "", amountText = "";
    private static Step step = Step.FORM;
    /**
     * Set only by reviewed; cleared by an edit, a correction, a successful send, a failure that is
     * not retried, or a rebuild that finds a different account selected.
     */
    private static Payments.Review pending;
    private static String status = "";
    private static int statusColor = BankPalette.MUTED;
    /**
     * The latest amount box, so the chip buttons and a successful send can write into it; reset to
     * null on every rebuild.
     */
    private static EditBox amountBox;
    private record Placed(AbstractWidget widget, int dx, int dy) {}
    /**
     * Every widget on the card with its offset from the card's top-left corner, so moveTo can
     * shift them all together and press can tell whether a click landed on a widget.
     */
    private static final List<Placed> placed = new ArrayList<>();
    private static AccountRow row;
    /**
     * A cardWidth of 0 means no full card was built for the current screen; cardWidth() reports 0
     * in that case.
     */
    private static int cardX = GAP, cardY = GAP, cardWidth = MAX_WIDTH, cardHeight;
    /**
     * pressed is a right-button press that began on empty card area; dragging turns on once that
     * press travels DRAG_START; pressedRow records that the press began on the account row.
     */
    private static boolean pressed, dragging, pressedRow;
    /**
     * pressX and pressY store where the press began, for the drag threshold; grabX and grabY store
     * the cursor's offset inside the card, so the same point stays under the cursor while
     * dragging.
     */
    private static double pressX, pressY, grabX, grabY;
    /**
     * The screen the card was last built for; listeners and the public queries compare it with the
     * screen currently shown.
     */
    private static Screen owner;
    private static boolean compact;
    private static UiStyle widgetStyle;
    /**
     * Whether the payment form is open rather than the collapsed menu; a style change opens it for
     * CURRENT, REFINED and CHEQUE and closes it for the rest.
     */
    private static boolean expanded;
    /**
     * TELLER and SIMPLE ask for one field at a time: 0 asks for the recipient, 1 for the amount.
     */
    private static int widgetPart;
    /**
     * True after a successful payment, selecting the done layout until an edit or a new-payment
     * button clears it.
     */
    private static boolean widgetDone;
    /**
     * Bumped on every build; listeners capture the value they were built with and go idle once it
     * moves on.
     */
    private static int generation;
    /**
     * Maps ids such as "primary", "edit", "bank" and "account" to the widgets of the latest build;
     * a later put under the same id replaces the earlier one.
     */
    private static final Map<String, AbstractWidget> widgetActions = new HashMap<>();
    /**
     * The inventory outline at build time; the tick listener compares it with the live outline to
     * trigger a rebuild.
     */
    private static Bounds inventoryBounds;
    /**
     * blockedFor and blockedText cache BankTab.blocked for one account reference, compared by
     * identity, so that lookup is not repeated every frame.
     */
    private static Models.Account blockedFor;
    private static String blockedText;
    private InventoryBank() {}
    private record Bounds(int left, int top, int right, int bottom) {}
    private record Region(int x, int y, int width, int height) {}

    public static void register() {
        // Runs after every screen init, including each rebuild that refreshOwner or the tick
        // listener triggers.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) return;
            // Only build for the screen that is actually showing.
            if (client.gui.screen() != screen) return;
            // The generation bump retires every listener and render closure from the previous
            // build.
            owner = screen; generation++;
            widgetActions.clear();
            UiStyle chosen = BankModClient.preferences().uiStyle();
            // A new style resets the expanded flag, the field step and the done state; keeping the
            // same style preserves them across rebuilds.
            if (widgetStyle != chosen) { widgetStyle = chosen; expanded = chosen == UiStyle.CURRENT || chosen == UiStyle.REFINED || chosen == UiStyle.CHEQUE; widgetPart = 0; widgetDone = false; }
            // All per-build layout state starts empty, so if the card is switched off below,
            // showing() and cardWidth() report nothing.
            placed.clear(); row = null; amountBox = null; compact = false; cardWidth = 0; dragging = pressed = false;
            // With the card disabled in preferences, nothing is added and no listeners are
            // attached.
            if (!BankModClient.preferences().inventoryCard()) return;

            BankSession session = BankModClient.session();
            if (session.hasDevice()) BankModClient.state().refreshAccounts(false);
            Models.Account picked = BankModClient.preferences().pick(BankModClient.state().accounts().list());
            // The condition reads as no device, or a pending review whose source account no longer
            // matches the picked one (or no account is picked); in each case the review is dropped
            // back to FORM.
            if (!session.hasDevice() || pending != null && (picked == null || !picked.uuid().equals(pending.fromAccount()))) { step = Step.FORM; pending = null; status = ""; }
            // The height is settled first because region() and spanY both read cardHeight.
            cardHeight = session.hasDevice() ? widgetHeight() : UNLINKED_HEIGHT;
            int wishedWidth = session.hasDevice() ? widgetWidth() : MAX_WIDTH;
            int minWidth = MIN_WIDTH;
            inventoryBounds = bounds(screen);
            // The saved widgetX is a fraction of the horizontal travel: with a width of 400 and a
            // wished width of 184 the travel is 400 - 16 - 184 = 200, so 0.5 places the card at 8
            // + 100 = 108.
            int wishedX = GAP + (int)Math.round(BankModClient.preferences().widgetX() * Math.max(0, width - 2 * GAP - wishedWidth));
            int wishedY = GAP + (int)Math.round(BankModClient.preferences().widgetY() * spanY(screen));
            // The wished size is not required here, only MIN_WIDTH, so a narrow area can still
            // hold a shrunken card.
            Region region = region(screen, wishedX, wishedY, minWidth);
            // When no area is at least MIN_WIDTH wide and cardHeight tall, a single button
            // replaces the card.
            if (region == null) { compact = true; addCompact(client, screen); }
            else {
                // The chosen area is at least MIN_WIDTH wide, so the card never shrinks below
                // that.
                cardWidth = Math.min(wishedWidth, region.width());
                // Clamping against the real card width keeps the whole card inside the area,
                // nearest to the saved position.
                moveTo(clamp(wishedX, region.x(), region.x() + region.width() - cardWidth), clamp(wishedY, region.y(), region.y() + region.height() - cardHeight));
                if (session.hasDevice()) addLinked(client, screen);
                else addUnlinked(client, screen);
            }

            // Rebuild the widgets whenever the inventory's outline moves.
            ScreenEvents.afterTick(screen).register(inner -> {
                // Calling init re-enters AFTER_INIT, so a recipe book opening or closing moves the
                // card out of the way; only the screen that owns the card does this.
                if (owner == inner && !bounds(inner).equals(inventoryBounds)) inner.init(inner.width, inner.height);
            });
            // The allow events return false to cancel vanilla handling, so a press, drag or
            // release the card claims is not passed on to the inventory.
            ScreenMouseEvents.allowMouseClick(screen).register((inner, event) -> !press(inner, event));
            ScreenMouseEvents.allowMouseDrag(screen).register((inner, event, deltaX, deltaY) -> !drag(inner, event));
            ScreenMouseEvents.allowMouseRelease(screen).register((inner, event) -> !release(inner, event));
        });
    }
    /** The inventory's outline, widened for an open recipe book and the creative tab rows. */
    private static Bounds bounds(Screen screen) {
        // The accessor exposes the container screen's position and size.
        ContainerScreenAccessor access = (ContainerScreenAccessor)screen;
        int left = access.bankmod$left(), top = access.bankmod$top(), right = left + access.bankmod$width(), bottom = top + access.bankmod$height();
        // A visible recipe book sits to the left of the inventory, so the outline grows 185 pixels
        // that way.
        if (screen instanceof RecipeScreenAccessor recipe && recipe.bankmod$book().isVisible()) left -= 185;
        // The creative tab rows sit above and below the panel, 28 pixels each.
        if (screen instanceof CreativeModeInventoryScreen) { top -= 28; bottom += 28; }
        // A 4-pixel margin on every side keeps the card from touching the panel.
        return new Bounds(left - 4, top - 4, right + 4, bottom + 4);
    }
    /** The free areas left, right, above and below the inventory. */
    private static List<Region> regions(Screen screen) {
        Bounds panel = bounds(screen);
        // The strips are left, right, above and below the panel, each inset by GAP; a strip can
        // come out zero or negative in size, and region() then skips it because it is narrower or
        // shorter than required.
        return List.of(
                new Region(GAP, GAP, panel.left() - 2 * GAP, screen.height - 2 * GAP),
                new Region(panel.right() + GAP, GAP, screen.width - panel.right() - 2 * GAP, screen.height - 2 * GAP),
                new Region(GAP, GAP, screen.width - 2 * GAP, panel.top() - 2 * GAP),
                new Region(GAP, panel.bottom() + GAP, screen.width - 2 * GAP, screen.height - panel.bottom() - 2 * GAP));
    }
    /**
     * Picks the area where the wished position moves least, measured as Manhattan distance after
     * clamping; on a tie the earlier area in regions() wins, so left beats right, and above beats
     * below.
     */
    private static Region region(Screen screen, int wishedX, int wishedY, int minWidth) {
        Region best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Region region : regions(screen)) {
            // An area must take minWidth and the full cardHeight.
            if (region.width() < minWidth || region.height() < cardHeight) continue;
            // Clamping uses minWidth rather than the card's width, so the distance favours the
            // area that can hold the narrowest allowed card.
            int x = clamp(wishedX, region.x(), region.x() + region.width() - minWidth);
            int y = clamp(wishedY, region.y(), region.y() + region.height() - cardHeight);
            int distance = Math.abs(wishedX - x) + Math.abs(wishedY - y);
            if (distance < bestDistance) { best = region; bestDistance = distance; }
        }
        return best;
    }
    /**
     * When min exceeds max the result is min: clamp(5, 10, 3) gives max(10, min(3, 5)) = 10.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /** Pulls the card back into the nearest free area. */
    private static void keepClear(Screen screen) {
        // The current card width is the minimum here, so only an area that fits the whole card is
        // considered.
        Region region = region(screen, cardX, cardY, cardWidth);
        // With no fitting area the card stays where it was dropped.
        if (region == null) return;
        moveTo(clamp(cardX, region.x(), region.x() + region.width() - cardWidth), clamp(cardY, region.y(), region.y() + region.height() - cardHeight));
    }
    /**
     * Each widget keeps its offset, so moving the card origin moves every part with it.
     */
    private static void moveTo(int x, int y) { cardX = x; cardY = y; for (Placed part : placed) part.widget().setPosition(cardX + part.dx(), cardY + part.dy()); }
    /**
     * The range of left edges the card can take; 0 when the card is as wide as the screen minus
     * margins or wider.
     */
    private static int spanX(Screen screen) { return Math.max(0, screen.width - 2 * GAP - cardWidth); }
    private static int spanY(Screen screen) { return Math.max(0, screen.height - 2 * GAP - cardHeight); }
    /**
     * The widget joins the screen's widget list through Fabric's Screens helper and is recorded in
     * placed with its offset for later moves.
     */
    private static <T extends AbstractWidget> T add(Screen screen, T widget, int dx, int dy) {
        widget.setPosition(cardX + dx, cardY + dy);
        Screens.getWidgets(screen).add(widget);
        placed.add(new Placed(widget, dx, dy));
        return widget;
    }
    /** Without room for the card, a single button opens the bank. */
    private static void addCompact(Minecraft client, Screen screen) {
        // The compact button is 16 pixels tall and needs an area at least 60 wide; region() reads
        // cardHeight, so it is set first.
        cardHeight = 16;
        Region region = region(screen, GAP, GAP, 60);
        // With nowhere to fit even the button, nothing is added and showing() stays false.
        if (region == null) return;
        // The button is at most 96 wide, centred horizontally inside its area and pinned to the
        // area's top.
        cardWidth = Math.min(96, region.width());
        moveTo(clamp((screen.width - cardWidth) / 2, region.x(), region.x() + region.width() - cardWidth), region.y());
        Component text = Component.translatable(BankModClient.session().hasDevice() ? "bankmod.pause.open" : "bankmod.pause.link");
        add(screen, new BankButton(0, 0, cardWidth, cardHeight, text, () -> client.gui.setScreen(new BankScreen(screen))), 0, 0).setPrimary(true);
    }
    private static void addUnlinked(Minecraft client, Screen screen) {
        // The unlinked card has only one button, sending the player into the bank screen to link a
        // device.
        BankButton open = add(screen, new BankButton(0, 0, cardWidth - 16, FIELD, Component.translatable("bankmod.pause.link"), () -> client.gui.setScreen(new BankScreen(screen))), 8, 32);
        open.setPrimary(true);
        // The overline text is built once per build rather than each frame.
        String call = BankSkin.overline(Component.translatable("bankmod.masthead"));
        // The frame and heading are painted behind the widgets on every background pass of this
        // screen.
        ScreenEvents.afterBackground(screen).register((inner, g, mx, my, dt) -> {
            frame(g);
            g.text(client.font, call, cardX + 30, cardY + 12, BankPalette.GOLD, false);
        });
    }
    /**
     * A field's box plus the frame drawn behind it, positioned relative to the card, and the
     * caption drawn above it.
     */
    private record WidgetField(EditBox box, int dx, int dy, int width, String label) {}
    /** Card width for each style. */
    private static int widgetWidth() { return switch(widgetStyle){case SIMPLE->204;case TELLER->196;case CHEQUE->224;case WALLET->176;default->MAX_WIDTH;}; }
    /**
     * True for the two styles that step through widgetPart instead of showing both fields.
     */
    private static boolean guidedWidget() { return widgetStyle == UiStyle.TELLER || widgetStyle == UiStyle.SIMPLE; }
    /**
     * The first matching case wins: a confirming review, then the done state, then the collapsed
     * menu, then the open form; for example SIMPLE while confirming is 176 tall, and WALLET
     * collapsed is 112.
     */
    private static int widgetHeight() { if(pending!=null&&(step==Step.CONFIRM||step==Step.SENDING))return widgetStyle==UiStyle.SIMPLE?176:widgetStyle==UiStyle.WALLET?154:160; if(widgetDone)return widgetStyle==UiStyle.SIMPLE?150:142; if(!expanded)return widgetStyle==UiStyle.SIMPLE?124:widgetStyle==UiStyle.WALLET?112:widgetStyle==UiStyle.TELLER?122:LINKED_HEIGHT; return switch(widgetStyle){case REFINED->158;case WALLET->160;case SIMPLE->160;case TELLER->140;case CHEQUE->150;default->148;}; }
    /**
     * Adds a painted button and files it under its id for widgetTarget.
     */
    private static PaintButton paintButton(Screen screen,String id,String label,int dx,int dy,int width,int height,Runnable action,PaintButton.Painter painter){PaintButton b=add(screen,Kit.button(0,0,width,height,label,action,painter),dx,dy);widgetActions.put(id,b);return b;}
    /**
     * Adds a standard button FIELD pixels tall and files it under its id.
     */
    private static BankButton widgetButton(Screen screen,String id,String label,int dx,int dy,int width,Runnable action,boolean primary){BankButton b=add(screen,new BankButton(0,0,width,FIELD,Component.literal(label),action),dx,dy);b.setPrimary(primary);widgetActions.put(id,b);return b;}
    /**
     * The rebuild is queued onto the client thread, and the screen check is repeated when it runs,
     * so a rebuild queued just before the inventory closed does not init another screen.
     */
    private static void refreshOwner(){Screen host=owner;Minecraft client=Minecraft.getInstance();if(host!=null&&client.gui.screen()==host)client.execute(()->{if(client.gui.screen()==host)host.init(host.width,host.height);});}
    /**
     * The bank screen is shown first, then told which money mode to open; null leaves it on its
     * default view.
     */
    private static void openBank(Screen parent,MoveTab.Mode mode){Minecraft client=Minecraft.getInstance();BankScreen bank=new BankScreen(parent);client.gui.setScreen(bank);if(mode!=null)bank.openMoney(mode);}
    /**
     * Opens the form at its first field and rebuilds the card to show it.
     */
    private static void expandPayment(){expanded=true;widgetPart=0;widgetDone=false;refreshOwner();}
    /**
     * The hint key decides which field this is: the recipient allows 32 characters and the amount
     * 16. The responder copies every change into the static text, and for the recipient it shows
     * the suggestion as ghost text. The frame sits at x, y and the box 5 pixels inside it.
     */
    private static WidgetField widgetField(Minecraft client,Screen screen,String hint,String caption,int x,int y,int width){boolean to=hint.equals("bankmod.pay.to");EditBox box=add(screen,field(client.font,width,hint,to?32:16,to?toText:amountText),x+5,y+5);box.setHint(Component.literal(to?"Recipient":"0.00").withColor(BankPalette.MUTED));box.setResponder(text->{edited(to?text:null,to?null:text);if(to)box.setSuggestion(suggest(client,text));});if(!to)amountBox=box;return new WidgetField(box,x,y,width,caption);}

    /** Builds the linked card for the current style and step. */
    private static void addLinked(Minecraft client, Screen screen) {
        // Listeners compare against this value so those left behind by an earlier build do
        // nothing.
        int generationWhenBuilt=generation;
        // The build time drives the fade-in and the teller's typing dots.
        long builtAt=Motion.now();
        // Inner width between the two GAP paddings: a 184-wide card gives 168.
        int wide = cardWidth - 2 * GAP;
        // The account row spans the top of the card, TO_Y pixels tall, above the buttons and
        // fields.
        row = add(screen, new AccountRow(wide, TO_Y), GAP, 5);
        widgetActions.put("account",row);
        List<WidgetField> fields=new ArrayList<>();
        boolean confirming = pending != null && (step == Step.CONFIRM || step == Step.SENDING);
        Models.Account chosen=BankModClient.preferences().pick(BankModClient.state().accounts().list());
        String blocked=blocked(chosen);
        // Payment fields are offered only when the picked account is not blocked and at least one
        // account is loaded.
        boolean canPay=blocked==null&&!BankModClient.state().accounts().list().isEmpty();
        // Closes the form back to the menu without touching the typed text.
        Runnable collapse=()->{expanded=false;widgetPart=0;refreshOwner();};
        // Returns from a review to the open form, except during a send, which cannot be taken
        // back.
        Runnable correct=()->{if(step==Step.SENDING)return;step=Step.FORM;pending=null;widgetPart=0;status="";expanded=true;refreshOwner();};
        // Every confirm layout enables its primary button only in CONFIRM with enough funds, so a
        // short balance or a send in progress cannot be confirmed again.
        if(confirming){
            String total=Money.of(pending.amountDisplay());
            switch(widgetStyle){
            case WALLET->{PaintButton.Hold send=add(screen,Kit.hold(0,0,wide,22,(pending.invitation()?"Hold to reserve ":"Hold to pay ")+total,InventoryBank::press,Kit.holdPainter(Kit.GREEN,0xFFFFFFFF)),GAP,104);send.active=step==Step.CONFIRM&&pending.enough();widgetActions.put("primary",send);paintButton(screen,"edit","Change something",GAP,130,wide,14,correct,Kit.LINK);}
            case TELLER->{PaintButton send=paintButton(screen,"primary",pending.invitation()?"Yes, reserve it":"Yes, send it",GAP,104,wide,FIELD,InventoryBank::press,Kit.GOLD);send.active=step==Step.CONFIRM&&pending.enough();paintButton(screen,"edit","No, change it",GAP,126,wide,16,correct,Kit.GHOST);}
            // The cheque splits its row two thirds to one third with a 6-pixel gap: a wide of 208
            // gives a 134-wide stamp button and a 68-wide edit button at GAP + 140.
            case CHEQUE->{PaintButton send=paintButton(screen,"primary",pending.invitation()?"Stamp and reserve":"Stamp and send",GAP,112,(wide-6)*2/3,FIELD,InventoryBank::press,Kit.GOLD);send.active=step==Step.CONFIRM&&pending.enough();paintButton(screen,"edit","Edit",GAP+6+(wide-6)*2/3,112,wide-6-(wide-6)*2/3,FIELD,correct,Kit.GHOST);paintButton(screen,"bank","Open Mint",GAP,cardHeight-22,wide,14,()->openBank(screen,null),Kit.LINK);}
            case SIMPLE->{PaintButton send=paintButton(screen,"primary","YES, SEND IT",GAP,100,wide,30,InventoryBank::press,big(Kit.GREEN));send.active=step==Step.CONFIRM&&pending.enough();paintButton(screen,"edit","NO, GO BACK",GAP,136,wide,30,correct,big(Kit.RED));}
            // Two halves with a 6-pixel gap: for a wide of 168 each half is 81, and the second
            // starts at GAP + 87.
            default->{BankButton send=widgetButton(screen,"primary",pending.invitation()?"Reserve":"Confirm",GAP,108,(wide-6)/2,InventoryBank::press,true);send.active=step==Step.CONFIRM&&pending.enough();widgetButton(screen,"edit","Edit",GAP+(wide+6)/2,108,(wide-6)/2,correct,false).active=step!=Step.SENDING;widgetButton(screen,"bank","Open Mint",GAP,cardHeight-26,wide,()->openBank(screen,null),false);}}
        } else if(widgetDone)
            if(widgetStyle==UiStyle.SIMPLE){paintButton(screen,"primary","SEND MORE",GAP,84,wide,26,()->{widgetDone=false;amountText="";expandPayment();},big(Kit.GREEN));paintButton(screen,"bank","Open my bank",GAP,116,wide,24,()->openBank(screen,null),Kit.GHOST);}
            else {if(widgetStyle==UiStyle.CURRENT){widgetButton(screen,"primary","New payment",GAP,91,wide,()->{widgetDone=false;amountText="";expandPayment();},true);widgetButton(screen,"bank","Open Mint",GAP,116,wide,()->openBank(screen,null),false);}else{paintButton(screen,"primary",widgetStyle==UiStyle.CHEQUE?"Write another":widgetStyle==UiStyle.TELLER?"Pay someone else":"New payment",GAP,96,wide,FIELD,()->{widgetDone=false;amountText="";expandPayment();},Kit.GOLD);paintButton(screen,"bank","Open Mint",GAP,120,wide,14,()->openBank(screen,null),Kit.LINK);}}
        else if(!expanded)
            switch(widgetStyle){
            // Three equal cells for pay, deposit and withdrawal, each painted as a ringed disc
            // holding an item glyph over its label; the hover amount h blends every colour toward
            // the brighter shade.
            case WALLET->{String[] g={"Pay","Add","Withdrawal"};Item[] icon={Items.GOLD_INGOT,Items.CHEST,Items.EMERALD};Runnable[] open={InventoryBank::expandPayment,()->openBank(screen,MoveTab.Mode.DEPOSIT),()->openBank(screen,MoveTab.Mode.WITHDRAW)};String[] ids={"expand","deposit","withdrawal"};int cell=wide/3;for(int i=0;i<3;i++){Item item=icon[i];paintButton(screen,ids[i],g[i],GAP+i*cell,44,cell,40,open[i],(gg,b,h,p)->{int cx=b.getX()+b.getWidth()/2,cy=b.getY()+13;Motion.disc(gg,cx,cy,13,BankSkin.mix(BankPalette.GOLD_DIM,BankPalette.GOLD_BRIGHT,h));Motion.disc(gg,cx,cy,12,BankSkin.mix(0xFF231E12,0xFF3A311B,h));Glyphs.item(gg,item,cx-8,cy-8,1.0F);gg.centeredText(client.font,Kit.label(b),cx,b.getY()+30,BankSkin.mix(BankPalette.INK,BankPalette.GOLD_BRIGHT,h));});}paintButton(screen,"bank","Open Mint",GAP,90,wide,14,()->openBank(screen,null),Kit.LINK);}
            // A two-by-two grid of chips, each (wide - 4) / 2 wide, with a 4-pixel gap between
            // columns and 20 pixels between rows.
            case TELLER->{int w=(wide-4)/2;paintButton(screen,"expand","Pay someone",GAP,76,w,16,InventoryBank::expandPayment,Kit.CHIP);paintButton(screen,"deposit","Deposit",GAP+w+4,76,w,16,()->openBank(screen,MoveTab.Mode.DEPOSIT),Kit.CHIP);paintButton(screen,"withdrawal","Withdrawal",GAP,96,w,16,()->openBank(screen,MoveTab.Mode.WITHDRAW),Kit.CHIP);paintButton(screen,"bank","Open Mint",GAP+w+4,96,w,16,()->openBank(screen,null),Kit.CHIP);}
            // Two large buttons, one to open the form and one for the bank.
            case SIMPLE->{paintButton(screen,"expand","SEND MONEY",GAP,50,wide,30,InventoryBank::expandPayment,big(Kit.GREEN));paintButton(screen,"bank","OPEN MY BANK",GAP,86,wide,30,()->openBank(screen,null),big(0xFF6B5A2E));}
            // Two halves with a 6-pixel gap, as in the default confirm row.
            default->{widgetButton(screen,"expand","Pay",GAP,49,(wide-6)/2,InventoryBank::expandPayment,true);widgetButton(screen,"bank","Mint",GAP+(wide+6)/2,49,(wide-6)/2,()->openBank(screen,null),false);}}
        else if(canPay){
        // An empty recipient in FORM is filled with the name of the player under the crosshair,
        // never the local player.
        if(toText.isBlank()&&step==Step.FORM&&client.crosshairPickEntity instanceof Player target&&target!=client.player)toText=target.getGameProfile().name();
        switch(widgetStyle){
        // The chips add 10,000, 100,000 and 1,000,000 cents to the parsed amount, with an
        // unparsable or negative amount treated as 0; writing into amountBox triggers its
        // responder, which calls edited, while without a box edited is called directly.
        case WALLET->{fields.add(widgetField(client,screen,"bankmod.pay.to","To",GAP,54,wide));fields.add(widgetField(client,screen,"bankmod.pay.amount","Amount",GAP,88,wide-58));paintButton(screen,"primary","Review",cardWidth-GAP-46,88,46,FIELD,InventoryBank::press,Kit.GOLD).active=step==Step.FORM;long[] steps={10_000L,100_000L,1_000_000L};String[] labels={"+100","+1k","+10k"};int each=(wide-6)/3;for(int i=0;i<3;i++){long add=steps[i];paintButton(screen,"chip-"+i,labels[i],GAP+i*(each+3),112,each,14,()->{long cents=Math.max(0L,Payments.cents(amountText))+add;String text=Experience.plain(cents);if(amountBox!=null)amountBox.setValue(text);else edited(null,text);},Kit.CHIP);}paintButton(screen,"back","Back",GAP,cardHeight-20,wide,14,collapse,Kit.LINK);}
        // Next moves on only with a recipient typed; otherwise, and at the amount step, it calls
        // press(), which either warns about the missing field or requests the review. Back steps
        // to the recipient first, then closes the form.
        case TELLER->{boolean name=widgetPart==0;fields.add(widgetField(client,screen,name?"bankmod.pay.to":"bankmod.pay.amount","",GAP,76,wide));paintButton(screen,"back","Back",GAP,100,50,16,()->{if(widgetPart>0)widgetPart=0;else expanded=false;refreshOwner();},Kit.GHOST);paintButton(screen,"primary",name?"Next":"Check it",GAP+54,100,wide-54,16,()->{if(widgetPart==0&&!toText.isBlank()){widgetPart=1;refreshOwner();}else press();},Kit.GOLD).active=step==Step.FORM;paintButton(screen,"bank","Open Mint",GAP,cardHeight-20,wide,14,()->openBank(screen,null),Kit.LINK);}
        // The cheque puts the recipient on a line after the "PAY TO" caption and the amount in a
        // 76-wide box at the right.
        case CHEQUE->{fields.add(widgetField(client,screen,"bankmod.pay.to","PAY TO",GAP+38,52,wide-38));fields.add(widgetField(client,screen,"bankmod.pay.amount","$",cardWidth-84,76,76));paintButton(screen,"primary","Sign cheque",GAP,112,wide,FIELD,InventoryBank::press,Kit.GOLD).active=step==Step.FORM;paintButton(screen,"bank","Open Mint",GAP,cardHeight-18,wide,14,()->openBank(screen,null),Kit.LINK);}
        // Same two-step flow as TELLER, with larger buttons and Back below the primary one.
        case SIMPLE->{boolean name=widgetPart==0;fields.add(widgetField(client,screen,name?"bankmod.pay.to":"bankmod.pay.amount","",GAP,72,wide));paintButton(screen,"primary",name?"NEXT":"CHECK IT",GAP,96,wide,28,()->{if(widgetPart==0&&!toText.isBlank()){widgetPart=1;refreshOwner();}else press();},big(Kit.GREEN)).active=step==Step.FORM;paintButton(screen,"back","BACK",GAP,128,wide,24,()->{if(widgetPart>0)widgetPart=0;else expanded=false;refreshOwner();},big(0xFF4A4232));}
        // Like the default form, with deposit and withdrawal shortcuts below the amount row.
        case REFINED->{fields.add(widgetField(client,screen,"bankmod.pay.to","Recipient",GAP,51,wide));fields.add(widgetField(client,screen,"bankmod.pay.amount","Amount",GAP,84,wide-60));paintButton(screen,"primary","Review",cardWidth-GAP-56,84,56,FIELD,InventoryBank::press,Kit.GOLD).active=step==Step.FORM;int deposit=(wide-4)/2;paintButton(screen,"deposit","Deposit",GAP,110,deposit,16,()->openBank(screen,MoveTab.Mode.DEPOSIT),Kit.GHOST);paintButton(screen,"withdrawal","Withdrawal",GAP+deposit+4,110,deposit,16,()->openBank(screen,MoveTab.Mode.WITHDRAW),Kit.GHOST);paintButton(screen,"bank","Open Mint",GAP,cardHeight-22,wide,16,()->openBank(screen,null),Kit.LINK);}
        // The CURRENT layout: both fields, a Review button beside the amount, and a bank link at
        // the bottom.
        default->{fields.add(widgetField(client,screen,"bankmod.pay.to","Recipient",GAP,51,wide));fields.add(widgetField(client,screen,"bankmod.pay.amount","Amount",GAP,84,wide-60));widgetButton(screen,"primary","Review",cardWidth-GAP-56,84,56,InventoryBank::press,true).active=step==Step.FORM;widgetButton(screen,"bank","Open Mint",GAP,cardHeight-26,wide,()->openBank(screen,null),false);}}
        } else widgetButton(screen,"bank","Open Mint",GAP,cardHeight-26,wide,()->openBank(screen,null),false);

        // A focused field keeps the inventory key from closing the screen; KEY_TAB accepts the recipient suggestion.
        ScreenKeyboardEvents.allowKeyPress(screen).register((inner,input)->{
            // A listener from an earlier build lets every key through.
            if(generation!=generationWhenBuilt)return true;
            // While any field is focused, the inventory key is swallowed so typing that letter
            // does not close the screen. On the recipient box, found by comparing its message with
            // the translated to-label, KEY_TAB appends the current suggestion and moves the cursor
            // to the end.
            for(WidgetField f:fields){if(f.box().isFocused()&&client.options.keyInventory.matches(input))return false;if(f.box().isFocused()&&input.key()==KEY_TAB&&f.box().getMessage().getString().equals(tr("bankmod.pay.to"))){String ghost=suggest(client,f.box().getValue());if(ghost!=null){f.box().setValue(f.box().getValue()+ghost);f.box().moveCursorToEnd(false);return false;}}}return true;});
        ScreenEvents.afterBackground(screen).register((inner, g, mx, my, dt) -> {
            // Stops painting once a newer build exists or another screen owns the card.
            if(generation!=generationWhenBuilt||owner!=inner)return;
            frame(g);
            Font font = client.font;
            Models.Account picked=BankModClient.preferences().pick(BankModClient.state().accounts().list());
            String unavailable=blocked(picked);
            // A blocked account shows only its reason, wrapped to (cardHeight - 82) / 11 lines but
            // at least one; a 132-tall card allows 4 lines. A confirming review still draws
            // normally.
            if(unavailable!=null&&!confirming){drawWidgetLines(g,font,unavailable,GAP,49,wide,Math.max(1,(cardHeight-82)/11),BankPalette.WARNING);return;}
            // life eases from 0 to 1 over the first 260 ms after the build.
            float life=Motion.ease(builtAt,0L,260L);
            switch(widgetStyle){
            case WALLET->drawWallet(g,font,wide,confirming,fields,life);
            case TELLER->drawTeller(g,font,wide,confirming,fields,life,builtAt);
            case CHEQUE->drawCheque(g,font,wide,confirming,fields,life);
            case SIMPLE->drawSimple(g,font,wide,confirming,fields,life);
            default->{
                // The CURRENT and REFINED styles print the recipient, amount and a hint line; the
                // buttons come from the build.
                if (confirming && pending != null) {
                    g.text(font, BankSkin.clip(font, "To " + pending.toName(), wide), cardX + GAP, cardY + 51, BankPalette.INK, false);
                    g.text(font, BankSkin.clip(font, Money.of(pending.amountDisplay()), wide), cardX + GAP, cardY + 68, BankPalette.GOLD_BRIGHT, false);
                    g.text(font, BankSkin.clip(font, pending.invitation() ? "Held until they join the bank" : "Check the recipient, then confirm", wide), cardX + GAP, cardY + 83, BankPalette.MUTED, false);
                    if (step == Step.SENDING) g.text(font, "Sending...", cardX + GAP, cardY + 95, BankPalette.MUTED, false);
                } else if (widgetDone) drawWidgetLines(g, font, status, GAP, 47, wide, 3, BankPalette.SUCCESS);
                else if(expanded&&canPay){labelledFields(g,font,fields);if(!status.isBlank())g.text(font, BankSkin.clip(font, status, wide), cardX + GAP, cardY + 108, statusColor, false);}
            }}
        });
    }
    private static PaintButton.Painter big(int base){return (g,b,h,p)->{int top=b.active?BankSkin.mix(base,BankSkin.mix(base,-1,0.20F),h):0xFF2A261D;g.fillGradient(b.getX(),b.getY(),b.getRight(),b.getBottom(),top,BankSkin.mix(top,0xFF000000,0.30F));g.outline(b.getX(),b.getY(),b.getWidth(),b.getHeight(),b.active?BankSkin.mix(top,0xFFFFFFFF,0.35F):BankPalette.EDGE);Kit.centerLabel(g,b,b.active?0xFFFFFFFF:BankPalette.FAINT,b.getHeight()>=26?1.5F:1.0F);};}

    /**
     * The caption sits 11 pixels above each frame; boxes are made inactive during a send, and this
     * runs on every render.
     */
    private static void labelledFields(GuiGraphicsExtractor g,Font font,List<WidgetField> fields){for(WidgetField field:fields){if(!field.label().isEmpty())g.text(font,BankSkin.clip(font,field.label(),field.width()),cardX+field.dx(),cardY+field.dy()-11,BankPalette.MUTED,false);BankSkin.field(g,cardX+field.dx(),cardY+field.dy(),field.width(),FIELD,field.box().isFocused());field.box().active=step!=Step.SENDING;}}

    /** Speech bubble beside the seal, or typing dots while it appears. */
    private static void bubble(GuiGraphicsExtractor g,Font font,String text,int top,int width,float life,boolean typing){int x=cardX+26;List<FormattedCharSequence> lines=font.split(Component.literal(text),width-12);int first=6;int h=typing?14:first+Math.min(2,lines.size())*10;int sink=Math.round((1-life)*6);Seal.draw(g,cardX+8,cardY+top+sink,14);Kit.pill(g,x,cardY+top+sink,width,h,BankSkin.fade(0xFF221D13,life),BankSkin.fade(BankPalette.GOLD_DIM,life));if(typing)Motion.dots(g,x+8,cardY+top+sink+6,BankPalette.GOLD);else{int y=cardY+top+sink+4;for(int i=0;i<Math.min(2,lines.size());i++,y+=10)g.text(font,lines.get(i),x+6,y,BankSkin.fade(BankPalette.INK,life),false);}}
    /**
     * The dots replace the text for the first 420 ms after the build. The line is picked in order:
     * the review question, the done status, a greeting, a warning status, then the question for
     * the current field step.
     */
    private static void drawTeller(GuiGraphicsExtractor g,Font font,int wide,boolean confirming,List<WidgetField> fields,float life,long openedAt){boolean typing=Motion.progress(openedAt,0L,420L)<1;String there=BankModClient.session().minecraftName();String line;if(confirming&&pending!=null)line=(pending.invitation()?"Hold ":"Send ")+Money.of(pending.amountDisplay())+" to "+pending.toName()+"?";else if(widgetDone)line=status;else if(!expanded)line="Hi "+(there==null?"there":there)+", what do you need?";else if(!status.isBlank()&&statusColor==BankPalette.WARNING)line=status;else line=widgetPart==0?"Who should I pay?":"How much for "+toText+"?";bubble(g,font,line,44,wide-18,life,typing);if(expanded&&!confirming&&!widgetDone)for(WidgetField field:fields)BankSkin.field(g,cardX+field.dx(),cardY+field.dy(),field.width(),FIELD,field.box().isFocused());if(confirming&&step==Step.SENDING)Motion.dots(g,cardX+GAP,cardY+92,BankPalette.GOLD);}

    /**
     * Confirm shows a large question scaled to fit the width, at most 2x; done draws a check mark
     * that finishes at two thirds of the fade; the open form shows a warning in place of the
     * question when there is one.
     */
    private static void drawSimple(GuiGraphicsExtractor g,Font font,int wide,boolean confirming,List<WidgetField> fields,float life){int cx=cardX+cardWidth/2;if(confirming&&pending!=null){String q="Send "+Money.of(pending.amountDisplay())+"?";Motion.bigCentered(g,font,q,cx,cardY+48,Motion.fit(font,q,wide,2.0F),BankPalette.GOLD_BRIGHT);g.centeredText(font,BankSkin.clip(font,"to "+pending.toName(),wide),cx,cardY+74,BankPalette.INK);if(!pending.enough())g.centeredText(font,"Not enough money",cx,cardY+86,BankPalette.WARNING);}else if(widgetDone){Motion.check(g,cx,cardY+58,12,Math.min(1.0F,life*1.5F),Kit.GREEN,0xFFFFFFFF);drawWidgetLines(g,font,status,GAP,74,wide,1,BankPalette.SUCCESS);}else if(expanded){boolean warning=!status.isBlank()&&statusColor==BankPalette.WARNING;String q=warning?status:(widgetPart==0?"Who gets the money?":"How much?");Motion.bigCentered(g,font,BankSkin.clip(font,q,wide),cx,cardY+50,Motion.fit(font,BankSkin.clip(font,q,wide),wide,1.5F),warning?BankPalette.WARNING:BankPalette.GOLD_BRIGHT);for(WidgetField field:fields)BankSkin.field(g,cardX+field.dx(),cardY+field.dy(),field.width(),FIELD,field.box().isFocused());}}

    /**
     * Confirm shows the recipient's face and a large amount, with the recipient line turning to
     * the warning colour when funds are short.
     */
    private static void drawWallet(GuiGraphicsExtractor g,Font font,int wide,boolean confirming,List<WidgetField> fields,float life){int cx=cardX+cardWidth/2;if(confirming&&pending!=null){Glyphs.face(g,font,pending.toName(),cx-12,cardY+44,24);String amount=Money.of(pending.amountDisplay());Motion.bigCentered(g,font,amount,cx,cardY+72,Motion.fit(font,amount,wide,2.0F),BankPalette.GOLD_BRIGHT);g.centeredText(font,BankSkin.clip(font,"to "+pending.toName(),wide),cx,cardY+90,pending.enough()?BankPalette.INK:BankPalette.WARNING);}else if(widgetDone){Motion.check(g,cx,cardY+58,12,Math.min(1.0F,life*1.5F),Kit.GREEN,0xFFFFFFFF);drawWidgetLines(g,font,status,GAP,76,wide,2,BankPalette.SUCCESS);}else if(expanded){labelledFields(g,font,fields);if(!status.isBlank())g.text(font,BankSkin.clip(font,status,wide),cardX+GAP,cardY+130,statusColor,false);}}

    /**
     * A dark cheque panel 66 tall with two faint wavy guide lines drawn every second column,
     * offset by sin(i / 7) * 3 pixels. While confirming, the player's name is revealed left to
     * right through a scissor whose width grows with life. The open form writes the typed amount
     * out in words.
     */
    private static void drawCheque(GuiGraphicsExtractor g,Font font,int wide,boolean confirming,List<WidgetField> fields,float life){int cx=cardX+6,cy=cardY+40,cw=cardWidth-12,ch=66;g.fill(cx,cy,cx+cw,cy+ch,0xFF1A1610);for(int i=0;i<cw;i+=2){int wave=(int)Math.round(Math.sin(i/7.0)*3.0);g.fill(cx+i,cy+32+wave,cx+i+1,cy+33+wave,0x22DBC967);g.fill(cx+i,cy+40-wave,cx+i+1,cy+41-wave,0x18DBC967);}g.outline(cx,cy,cw,ch,BankPalette.GOLD_DIM);if(confirming&&pending!=null){g.text(font,"PAY TO",cx+4,cy+6,BankPalette.MUTED,false);g.text(font,BankSkin.clip(font,pending.toName(),cw-90),cx+40,cy+6,BankPalette.INK,false);g.text(font,Money.of(pending.amountDisplay()),cx+cw-6-font.width(Money.of(pending.amountDisplay())),cy+6,BankPalette.GOLD_BRIGHT,false);g.text(font,BankSkin.clip(font,Glyphs.words(pending.amountCents()),cw-8),cx+4,cy+26,BankPalette.MUTED,false);String signer=BankModClient.session().minecraftName();float ink=Math.min(1.0F,life*1.2F);String sig=signer==null?"":signer;int reveal=Math.round(font.width(sig)*ink);g.enableScissor(cx+cw-8-font.width(sig),cy+44,cx+cw-8-font.width(sig)+reveal,cy+58);g.text(font,sig,cx+cw-8-font.width(sig),cy+46,0xFFE7D9A8,false);g.disableScissor();g.fill(cx+cw/2,cy+57,cx+cw-6,cy+58,BankPalette.GOLD_DIM);if(!pending.enough())g.text(font,"Not enough in this account",cx+4,cy+46,BankPalette.WARNING,false);}else if(widgetDone){stamp(g,font,cardX+cardWidth/2,cy+30,"PAID",Kit.GREEN_BRIGHT,life);drawWidgetLines(g,font,status,GAP,108,wide,2,BankPalette.MUTED);}else if(expanded){g.text(font,"PAY TO",cx+4,cy+17,BankPalette.MUTED,false);g.text(font,"$", cardX+cardWidth-92,cardY+81,BankPalette.GOLD,false);for(WidgetField field:fields){BankSkin.field(g,cardX+field.dx(),cardY+field.dy(),field.width(),FIELD,field.box().isFocused());field.box().active=step!=Step.SENDING;}long cents=Payments.cents(amountText);g.text(font,BankSkin.clip(font,cents>0L?Glyphs.words(cents):"Amount in words",cw-92),cx+4,cy+40,cents>0L?0xFFE7D9A8:BankPalette.FAINT,false);g.fill(cx+4,cy+51,cx+cw-92,cy+52,BankPalette.EDGE_SOFT);if(!status.isBlank()&&statusColor==BankPalette.WARNING)g.text(font,BankSkin.clip(font,status,cw-92),cx+4,cy+55,statusColor,false);}}
    /** A tilted rubber stamp that shrinks onto the card as it fades in. */
    static void stamp(GuiGraphicsExtractor g,Font font,int cx,int cy,String word,int colour,float life){float scale=2.6F-1.0F*Motion.pop(Math.min(1.0F,life));g.pose().pushMatrix();g.pose().translate(cx,cy);g.pose().rotate((float)Math.toRadians(-12.0));g.pose().scale(scale,scale);int w=font.width(word)+8;int alpha=BankSkin.fade(colour,Math.min(1.0F,life*2.0F));g.outline(-w/2,-7,w,14,alpha);g.outline(-w/2+1,-6,w-2,12,BankSkin.fade(colour,Math.min(1.0F,life*2.0F)*0.5));g.text(font,word,-font.width(word)/2,-4,alpha,false);g.pose().popMatrix();}

    /**
     * Wraps text to wide and draws at most max lines, 11 pixels apart.
     */
    private static void drawWidgetLines(GuiGraphicsExtractor g,Font font,String text,int dx,int dy,int wide,int max,int colour){for(FormattedCharSequence line:font.split(Component.literal(text),wide)){if(max--<=0)break;g.text(font,line,cardX+dx,cardY+dy,colour,false);dy+=11;}}
    /**
     * Returns the centre of the widget filed under the id, or null when the latest build has none.
     */
    static int[] widgetTarget(String action){AbstractWidget widget=widgetActions.get(action);return widget==null?null:new int[]{widget.getX()+widget.getWidth()/2,widget.getY()+widget.getHeight()/2};}
    /**
     * A compact layout key of style, open flag, field step and card size, such as
     * "WALLET:true:0:176x160".
     */
    static String widgetLayout(){return widgetStyle+":"+expanded+":"+widgetPart+":"+cardWidth+"x"+cardHeight;}
    /**
     * The cache is invalidated only when a different account reference is passed; null stores and
     * returns null.
     */
    private static String blocked(Models.Account selected){if(selected!=blockedFor){blockedFor=selected;blockedText=selected==null?null:BankTab.blocked(selected);}return blockedText;}

    /** The missing suffix of a matching recent recipient or online player, or null. */
    private static String suggest(Minecraft client, String prefix) {
        // An empty prefix never suggests anything.
        if (prefix == null || prefix.isEmpty()) return null;
        String lower = prefix.toLowerCase(Locale.ROOT);
        // Recent recipients win over online players; matching ignores case, and the returned
        // suffix keeps the stored case, so "al" against "Alex" gives "ex".
        for (String recent : BankModClient.preferences().recentRecipients())
            if (recent.length() > prefix.length() && recent.toLowerCase(Locale.ROOT).startsWith(lower)) return recent.substring(prefix.length());
        ClientPacketListener connection = client.getConnection();
        if (connection == null) return null;
        // The local player's own name is never suggested.
        String self = client.getUser().getName();
        for (PlayerInfo entry : connection.getOnlinePlayers()) {
            String name = entry.getProfile().name();
            if (name.length() > prefix.length() && !name.equalsIgnoreCase(self) && name.toLowerCase(Locale.ROOT).startsWith(lower)) return name.substring(prefix.length());
        }
        return null;
    }
    /** A borderless box; the card paints the field frame behind it. */
    private static EditBox field(Font font, int width, String hint, int max, String value) {
        // The box is 10 narrower than its frame and 9 tall, leaving 5 pixels of frame on each
        // side.
        EditBox box = Inputs.box(font, 0, 0, width - 10, 9, hint);
        box.setMaxLength(max); box.setBordered(false); box.setTextColor(BankPalette.INK); box.setHint(Component.translatable(hint).withColor(BankPalette.FAINT)); box.setValue(value);
        return box;
    }
    private static void frame(GuiGraphicsExtractor g) {
        // A null style, possible before the first linked build, draws as CURRENT.
        switch(widgetStyle==null?UiStyle.CURRENT:widgetStyle){
        case WALLET->{g.fill(cardX+2,cardY+3,cardX+cardWidth+2,cardY+cardHeight+3,0x55000000);Kit.round(g,cardX,cardY,cardWidth,cardHeight,8,dragging?BankPalette.GOLD_BRIGHT:BankPalette.GOLD_DIM);Kit.round(g,cardX+1,cardY+1,cardWidth-2,cardHeight-2,7,0xF80D0B08);g.fillGradient(cardX+3,cardY+3,cardX+cardWidth-3,cardY+40,0x30DBC967,0);}
        case TELLER->{BankSkin.shadow(g,cardX,cardY,cardWidth,cardHeight);Kit.round(g,cardX,cardY,cardWidth,cardHeight,6,dragging?BankPalette.GOLD_BRIGHT:0xFF3A3220);Kit.round(g,cardX+1,cardY+1,cardWidth-2,cardHeight-2,5,0xF6100E0A);}
        case CHEQUE->{BankSkin.shadow(g,cardX,cardY,cardWidth,cardHeight);g.fillGradient(cardX,cardY,cardX+cardWidth,cardY+cardHeight,0xF8241A10,0xF8150F09);for(int i=2;i<cardWidth-2;i+=4){g.fill(cardX+i,cardY+2,cardX+i+2,cardY+3,BankPalette.GOLD_DIM);g.fill(cardX+i,cardY+cardHeight-3,cardX+i+2,cardY+cardHeight-2,BankPalette.GOLD_DIM);}g.outline(cardX,cardY,cardWidth,cardHeight,dragging?BankPalette.GOLD_BRIGHT:0xFF4A3520);}
        case SIMPLE->{BankSkin.shadow(g,cardX,cardY,cardWidth,cardHeight);g.fill(cardX,cardY,cardX+cardWidth,cardY+cardHeight,0xF8100E0A);g.outline(cardX,cardY,cardWidth,cardHeight,dragging?BankPalette.GOLD_BRIGHT:BankPalette.GOLD);g.outline(cardX+1,cardY+1,cardWidth-2,cardHeight-2,BankPalette.GOLD_DIM);}
        case REFINED->{BankSkin.shadow(g,cardX,cardY,cardWidth,cardHeight);BankSkin.panel(g,cardX,cardY,cardWidth,cardHeight,dragging?BankPalette.GOLD_BRIGHT:BankPalette.EDGE);}
        default->{BankSkin.shadow(g,cardX,cardY,cardWidth,cardHeight);BankSkin.panel(g,cardX,cardY,cardWidth,cardHeight,dragging?BankPalette.GOLD_BRIGHT:BankPalette.EDGE);}
        }
        // Every style puts the seal at the card's top-left corner.
        Seal.draw(g,cardX+GAP,cardY+7,16);
    }
    /** A press is only ours when it starts on our face and missed every widget on it. */
    private static boolean press(Screen screen, MouseButtonEvent event) {
        // Only button 1 can grab the card, so left clicks go through to the widgets.
        if (placed.isEmpty() || event.button() != 1) return false;
        double x = event.x(), y = event.y();
        if (x < cardX || x >= cardX + cardWidth || y < cardY || y >= cardY + cardHeight) return false;
        // The account row is excluded from this check, so pressing on it can still start a drag
        // or, on release, cycle accounts.
        for (Placed part : placed) if (part.widget() != row && part.widget().isMouseOver(x, y)) return false;
        pressed = true; dragging = false; pressedRow = row != null && row.isMouseOver(x, y);
        pressX = x; pressY = y; grabX = x - cardX; grabY = y - cardY;
        // Clearing focus stops keys from going on into a field once the card is grabbed.
        screen.setFocused(null);
        return true;
    }
    private static boolean drag(Screen screen, MouseButtonEvent event) {
        if (!pressed) return false;
        // Movement under DRAG_START is still consumed: moving 1 pixel in each direction totals 2,
        // below 3, so the card stays put.
        if (!dragging && Math.abs(event.x() - pressX) + Math.abs(event.y() - pressY) < DRAG_START) return true;
        dragging = true;
        // While dragging the card is clamped only to the screen margins; keepClear pulls it out of
        // the inventory on release.
        int px = (int)Math.max(GAP, Math.min(GAP + spanX(screen), event.x() - grabX));
        int py = (int)Math.max(GAP, Math.min(GAP + spanY(screen), event.y() - grabY));
        moveTo(px, py);
        return true;
    }
    /** A drag is not a click; dropping away from the row must change nothing. */
    private static boolean release(Screen screen, MouseButtonEvent event) {
        if (!pressed || event.button() != 1) return false;
        pressed = false;
        // The saved position is the inverse of the placement in register: with a horizontal travel
        // of 200, a card at x = 108 stores (108 - 8) / 200 = 0.5; a travel of 0 stores 0 to avoid
        // dividing by zero.
        if (dragging) { dragging = false; keepClear(screen); int sx = spanX(screen), sy = spanY(screen); BankModClient.preferences().moveWidget(sx == 0 ? 0 : (double)(cardX - GAP) / sx, sy == 0 ? 0 : (double)(cardY - GAP) / sy); }
        else if (pressedRow) row.cycle();
        return true;
    }

    /** Where a free-standing control may float, anchored to this surface. */
    static int[] grabSpot() { return cardWidth() == 0 ? null : new int[] {cardX + cardWidth / 2, cardY + 4 + 26}; }
    /**
     * Reports 0 when another screen is showing, when only the compact button exists, or when
     * nothing was built.
     */
    static int cardWidth() { return owner == Minecraft.getInstance().gui.screen() && !compact && !placed.isEmpty() ? cardWidth : 0; }
    /**
     * Unlike cardWidth(), this also counts the compact button.
     */
    static boolean showing() { return owner == Minecraft.getInstance().gui.screen() && !placed.isEmpty(); }
    static int[] centre(Screen screen) { return showing() ? new int[] {cardX + cardWidth / 2, cardY + ROW_Y + FIELD / 2} : null; }
    /**
     * The card's last position and size, whether or not it is showing.
     */
    static int[] rectangle() { return new int[] {cardX, cardY, cardWidth, cardHeight}; }
    /**
     * Any edit clears the done state. In CHECKING the step drops to FORM, so the review reply is
     * discarded when it arrives; in CONFIRM the card also rebuilds to remove the confirm buttons.
     * edited(null, null) only resets.
     */
    private static void edited(String to, String amount) { if (to != null) toText = to; if (amount != null) amountText = amount; widgetDone=false; if (step == Step.CONFIRM || step == Step.CHECKING) { boolean rebuild = step == Step.CONFIRM; step = Step.FORM; pending = null; say("", BankPalette.MUTED); if (rebuild) refreshOwner(); } }
    private static void press() { press(false); }
    /**
     * In CONFIRM this sends the pending review; in FORM it checks the inputs and requests a
     * review; in CHECKING or SENDING it does nothing.
     */
    private static void press(boolean confirmed) {
        Minecraft client = Minecraft.getInstance();
        if (step == Step.CONFIRM && pending != null) {
            // In the CURRENT style an invitation is confirmed once more on a separate screen.
            if (pending.invitation() && !confirmed && widgetStyle==UiStyle.CURRENT) {
                Screen parent = client.gui.screen();
                Payments.Review reviewed = pending;
                // The callback first restores the inventory screen, then acts on the answer.
                client.gui.setScreen(new ConfirmScreen(yes -> {
                    client.gui.setScreen(parent);
                    // Ignore answers for a review that has since changed.
                    if (pending != reviewed || step != Step.CONFIRM) return;
                    // Yes re-enters with confirmed set so the dialog is skipped; no drops the
                    // review.
                    if (yes) press(true); else { step=Step.FORM; pending=null; say("",BankPalette.MUTED); }
                }, Component.translatable("bankmod.invites.create"),
                        Component.translatable("bankmod.invites.review", Money.of(reviewed.amountDisplay()), reviewed.toName(), reviewed.discordId()),
                        Component.translatable("bankmod.invites.create"), Component.translatable("bankmod.invites.dismiss")));
                return;
            }
            // Entering SENDING before the request makes any further press return early until the
            // reply arrives.
            step = Step.SENDING; say(tr("bankmod.pay.sending"), BankPalette.MUTED);

            Payments.Review review = pending;
            // The reply is handled on the client thread through execute, since it touches screens
            // and static state.
            BankModClient.payments().send(review).whenComplete((outcome, failure) -> client.execute(() -> {
                if (outcome != null && outcome.sent()) {
                    // The recipient remembered is the typed text, not the name returned in the
                    // review.
                    BankModClient.preferences().rememberRecipient(toText);
                    step = Step.FORM; pending = null; amountText = "";
                    say(review.invitation()
                            ? tr("bankmod.invites.reserved", Money.of(review.amountDisplay()), review.toName())
                            : tr("bankmod.pay.sent", Money.of(review.amountDisplay()), review.toName(), Money.balance(outcome.balanceDisplay())), BankPalette.SUCCESS);
                    if (amountBox != null) amountBox.setValue("");
                    // widgetDone is set after clearing the box because setValue fires the
                    // responder, whose edited call clears widgetDone.
                    widgetDone=true; refreshOwner();
                    return;
                }
                // A "bot" or "offline" reason keeps the review in CONFIRM so it can be sent again;
                // any other reason, or no outcome at all, drops it back to FORM and reports it as
                // offline when empty.
                boolean stale = outcome != null && ("bot".equals(outcome.reason()) || "offline".equals(outcome.reason()));
                step = stale ? Step.CONFIRM : Step.FORM; if (!stale) pending = null;
                say(Problems.describe(outcome == null ? "offline" : outcome.reason(), outcome == null ? null : outcome.message()), BankPalette.WARNING);
                refreshOwner();
            }));
            return;
        }
        if (step != Step.FORM) return;
        Models.Account from = BankModClient.preferences().pick(BankModClient.state().accounts().list());
        // The amount must parse to more than zero cents; the checks below warn about the first
        // missing piece, in order: account, recipient, amount.
        long cents = Payments.cents(amountText);
        if (from == null) say(tr("bankmod.pay.no_account"), BankPalette.WARNING);
        else if (toText.isBlank()) say(tr("bankmod.pay.need_to"), BankPalette.WARNING);
        else if (cents <= 0) say(tr("bankmod.pay.need_amount"), BankPalette.WARNING);
        else {
            step = Step.CHECKING; say(tr("bankmod.pay.checking"), BankPalette.MUTED);

            // Drop replies that no longer match the selected account and the typed inputs.
            String path = toText; String sum = amountText;
            // The recipient is sent trimmed but compared untrimmed below, so even a change in
            // surrounding spaces discards the reply.
            BankModClient.payments().review(from.uuid(), path.trim(), cents).whenComplete((reply, failure) -> client.execute(() -> {
                Models.Account current = BankModClient.preferences().pick(BankModClient.state().accounts().list());
                // A reply is used only while still CHECKING, with the same account picked and both
                // texts unchanged; otherwise it is dropped silently.
                if (step != Step.CHECKING || current == null || !current.uuid().equals(from.uuid())
                        || !toText.equals(path) || !amountText.equals(sum)) return;
                reviewed(reply);
            }));
        }
    }
    private static void reviewed(Payments.Reviewed reply) {
        // A missing reply or a reply without a review returns to FORM and shows the refusal,
        // described as offline when there is none.
        if (reply == null || reply.review() == null) {
            step = Step.FORM; Payments.Outcome refused = reply == null ? null : reply.refusal();
            say(Problems.describe(refused == null ? "offline" : refused.reason(), refused == null ? null : refused.message()), BankPalette.WARNING); return;
        }
        Payments.Review review = reply.review();
        pending = review; step = Step.CONFIRM;
        String key = review.invitation() ? "bankmod.invites.review" : "bankmod.pay.review";
        // An invitation names the Discord id, while a normal payment names the recipient's account
        // number.
        Object argument = review.invitation() ? review.discordId() : Long.valueOf(review.toNumber()); String line = tr(key, Money.of(review.amountDisplay()), review.toName(), argument);
        // A review with short funds is still kept but wrapped in the shortage message and shown in
        // the warning colour.
        if (!review.enough()) line = tr("bankmod.pay.short", line);
        say(line, review.enough() ? BankPalette.INK : BankPalette.WARNING);
        // In the CURRENT style an invitation goes straight on to its confirm screen.
        if(review.invitation()&&widgetStyle==UiStyle.CURRENT)press();else refreshOwner();
    }
    /**
     * The status is read on every frame, so a change shows without a rebuild.
     */
    private static void say(String value, int colour) { status = value; statusColor = colour; }
    /**
     * Resolves a translation key to its text with the arguments filled in.
     */
    private static String tr(String key, Object... arguments) { return Component.translatable(key, arguments).getString(); }

    /** Shows the chosen account and its balance; clicking cycles through the accounts. */
    private static final class AccountRow extends AbstractWidget {
        /**
         * The hover highlight eases in and out rather than switching on at once.
         */
        private final BankSkin.Glide hover = new BankSkin.Glide(false);
        /**
         * The account list instance last laid out, compared by reference to tell when accounts
         * reload.
         */
        private List<Models.Account> source;
        private String chosen, name = "", balance = "";
        private boolean hidden;
        AccountRow(int width, int height) { super(0, 0, width, height, Component.translatable("bankmod.pay.account")); }
        /**
         * Fewer than two accounts or a send in progress leaves the selection unchanged; after a
         * change, edited(null, null) drops any review for the previous account and the card
         * rebuilds.
         */
        void cycle() { List<Models.Account> roster = BankModClient.state().accounts().list(); if (roster.size() < 2) return; if(InventoryBank.step==Step.SENDING)return; playDownSound(Minecraft.getInstance().getSoundManager()); BankModClient.preferences().cycle(roster); InventoryBank.edited(null, null); InventoryBank.refreshOwner(); }
        @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
            Font font=Minecraft.getInstance().font; BankState.Accounts state=BankModClient.state().accounts(); String id=BankModClient.preferences().widgetAccount();
            // The name and balance are recomputed only when the account list is replaced, the
            // chosen id changes or the hidden-money setting flips.
            if (state.list() != source || !Objects.equals(id, chosen) || hidden != Money.hidden()) {
                Models.Account account=BankModClient.preferences().pick(state.list()); hidden = Money.hidden(); balance=account==null?"":Money.balance(account.balanceCents(),account.balanceDisplay());
                // With no account the label reads as none or loading, depending on whether
                // accounts have loaded; both texts are clipped to the row width minus 28.
                String label=account==null?Component.translatable(state.loaded()?"bankmod.accounts.none":"bankmod.loading").getString():account.name(); name=BankSkin.clip(font,label==null?"":label,Math.max(0,getWidth()-28)); balance=BankSkin.clip(font,balance,Math.max(0,getWidth()-28)); source=state.list(); chosen=id;
            }
            // The highlight only appears when there is more than one account to cycle to and no
            // drag is in progress.
            float lift=BankSkin.smooth(hover.toward(isHovered()&&!InventoryBank.dragging&&state.list().size()>1,9.0F));
            // The highlight starts 18 pixels in, leaving the seal's column unshaded.
            if(lift>0)g.fill(getX()+18,getY(),getRight(),getBottom(),BankSkin.fade(BankPalette.RAISED_HOVER,lift));
            // The name sits on the top line and the balance 15 pixels below it, both indented past
            // the seal.
            g.text(font,name,getX()+GAP+14,getY()+3,BankPalette.INK,false); g.text(font,balance,getX()+GAP+14,getY()+18,BankPalette.GOLD_BRIGHT,false);
        }
        /**
         * Narrated like a button, using the row's account label.
         */
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    }
}
