// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final Integer color;
    private final FontDescription font;

    private Style(Integer color, FontDescription font) {
        this.color = color;
        this.font = font;
    }

    public Integer getColor() { return color; }
    public FontDescription getFont() { return font; }

    public Style withColor(int rgb) { return new Style(rgb, font); }
    public Style withFont(FontDescription next) { return new Style(color, next); }
    /**
     * Only the colour is kept, while Minecraft also applies bold, italic and the other formats.
     */
    public Style applyFormat(ChatFormatting formatting) { return withColor(formatting.getColor()); }
}
