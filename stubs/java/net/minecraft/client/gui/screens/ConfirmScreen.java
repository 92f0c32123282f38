// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Escape isn't overridden, so it closes through onClose without calling the callback; Minecraft's
 * confirm screen answers false.
 */
public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;
    private final Component yes;
    private final Component no;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void init() {
        addRenderableWidget(new Choice(width / 2 - 155, height / 6 + 96, yes, true));
        addRenderableWidget(new Choice(width / 2 + 5, height / 6 + 96, no, false));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        // Drawn on one line; Minecraft wraps the message.
        graphics.centeredText(font, message, width / 2, 90, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private final class Choice extends AbstractWidget {
        private final boolean answer;

        Choice(int x, int y, Component label, boolean answer) {
            super(x, y, 150, 20, label);
            this.answer = answer;
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            callback.accept(answer);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            graphics.centeredText(font, getMessage(), getX() + width / 2, getY() + 6, 0xFFFFFFFF);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
        }
    }
}
