/*
 * A button drawn as a 12-pixel check box centred in its bounds. The box is ticked whenever the
 * supplied condition is true, and the message appears only as a tooltip on hover. Clicking still
 * runs the inherited action.
 */
package dev.bribeza.bankmod.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class BankCheckbox extends BankButton {
    private final BooleanSupplier checked;

    BankCheckbox(int x, int y, int width, int height, Component message,
                 BooleanSupplier checked, Runnable action) {
        super(x, y, width, height, message, action);
        this.checked = checked;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                            float partialTick) {
        // Draws directly, without the parent's fade scaling or text label.
        int boxX = getX() + (getWidth() - 12) / 2;
        int boxY = getY() + (getHeight() - 12) / 2;
        int edge = isHoveredOrFocused() ? BankPalette.GOLD_BRIGHT : BankPalette.EDGE;
        graphics.fill(boxX, boxY, boxX + 12, boxY + 12, BankPalette.INSET);
        graphics.outline(boxX, boxY, 12, 12, edge);
        // The condition is read every frame, so the tick follows whatever state the action
        // changes.
        if (checked.getAsBoolean()) {
            BankIcons.CHECK.draw(graphics, boxX, boxY, 12, BankPalette.GOLD_BRIGHT);
        }
        // The tooltip follows mouse hover only, while the edge highlight also follows focus.
        if (isHovered()) {
            graphics.setTooltipForNextFrame(Minecraft.getInstance().font, getMessage(), mouseX, mouseY);
        }
    }
}
