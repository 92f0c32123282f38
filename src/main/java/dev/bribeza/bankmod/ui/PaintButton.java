package dev.bribeza.bankmod.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** A button whose look is drawn by a {@link Painter} instead of a text label. */
class PaintButton extends BankButton {
    private final Painter painter;

    PaintButton(int x, int y, int w, int h, Component label, Runnable onPress, Painter painter) {
        super(x, y, w, h, label, onPress);
        this.painter = painter;
    }

    @Override
    protected void paint(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        painter.paint(g, this, hoverAmount(), pressAmount());
    }

    /** Draws a button from its current hover and press amounts. */
    interface Painter {
        void paint(GuiGraphicsExtractor g, PaintButton button, float hover, float press);
    }

    /** A button that only fires after being held down for {@link #HOLD_MILLIS}. */
    static final class Hold extends PaintButton {
        private static final long HOLD_MILLIS = 750L;

        private final Runnable confirm;
        private long holdStart;
        private boolean fired;

        Hold(int x, int y, int w, int h, Component label, Runnable confirm, Painter painter) {
            // The base press is a no-op; only fire() runs confirm, so a plain click merely starts
            // the hold.
            super(x, y, w, h, label, () -> {}, painter);
            this.confirm = confirm;
        }

        /** How far the hold has progressed, firing once it completes. */
        float held() {
            // Idle reads 0; once fired it stays at 1 so the painter keeps showing a full hold.
            if (holdStart == 0L || fired) return fired ? 1f : 0f;
            // Moving the pointer off the button cancels the hold.
            if (!isHovered()) {
                holdStart = 0L;
                return 0f;
            }
            float amount = Motion.progress(holdStart, 0L, HOLD_MILLIS);
            if (amount >= 1f) fire();
            return amount;
        }

        private void fire() {
            // fired is never cleared, so each Hold runs confirm at most once.
            if (fired) return;
            fired = true;
            holdStart = 0L;
            Motion.sound(SoundEvents.ITEM_PICKUP, 1.6f);
            // Run the confirmation later, outside the current input call.
            Minecraft.getInstance().schedule(confirm);
        }

        @Override
        public void onClick(MouseButtonEvent click, boolean doubleClick) {
            if (!active || fired) return;
            holdStart = Motion.now();
            Motion.sound(SoundEvents.UI_BUTTON_CLICK.value(), 0.8f);
        }

        public void onRelease(MouseButtonEvent click) {
            // Letting go early cancels the hold; after firing there is nothing to reset.
            if (!fired) holdStart = 0L;
        }

        @Override
        protected void activate() {
            // A key cannot be held, so a press stands in for the hold it cannot make.
            if (active) fire();
        }

        @Override
        protected void paint(GuiGraphicsExtractor g, int mouseX, int mouseY) {
            // The hold advances only while painting, so it completes on a rendered frame.
            held();
            super.paint(g, mouseX, mouseY);
        }
    }
}
