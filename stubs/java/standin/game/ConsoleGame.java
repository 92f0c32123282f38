package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import org.lwjgl.glfw.GLFW;
import standin.loader.StandInLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the game itself, not part of the mod: a console that turns typed lines into what a
 * player does, while the client ticks 20 times a second. The game server it joins is a stand-in
 * too: it logs the commands it gets and confirms a "la bank deposit" command in chat.
 */
public final class ConsoleGame {
    private static final long WINDOW = 1L;
    private static final Pattern DEPOSIT = Pattern.compile("la bank deposit ([0-9]+(?:\\.[0-9]{1,2})?)");
    private static final String END = "\u0000end";

    private final Minecraft minecraft = Minecraft.getInstance();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private double mouseX;
    private double mouseY;
    private int held;

    public static void run() throws InterruptedException {
        new ConsoleGame().loop();
    }

    private void loop() throws InterruptedException {
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(callback -> callback.register(commands, null));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // The game ends when its input ends.
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[game] Ready: type /mint, key <code>, type <text>, click <x> <y>, screen, wait <s>, quit");
        long waitUntil = 0;
        while (true) {
            long started = System.nanoTime();
            if (System.nanoTime() >= waitUntil) {
                String line = lines.poll();
                if (line != null) {
                    if (line.equals(END) || line.trim().equals("quit")) break;
                    waitUntil = command(line.trim());
                }
            }
            minecraft.tick();
            // A frame: the open screen is drawn after each tick, as the game does, into a canvas
            // nobody reads.
            Screen screen = minecraft.gui.screen();
            if (screen != null) screen.extractRenderState(new GuiGraphicsExtractor(), (int) mouseX, (int) mouseY, 0F);
            TimeUnit.NANOSECONDS.sleep(Math.max(0, 50_000_000 - (System.nanoTime() - started)));
        }
        System.out.println("[game] Bye");
        System.exit(0);
    }

    /** Runs one typed line; returns when the next line may run. */
    private long command(String line) {
        if (line.isEmpty()) return 0;
        System.out.println("> " + line);
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        try {
            switch (words[0]) {
                case "wait" -> {
                    return System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                }
                case "key" -> minecraft.keyboardHandler.keyPress(WINDOW, GLFW.GLFW_PRESS, new KeyEvent(Integer.parseInt(words[1]), 0, 0));
                case "type" -> rest.codePoints().forEach(c -> minecraft.keyboardHandler.charTyped(WINDOW, new CharacterEvent(c, 0)));
                case "move" -> move(words);
                case "click" -> {
                    move(words);
                    MouseButtonInfo button = button(words, 3);
                    minecraft.mouseHandler.onButton(WINDOW, button, GLFW.GLFW_PRESS);
                    minecraft.mouseHandler.onButton(WINDOW, button, GLFW.GLFW_RELEASE);
                }
                case "drag" -> {
                    // The button is pressed where the mouse is, then the mouse moves holding it.
                    if (held == 0) {
                        held = button(words, 3).button();
                        minecraft.mouseHandler.onButton(WINDOW, new MouseButtonInfo(held, 0), GLFW.GLFW_PRESS);
                    }
                    move(words);
                }
                case "release" -> {
                    move(words);
                    minecraft.mouseHandler.onButton(WINDOW, button(words, 3), GLFW.GLFW_RELEASE);
                    held = 0;
                }
                case "scroll" -> {
                    move(words);
                    minecraft.mouseHandler.onScroll(WINDOW, 0, Double.parseDouble(words[3]));
                }
                case "screen" -> printScreen();
                case "join" -> join(words);
                case "leave" -> minecraft.setWorld(null, null);
                case "chat" -> {
                    boolean overlay = rest.startsWith("--overlay ");
                    Component message = Component.literal(overlay ? rest.substring("--overlay ".length()) : rest);
                    ClientReceiveMessageEvents.GAME.listeners().forEach(listener -> listener.onReceiveGameMessage(message, overlay));
                }
                case "inventory" -> minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
                case "pause" -> minecraft.gui.setScreen(new PauseScreen(true));
                case "modmenu" -> {
                    for (Object entry : StandInLoader.entrypoints("modmenu")) {
                        minecraft.gui.setScreen(((ModMenuApi) entry).getModConfigScreenFactory().create(minecraft.gui.screen()));
                    }
                }
                case "sidebar" -> sidebar(rest);
                case "toasts" -> printToasts();
                default -> {
                    if (line.startsWith("/") && commands.execute(line.substring(1), () -> minecraft) >= 0) break;
                    System.out.println("[game] Unknown command: " + line);
                }
            }
        } catch (RuntimeException error) {
            System.out.println("[game] " + line + " failed: " + error);
            error.printStackTrace(System.out);
        }
        return 0;
    }

    private void move(String[] words) {
        double x = Double.parseDouble(words[1]);
        double y = Double.parseDouble(words[2]);
        minecraft.mouseHandler.onMove(WINDOW, x, y, x - mouseX, y - mouseY);
        mouseX = x;
        mouseY = y;
    }

    /** Button 1 is the left button, the default. */
    private static MouseButtonInfo button(String[] words, int index) {
        return new MouseButtonInfo(words.length > index ? Integer.parseInt(words[index]) : 1, 0);
    }

    private void join(String[] words) {
        ClientPacketListener connection = new ClientPacketListener(this::server);
        minecraft.setWorld(new ServerData("Server", words[1]), connection);
        connection.addPlayer(new PlayerInfo(new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName())));
        for (int i = 2; i < words.length; i++) {
            connection.addPlayer(new PlayerInfo(new GameProfile(UUID.nameUUIDFromBytes(words[i].getBytes(StandardCharsets.UTF_8)), words[i])));
        }
        System.out.println("[game] Joined " + words[1]);
    }

    /** The stand-in game server: it confirms a Treasury deposit in the wording ClaimReceipt accepts. */
    private void server(String command) {
        System.out.println("[server] " + minecraft.getUser().getName() + " ran /" + command);
        Matcher deposit = DEPOSIT.matcher(command);
        if (deposit.matches()) {
            Component reply = Component.literal("You deposited " + deposit.group(1) + " into the Treasury bank.");
            minecraft.execute(() -> ClientReceiveMessageEvents.GAME.listeners().forEach(listener -> listener.onReceiveGameMessage(reply, false)));
        }
    }

    private void sidebar(String rows) {
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        Objective objective = scoreboard.addObjective(Component.literal("Server"));
        String[] each = rows.split("\\|");
        for (int i = 0; i < each.length; i++) scoreboard.setScore(objective, each[i].trim(), each.length - i);
        scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
        printSidebar();
    }

    private void printSidebar() {
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        minecraft.gui.displayScoreboardSidebar(graphics, objective);
        graphics.drawn().forEach(row -> System.out.println("[sidebar] " + row.text()));
    }

    private void printScreen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            System.out.println("[screen] none");
            if (minecraft.level != null && minecraft.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR) != null) printSidebar();
            return;
        }
        System.out.println("[screen] " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
        for (AbstractWidget widget : screen.children()) {
            if (!widget.visible) continue;
            String name = widget.getClass().getName();
            System.out.printf("[screen]   widget %s [%d,%d %dx%d] \"%s\"%s%s%s%n", name.substring(name.lastIndexOf('.') + 1),
                    widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(), widget.getMessage().getString(),
                    widget instanceof EditBox box ? " value=\"" + box.getValue() + "\"" : "",
                    widget.active ? "" : " inactive", widget.isFocused() ? " focused" : "");
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0F);
        graphics.drawn().stream().sorted(Comparator.comparingInt(GuiGraphicsExtractor.Drawn::y).thenComparingInt(GuiGraphicsExtractor.Drawn::x))
                .forEach(text -> System.out.printf("[screen]   text (%d,%d) %s%n", text.x(), text.y(), text.text()));
    }

    private void printToasts() {
        List<Toast> toasts = minecraft.gui.toastManager().added();
        if (toasts.isEmpty()) System.out.println("[toasts] none");
        for (Toast toast : toasts) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            toast.extractRenderState(graphics, minecraft.font, 0);
            System.out.println("[toasts] " + String.join(" | ", graphics.drawn().stream().map(GuiGraphicsExtractor.Drawn::text).toList()));
        }
    }
}
