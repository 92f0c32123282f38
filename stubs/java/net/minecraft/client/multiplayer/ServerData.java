// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    /**
     * Minecraft's constructor also takes the server's type.
     */
    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
