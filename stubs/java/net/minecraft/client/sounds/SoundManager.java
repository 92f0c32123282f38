// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** The stand-in has no sound: playing does nothing. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
