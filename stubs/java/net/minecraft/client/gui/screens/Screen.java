// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.screens;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen implements GuiEventListener {
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() { return title; }

    /** Lays the screen out anew for this size; the Fabric screen events are reset and fired. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        ScreenEvents.reset(this);
        // Only AFTER_INIT fires here; with Fabric the game also fires BEFORE_INIT ahead of init().
        init();
        ScreenEvents.AFTER_INIT.listeners().forEach(listener -> listener.afterInit(minecraft, this, width, height));
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        focused = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The live widget list, in the order they were added. */
    public List<AbstractWidget> children() { return widgets; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    @Override
    public boolean isFocused() { return true; }

    @Override
    public void setFocused(boolean ignored) {
    }

    public void tick() {
    }

    public void onClose() { minecraft.gui.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    /**
     * Fires no Fabric remove event in this stub, though with Fabric the game fires
     * ScreenEvents.remove when a screen is removed.
     */
    public void removed() {
    }

    /** Draws the background, then the Fabric after-background listeners, then every widget. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // No background is drawn and Fabric's before- and after-render events don't fire here,
        // unlike the game.
        ScreenEvents.afterBackground(this).listeners().forEach(listener -> listener.afterBackground(this, graphics, mouseX, mouseY, delta));
        for (AbstractWidget widget : List.copyOf(widgets)) widget.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(event, doubleClick)) {
                setFocused(widget);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return focused != null && focused.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.isMouseOver(x, y) && widget.mouseScrolled(x, y, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Escape (41) closes; the focused widget comes next; Tab (43) moves the focus on. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) return true;
        // Tab always moves forward here; in Minecraft Shift+Tab moves the focus backward.
        if (event.key() == 43 && !widgets.isEmpty()) {
            int at = widgets.indexOf(focused);
            for (int step = 1; step <= widgets.size(); step++) {
                AbstractWidget next = widgets.get((at + step) % widgets.size());
                if (next.active && next.visible) {
                    setFocused(next);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }
}
