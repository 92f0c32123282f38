// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** This part's own text, without its siblings. */
    private String contents() {
        if (literal != null) return literal;
        // Translations take %s in turn, or %1$s by position, as the game's language files do.
        Matcher matcher = ARGUMENT.matcher(Language.getInstance().getOrDefault(key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement = "%";
            if (!matcher.group().equals("%%")) {
                int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
                Object arg = index < args.length ? args[index] : "";
                // Component arguments are flattened to plain text here, which drops their styles,
                // unlike Minecraft, which keeps each argument as a styled part.
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(out).toString();
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents());
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public Style getStyle() { return style; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        style = style.applyFormat(formatting);
        return this;
    }

    public MutableComponent withStyle(Style next) {
        style = next;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }
}
