/*
 * Wires the bank client together at startup: it reads the bundled properties (and, only in a
 * development environment, a settings file in the config folder that can override the API URL),
 * builds one BankSession and the objects that share it, and keeps them in static fields that the
 * rest of the mod reads through the static accessors. BankState callbacks for arrivals and payment
 * requests are moved onto the client thread before any toast is shown. One end-of-tick handler
 * drives deposit receipts, activity reporting and the scoreboard, and restarts or refreshes the
 * session on a timer. The same handler polls for notifications and opens the bank screen from the
 * key mapping. The accessors return null until onInitializeClient has run.
 */
package dev.bribeza.bankmod;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.blaze3d.platform.InputConstants;

import dev.bribeza.bankmod.core.BankActions;
import dev.bribeza.bankmod.core.BankApi;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.ClientIdentity;
import dev.bribeza.bankmod.core.DeviceStore;
import dev.bribeza.bankmod.core.Payments;
import dev.bribeza.bankmod.core.Preferences;
import dev.bribeza.bankmod.ui.BankScreen;
import dev.bribeza.bankmod.ui.BankSettingsScreen;
import dev.bribeza.bankmod.ui.InventoryBank;
import dev.bribeza.bankmod.ui.MoneyToast;
import dev.bribeza.bankmod.ui.ScoreboardBank;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.ClientBrandRetriever;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BankModClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("bankmod");

    private static BankSession session;
    private static BankState state;
    private static Preferences preferences;
    private static Payments payments;
    private static BankActions actions;
    /**
     * Public and mutable, so other code reads these directly; both are null until
     * onInitializeClient assigns them.
     */
    public static DepositReceipts depositReceipts;
    public static MintActivity activity;
    /**
     * Stays "dev" until onInitializeClient reads the bundled version, which also defaults to "dev"
     * when the property is absent.
     */
    private static String version = "dev";
    /**
     * Gates the settings file and every bankmod.dev.* system property, so none of them has any
     * effect outside a development environment.
     */
    private static final boolean DEV = FabricLoader.getInstance().isDevelopmentEnvironment();
    private static KeyMapping openKey;

    @Override
    public void onInitializeClient() {
        Path config = FabricLoader.getInstance().getConfigDir().resolve("bankmod");
        Properties bundled = bundled();
        String bundledUrl = bundled.getProperty("api_url", "https://api.bank.example");
        // Outside development the settings file is never read, so the URL comes only from the
        // bundled properties or the built-in fallback.
        String apiUrl = DEV ? settings(config).getProperty("api_url", bundledUrl) : bundledUrl;
        version = bundled.getProperty("version", "dev");
        BankApi api = new BankApi(apiUrl, "BankMod/" + version + " Minecraft/26.3", version);
        session = new BankSession(api, new DeviceStore(config), new MinecraftPlayer(), deviceLabel());
        state = new BankState(session);
        preferences = new Preferences(config, DEV && Boolean.getBoolean("bankmod.dev.previewStyles"));
        payments = new Payments(session, state);
        actions = new BankActions(session, state);
        depositReceipts = new DepositReceipts(config.resolve("deposit-receipts"));
        // Clears cached bank data whenever the session resets, so accounts from one session are
        // not shown in the next.
        session.onReset(state::clear);
        activity = new MintActivity(session);

        // Minecraft.execute runs the toast on the client thread whatever thread the callback
        // arrives on. The level check skips the toast while no world is loaded, for example on the
        // title screen.
        state.onArrivals(incoming -> Minecraft.getInstance().execute(() -> {
            if (preferences.notifyIncoming() && Minecraft.getInstance().level != null) {
                MoneyToast.show(incoming);
            }
        }));
        state.onRequests(requests -> Minecraft.getInstance().execute(() -> {
            if (preferences.notifyRequests() && Minecraft.getInstance().level != null) {
                MoneyToast.asked(requests);
            }
        }));
        InventoryBank.register();

        // "/mint" opens the bank screen, and "/mint settings" opens the settings screen with a new
        // BankScreen as its argument. Returning 1 reports success to Brigadier.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(ClientCommands.literal("mint")
                .executes(context -> {
                    Minecraft.getInstance().gui.setScreen(new BankScreen(null));
                    return 1;
                })
                .then(ClientCommands.literal("settings").executes(context -> {
                    Minecraft.getInstance().gui.setScreen(new BankSettingsScreen(new BankScreen(null)));
                    return 1;
                }))));
        LOGGER.info("Mint ready, bank at {}", apiUrl);

        openKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.bankmod.open", InputConstants.Type.KEYBOARD, 5, KeyMapping.Category.register(Identifier.fromNamespaceAndPath("bankmod", "bank"))));
        // Resolved once at startup; it is null unless a dev harness was selected and could be
        // loaded.
        Consumer<Minecraft> harness = devHarness(session);
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            depositReceipts.tick(minecraft);
            activity.tick(minecraft);
            ScoreboardBank.tick(minecraft);
            // The counter advances only on ticks with a world loaded and a stored device. At 600
            // it resets, so this runs about every 30 seconds of play at 20 ticks per second. An
            // IDLE session is started, a READY one refreshes accounts, and other phases are left
            // alone.
            if (minecraft.level != null && session.hasDevice() && ++sincePresence >= 600) {
                sincePresence = 0;
                if (session.phase() == BankSession.Phase.IDLE) {
                    session.start();
                } else if (session.phase() == BankSession.Phase.READY) {
                    state.refreshAccounts(false);
                }
            }
            if (harness != null) {
                harness.accept(minecraft);
            }
            // Because of short-circuit evaluation, sinceWatch advances only while a world is
            // loaded, a notification preference is on and a device is stored. The timer therefore
            // pauses rather than firing early when any of these is false.
            if (minecraft.level != null && (preferences.notifyIncoming() || preferences.notifyRequests())
                    && session.hasDevice() && ++sinceWatch >= WATCH_TICKS) {
                sinceWatch = 0;
                if (preferences.notifyIncoming()) {
                    state.refreshAccounts(false);
                }
                if (preferences.notifyRequests()) {
                    state.refreshPaymentRequests(false);
                }
            }
            // Drains every queued press so none carries over to a later tick. The screen opens
            // only when no other screen is showing.
            while (openKey.consumeClick()) {
                if (minecraft.gui.screen() == null) {
                    minecraft.gui.setScreen(new BankScreen(null));
                }
            }
        });
    }

    private static final int WATCH_TICKS = 1200; // 60 seconds
    private static int sinceWatch;
    private static int sincePresence;

    /**
     * Chooses a harness by system property: bankmod.dev.styles selects UiStyleHarness, otherwise
     * bankmod.dev.scoreboardOutput selects ScoreboardHarness, otherwise DevHarness, which also
     * needs bankmod.dev.codeFile. The class is loaded by name and its static create(BankSession)
     * is called. If the class or method cannot be found, a warning is logged and null is returned,
     * so the tick handler runs without a harness.
     */
    private static Consumer<Minecraft> devHarness(BankSession session) {
        if (!DEV) {
            return null;
        }
        String harnessClass = Boolean.getBoolean("bankmod.dev.styles") ? "UiStyleHarness"
                : System.getProperty("bankmod.dev.scoreboardOutput") != null ? "ScoreboardHarness" : "DevHarness";
        if (harnessClass.equals("DevHarness") && System.getProperty("bankmod.dev.codeFile") == null) {
            return null;
        }
        try {
            Object harness = Class.forName("dev.bribeza.bankmod.ui." + harnessClass)
                    .getMethod("create", BankSession.class).invoke(null, session);
            @SuppressWarnings("unchecked") Consumer<Minecraft> ticker = (Consumer<Minecraft>) harness;
            return ticker;
        } catch (ReflectiveOperationException error) {
            LOGGER.warn("The dev harness isn't in this build", error);
            return null;
        }
    }

    public static BankSession session() {
        return session;
    }

    public static BankState state() {
        return state;
    }

    public static Preferences preferences() {
        return preferences;
    }

    public static Payments payments() {
        return payments;
    }

    public static KeyMapping openKey() {
        return openKey;
    }

    public static BankActions actions() {
        return actions;
    }

    public static String version() {
        return version;
    }

    /**
     * Combines the game version, a brand string made from the client mod name and the launcher
     * brand property (empty when unset), and the ids of all loaded mods. ClientIdentity.label
     * formats the result.
     */
    public static String deviceLabel() {
        String brand = ClientBrandRetriever.getClientModName() + " " + System.getProperty("minecraft.launcher.brand", "");
        List<String> ids = FabricLoader.getInstance().getAllMods().stream()
                .map(mod -> mod.getMetadata().getId())
                .toList();
        return ClientIdentity.label(SharedConstants.getCurrentVersion().name(), brand, ids);
    }

    /**
     * A missing resource or a read error yields empty or partial properties, so callers fall back
     * to their defaults.
     */
    private static Properties bundled() {
        Properties properties = new Properties();
        try (InputStream stream = BankModClient.class.getResourceAsStream("/bankmod.properties")) {
            if (stream != null) {
                properties.load(stream);
            }
        } catch (IOException error) {
            LOGGER.warn("Could not read the bundled settings", error);
        }
        return properties;
    }

    /**
     * Reads the file as UTF-8; a missing file gives empty properties, and a read error is logged
     * and returns whatever was loaded.
     */
    private static Properties settings(Path config) {
        Properties properties = new Properties();
        Path file = config.resolve("settings.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException error) {
                LOGGER.warn("Could not read {}", file, error);
            }
        }
        return properties;
    }

    /**
     * Supplies the session with the logged-in player's name and a server join that uses the game's
     * own session service.
     */
    private static final class MinecraftPlayer implements BankSession.Player {

        @Override
        public String name() {
            return Minecraft.getInstance().getUser().getName();
        }

        @Override
        public CompletableFuture<Void> joinServer(String serverId) {
            // Lets a development run skip the join entirely by returning an already completed
            // future.
            if (DEV && Boolean.getBoolean("bankmod.dev.skipJoin")) {
                return CompletableFuture.completedFuture(null);
            }
            Minecraft minecraft = Minecraft.getInstance();
            User user = minecraft.getUser();
            // The join runs on the common pool, off the calling thread. An AuthenticationException
            // is wrapped so that the returned future completes exceptionally.
            return CompletableFuture.runAsync(() -> {
                try {
                    minecraft.services().sessionService().joinServer(user.getProfileId(), user.getAccessToken(), serverId);
                } catch (AuthenticationException error) {
                    throw new IllegalStateException(error);
                }
            });
        }
    }
}
