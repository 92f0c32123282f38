// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The connection to a game server; commands go to the server given when joining. */
public class ClientPacketListener {
    private final Map<String, PlayerInfo> players = new LinkedHashMap<>();
    private final Consumer<String> server;

    public ClientPacketListener(Consumer<String> server) {
        this.server = server;
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }

    public PlayerInfo getPlayerInfo(String name) { return players.get(name); }

    /**
     * Minecraft has no such method and fills its player list from the server's player info
     * updates.
     */
    public void addPlayer(PlayerInfo info) { players.put(info.getProfile().name(), info); }

    public void sendCommand(String command) { server.accept(command); }
}
