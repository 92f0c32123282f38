// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Services;
import net.minecraft.world.entity.Entity;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The game client. Tasks handed to execute or schedule run on the next tick. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Entity crosshairPickEntity;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final SoundManager sounds = new SoundManager();
    private final User user;
    // Mojang's session service is a sign-in service and is not rebuilt: the stand-in accepts every join.
    private final Services services = new Services((profileId, token, serverId) -> { });
    private ClientPacketListener connection;
    private ServerData server;

    private Minecraft() {
        // The name comes from the standin.player property, Steve by default, and the UUID is the
        // offline-mode one derived from that name; the game takes both from its launch session.
        String name = System.getProperty("standin.player", "Steve");
        user = new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), "stand-in-token");
    }

    public static Minecraft getInstance() { return INSTANCE; }

    /**
     * Always queued, even on the game thread; Minecraft's execute runs a task at once when called
     * on its own thread outside a task.
     */
    public void execute(Runnable task) { tasks.add(task); }

    public void schedule(Runnable task) { tasks.add(task); }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return server; }

    public Services services() { return services; }

    public SoundManager getSoundManager() { return sounds; }

    public User getUser() { return user; }

    /**
     * Always true here; the game reports whether its window has focus.
     */
    public boolean isWindowActive() { return true; }

    /** Joins a multiplayer world; null leaves it. */
    public void setWorld(ServerData server, ClientPacketListener connection) {
        this.server = server;
        this.connection = connection;
        this.level = server == null ? null : new ClientLevel();
        this.player = server == null ? null : new LocalPlayer(new GameProfile(user.getProfileId(), user.getName()));
    }

    /** One client tick: queued tasks, the screen, toasts, key mappings, then the end-of-tick listeners. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
            ScreenEvents.afterTick(screen).listeners().forEach(listener -> listener.afterTick(screen));
        }
        gui.toastManager().tick();
        while (options.keyInventory.consumeClick()) {
            if (player != null && gui.screen() == null) gui.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
        }
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
    }
}
