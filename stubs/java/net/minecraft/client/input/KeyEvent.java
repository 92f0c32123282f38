// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.input;

/** Key numbers are scancodes: Enter 40, Escape 41, Backspace 42, Tab 43, Space 44, keypad Enter 88. */
public record KeyEvent(int key, int scancode, int modifiers) {
    /**
     * Minecraft compares the GLFW key code here, where Escape is 256, but this stub compares key
     * with the numbers listed above.
     */
    public boolean isEscape() { return key == 41; }
    public boolean isConfirmation() { return key == 40 || key == 88; }
    public boolean isSelection() { return key == 44 || isConfirmation(); }
}
