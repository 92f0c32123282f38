/*
 * A themed widget that runs a fixed action when clicked or activated from the keyboard, and draws
 * itself in one of two looks. When primary and active it has a gold fill; otherwise it is a raised
 * panel whose edge, fill and text shift toward gold as hover eases in. Activation records the
 * press time, which pressAmount turns into a short fade, plays the standard click sound and then
 * runs the action. While the widget's alpha is below one, it is drawn slightly scaled around its
 * centre.
 */
package dev.bribeza.bankmod.ui;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

class BankButton extends AbstractWidget {
    private final Runnable action;
    /**
     * Eases between not hovered and hovered, so colors blend instead of switching at once.
     */
    private final BankSkin.Glide hover = new BankSkin.Glide(false);
    private boolean primary;
    /**
     * Time of the last activation from Motion.now; zero means the button has never been pressed.
     */
    private long pressedNanos;

    BankButton(int x, int y, int width, int height, Component message, Runnable action) {
        super(x, y, width, height, message);
        this.action = Objects.requireNonNull(action, "action");
    }

    void setPrimary(boolean value) {
        primary = value;
    }

    protected float pressAmount() {
        // Zero before any press; otherwise one minus Motion.progress over a span of 160 from the
        // press time, so the value changes as the press ages.
        return pressedNanos == 0 ? 0F : 1F - Motion.progress(pressedNanos, 0, 160L);
    }

    boolean primary() {
        return primary;
    }

    protected float hoverAmount() {
        // Hover counts only while the button is active, so a disabled button eases back to plain
        // colors; 9 is the rate passed to the glide.
        return BankSkin.smooth(hover.toward(active && isHoveredOrFocused(), 9F));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (getAlpha() < 0.02F) return; // practically invisible
        if (getAlpha() < 1F) {
            // Scale around the centre while fading in.
            graphics.pose().pushMatrix();
            graphics.pose().translate(getX() + getWidth() / 2F, getY() + getHeight() / 2F);
            // Grows from 0.9 to full size as alpha rises, so at alpha 0.5 the scale is 0.95.
            float grow = 0.9F + 0.1F * getAlpha();
            graphics.pose().scale(grow, grow);
            graphics.pose().translate(-(getX() + getWidth() / 2F), -(getY() + getHeight() / 2F));
            paint(graphics, mouseX, mouseY);
            graphics.pose().popMatrix();
            return;
        }
        paint(graphics, mouseX, mouseY);
    }

    protected void paint(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        float hover = hoverAmount();
        Font font = Minecraft.getInstance().font;
        // The label is clipped to the width minus 8 pixels of padding, with the width never
        // allowed below zero.
        Component drawn = Component.literal(BankSkin.clip(font, getMessage().getString(),
                Math.max(0, getWidth() - 8)));
        // Centres an 8-pixel-tall line of text, so a button 20 pixels high puts the text 6 pixels
        // down.
        int textY = getY() + (getHeight() - 8) / 2;
        if (primary && active) {
            int top = BankSkin.mix(BankPalette.GOLD_FILL, BankPalette.GOLD_FILL_HOVER, hover);
            graphics.fillGradient(getX(), getY(), getRight(), getBottom(), top,
                    BankSkin.mix(top, 0xFF8E7C42, 0.55F));
            graphics.outline(getX(), getY(), getWidth(), getHeight(), BankPalette.GOLD_BRIGHT);
            int centeredX = getX() + (getWidth() - font.width(drawn)) / 2;
            graphics.text(font, drawn, centeredX, textY, BankPalette.GOLD_INK, false);
            return;
        }
        // Disabled buttons use fixed soft colors, while active ones blend by the hover amount.
        int edge = !active ? BankPalette.EDGE_SOFT : BankSkin.mix(BankPalette.EDGE, BankPalette.GOLD_BRIGHT, hover);
        int fill = !active ? BankPalette.INSET : BankSkin.mix(BankPalette.RAISED, BankPalette.RAISED_HOVER, hover);
        graphics.fillGradient(getX(), getY(), getRight(), getBottom(), fill, BankSkin.mix(fill, BankPalette.INSET, 0.6F));
        graphics.outline(getX(), getY(), getWidth(), getHeight(), edge);
        int ink = !active ? BankPalette.FAINT : BankSkin.mix(BankPalette.INK, 0xFFFFF6DC, hover);
        // A label that reads exactly < or > after clipping is drawn as a chevron icon instead of
        // text.
        if (drawn.getString().equals("<") || drawn.getString().equals(">")) {
            BankIcons icon = drawn.getString().equals("<") ? BankIcons.CHEVRON_LEFT : BankIcons.CHEVRON_RIGHT;
            // The icon size is at most 12 and shrinks to leave 4 pixels of padding at each side
            // and 2 at top and bottom; a size of zero or less draws nothing.
            int size = Math.min(12, Math.min(getWidth() - 8, getHeight() - 4));
            icon.draw(graphics, getX() + (getWidth() - size) / 2, getY() + (getHeight() - size) / 2, size, ink);
        } else {
            graphics.centeredText(font, drawn, getX() + getWidth() / 2, textY, ink);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Mouse clicks and confirming keys both go through activate.
        activate();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only selection or confirmation keys on an active button activate it and report the key
        // as handled; all other keys fall through.
        if (active && (event.isSelection() || event.isConfirmation())) {
            activate();
            return true;
        }
        return false;
    }

    protected void activate() {
        // Records the press time first, then plays the click sound and runs the action.
        pressedNanos = Motion.now();
        playDownSound(Minecraft.getInstance().getSoundManager());
        action.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
