// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

/** Typed characters and pastes go through insertText, text set by code through setValue. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;
    private Component hint;
    private String suggestion;
    private int textColor = 0xFFE0E0E0;
    private boolean bordered = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void insertText(String text) {
        String fitted = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        value = value.substring(0, cursor) + fitted + value.substring(cursor);
        cursor += fitted.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }
    public void setTextColor(int color) { textColor = color; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    /**
     * The select flag is ignored and there is no selection at all, unlike Minecraft, where true
     * extends the selection to the end.
     */
    public void moveCursorToEnd(boolean select) { cursor = value.length(); }
    protected int getInnerWidth() { return bordered ? width - 8 : width; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!active || !visible || !isFocused()) return false;
        // Every code point is inserted here; Minecraft's box first drops characters not allowed in
        // chat, such as control characters.
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    /** Backspace (42) and Delete (76) remove a character; the rest is left to the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused()) return false;
        if (event.key() == 42 && cursor > 0) {
            value = value.substring(0, cursor - 1) + value.substring(cursor);
            cursor--;
            changed();
            return true;
        }
        if (event.key() == 76 && cursor < value.length()) {
            value = value.substring(0, cursor) + value.substring(cursor + 1);
            changed();
            return true;
        }
        // Arrows, Home, End and the copy, cut, paste and select-all shortcuts are not handled
        // here, though Minecraft's box handles them.
        return false;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int textX = getX() + (bordered ? 4 : 0);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null) {
            graphics.text(font, hint, textX, textY, 0xFF707070, false);
        } else {
            graphics.text(font, value + (suggestion == null ? "" : suggestion), textX, textY, textColor, true);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
