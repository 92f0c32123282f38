// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public enum Type { KEYBOARD, MOUSE }

    public record Key(Type type, int value) {
        public int getValue() { return value; }

        /** Letters show as themselves (scancode 4 is A); other keys by number. */
        public Component getDisplayName() {
            if (value < 0) return Component.literal("Not bound");
            // Here 4 to 29 show as A to Z; Minecraft key values are GLFW codes, where A is 65.
            if (value >= 4 && value <= 29) return Component.literal(String.valueOf((char) ('A' + value - 4)));
            return Component.literal("Key " + value);
        }
    }

    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return new Key(Type.KEYBOARD, event.key());
    }
}
