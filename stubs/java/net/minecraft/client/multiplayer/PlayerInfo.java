// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }

    public PlayerSkin getSkin() {
        // Minecraft looks the skin up for the profile, but this only builds an id from the
        // lower-cased name.
        return new PlayerSkin(Identifier.fromNamespaceAndPath("minecraft", "skins/" + profile.name().toLowerCase()));
    }
}
