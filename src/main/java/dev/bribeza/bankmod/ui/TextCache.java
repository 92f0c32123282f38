package dev.bribeza.bankmod.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Bounded cache for text measurement, clipping and wrapping. */
final class TextCache {
    private static final int LIMIT = 512;
    private final Map<String, Integer> widths = new HashMap<>();
    private final Map<String, String> clipped = new HashMap<>();
    private final Map<String, List<FormattedCharSequence>> wrapped = new HashMap<>();

    int width(Font font, String text) {
        Integer known = widths.get(text);
        if (known != null) return known;
        if (widths.size() > LIMIT) widths.clear();
        int measured = font.width(text);
        widths.put(text, measured);
        return measured;
    }

    String clip(Font font, String text, int maxWidth) {
        if (width(font, text) <= maxWidth) return text;
        String key = maxWidth + "\u0000" + text;
        String known = clipped.get(key);
        if (known != null) return known;
        if (clipped.size() > LIMIT) clipped.clear();
        String cut = BankSkin.clip(font, text, maxWidth);
        clipped.put(key, cut);
        return cut;
    }

    List<FormattedCharSequence> wrap(Font font, String text, int maxWidth) {
        String key = maxWidth + "\u0000" + text;
        List<FormattedCharSequence> known = wrapped.get(key);
        if (known != null) return known;
        if (wrapped.size() > 64) wrapped.clear();
        List<FormattedCharSequence> lines = List.copyOf(font.split(Component.literal(text), maxWidth));
        wrapped.put(key, lines);
        return lines;
    }

    void clear() {
        widths.clear();
        clipped.clear();
        wrapped.clear();
    }
}
