// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.util;

/** A line of text ready to draw; the stand-in keeps it as plain text. */
public interface FormattedCharSequence {
    /**
     * Minecraft's version feeds styled characters to a sink and has no plain text method.
     */
    String plain();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
