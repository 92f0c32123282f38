// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.input;

/** Button 1 is the left button, 2 the middle and 3 the right. */
public record MouseButtonInfo(int button, int modifiers) {
}
