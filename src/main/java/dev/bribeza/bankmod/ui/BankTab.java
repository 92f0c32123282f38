/*
 * Base for tabs that draw inside a rectangle given by a host. The host calls open with an Area and
 * an account, which stores both and runs init, and then calls draw; hooks such as load, tick,
 * scrolled, clicked and accountChanged do nothing unless overridden. Widgets go to the host
 * through the Area's add callback, and rebuild requests go through its rebuild Runnable on the
 * client thread.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.core.Models;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Base for a tab drawn inside an area supplied by its host. */
abstract class BankTab {
    /**
     * Region a tab draws in, with callbacks to add widgets and to rebuild.
     */
    record Area(int x, int y, int width, int height, Font font,
                Consumer<AbstractWidget> add, Runnable rebuild, TextCache text) {
        int right() { return x + width; }
        int bottom() { return y + height; }
    }

    /**
     * Null until open runs; add, field and status depend on it being set.
     */
    protected Area area;
    protected Models.Account account;

    abstract String titleKey();

    final void open(Area area, Models.Account account) {
        this.area = area;
        this.account = account;
        init();
    }

    protected void init() {}

    abstract void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY);

    void load(boolean fresh) {}

    void tick() {}

    boolean scrolled(double x, double y, int steps) { return false; }

    boolean clicked(double uiX, double uiY) { return false; }

    void accountChanged() {}

    protected <T extends AbstractWidget> T add(T widget) {
        area.add().accept(widget);
        return widget;
    }

    /** Runs the rebuild later on the client thread. */
    protected void rebuild() {
        if (area == null) return;
        // Does nothing before open has supplied an area.
        Minecraft.getInstance().execute(area.rebuild());
    }

    protected EditBox field(int x, int y, int w, String nameKey, int maxLength, String value) {
        // The box is inset 5px inside the given rectangle and has no border, so the caller draws
        // the frame, for example with BankSkin.field.
        EditBox box = Inputs.box(area.font(), x + 5, y + 5, w - 10, 9, nameKey);
        box.setBordered(false);
        box.setTextColor(BankPalette.INK);
        box.setHint(Component.translatable(nameKey).withColor(BankPalette.FAINT));
        box.setValue(value);
        return add(box);
    }

    protected static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    protected int status(GuiGraphicsExtractor g, String text, int color, int x, int y,
                         int wrapWidth, int maxLines) {
        if (text == null || text.isEmpty()) return y;
        int lines = 0;
        for (FormattedCharSequence line : area.text().wrap(area.font(), text, wrapWidth)) {
            if (lines++ >= maxLines) break;
            g.text(area.font(), line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /** Reason the account cannot be used, or null when it can. */
    static String blocked(Models.Account account) {
        // Checks run in order: no account, viewer role, frozen, seized, then any other non-null
        // status besides active counts as closed. A null status counts as usable.
        if (account == null) return tr("bankmod.pay.no_account");
        if ("viewer".equals(account.role())) return tr("bankmod.blocked.viewer");
        if ("frozen".equals(account.status())) return tr("bankmod.blocked.frozen");
        if ("seized".equals(account.status())) return tr("bankmod.blocked.seized");
        if (account.status() != null && !"active".equals(account.status())) {
            return tr("bankmod.blocked.closed");
        }
        return null;
    }

    static String nameOf(Models.Account account) {
        // A null or blank name falls back to "Account " followed by the number.
        return account.name() != null && !account.name().isBlank()
                ? account.name() : "Account " + account.number();
    }
}
