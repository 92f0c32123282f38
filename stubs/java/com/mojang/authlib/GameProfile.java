// Stand-in for Mojang authlib, which no registry serves: only what Mint uses. Not part of the mod.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
