/*
 * main reads fabric.mod.json, starts sponge-mixin with the mod's configs and steps it to the
 * DEFAULT phase, then builds and starts everything through GameClassLoader, which passes each
 * class under the GAME prefixes through the mixin transformer before defining it.
 */
package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Fabric Loader, which no registry serves; not part of the mod. It does the host's
 * part and no more: reads fabric.mod.json, applies the mod's mixins with sponge-mixin, reports a
 * development environment, creates the game folder, calls the client entry points and runs the
 * stand-in game.
 *
 * <p>Start: {@code java standin.loader.StandInLoader [game folder]} (default: run).
 */
public final class StandInLoader implements FabricLoader {
    /** Packages of the game and the mods: loaded through the mixin transformer. */
    private static final String[] GAME = {"net.minecraft.", "com.mojang.", "dev.bribeza.", "net.fabricmc.fabric.", "com.terraformersmc.", "standin.game."};

    private static StandInLoader instance;
    private final Path gameDir;
    private final JsonObject metadata;
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();
    private GameClassLoader classLoader;

    private StandInLoader(Path gameDir, JsonObject metadata) {
        this.gameDir = gameDir;
        this.metadata = metadata;
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Files.createDirectories(gameDir.resolve("config"));
        JsonObject metadata;
        try (InputStream in = StandInLoader.class.getResourceAsStream("/fabric.mod.json")) {
            metadata = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        instance = new StandInLoader(gameDir, metadata);
        FabricLoader.Instance.loader = instance;

        MixinBootstrap.init();
        for (JsonElement config : metadata.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        instance.classLoader = new GameClassLoader(StandInLoader.class.getClassLoader(), StandInMixinService.transformer());
        Thread.currentThread().setContextClassLoader(instance.classLoader);
        for (Map.Entry<String, JsonElement> kind : metadata.getAsJsonObject("entrypoints").entrySet()) {
            List<Object> made = new ArrayList<>();
            for (JsonElement name : kind.getValue().getAsJsonArray()) {
                made.add(instance.classLoader.loadClass(name.getAsString()).getConstructor().newInstance());
            }
            instance.entrypoints.put(kind.getKey(), made);
        }
        // Only the "client" entry points run, unlike Fabric Loader on a client, which first runs
        // every "main" entry point.
        for (Object client : instance.entrypoints.getOrDefault("client", List.of())) {
            client.getClass().getMethod("onInitializeClient").invoke(client);
        }
        instance.classLoader.loadClass("standin.game.ConsoleGame").getMethod("run").invoke(null);
    }

    /** The mod's entry point objects of one kind, such as "modmenu". */
    public static List<Object> entrypoints(String kind) {
        return instance.entrypoints.getOrDefault(kind, List.of());
    }

    public static Path gameDir() {
        return instance.gameDir;
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        // Only the mod itself is listed, with its id alone; Fabric Loader also lists itself,
        // minecraft, java and any other loaded mods.
        String id = metadata.get("id").getAsString();
        return List.of(() -> () -> id);
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Fixed at true, unlike Fabric Loader, which answers true only for a development launch.
        return true;
    }

    static boolean game(String name) {
        for (String prefix : GAME) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    static byte[] bytes(ClassLoader from, String name) throws IOException {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** Loads the game's and the mod's classes itself, passing each through the mixin transformer. */
    static final class GameClassLoader extends ClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final IMixinTransformer transformer;

        GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
            super(parent);
            this.transformer = transformer;
        }

        boolean loaded(String name) {
            return findLoadedClass(name) != null;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!game(name)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                byte[] original;
                try {
                    original = bytes(getParent(), name);
                } catch (IOException error) {
                    throw new ClassNotFoundException(name, error);
                }
                if (original == null) throw new ClassNotFoundException(name);
                byte[] transformed = transformer.transformClassBytes(name, name, original);
                if (transformed != original && !name.startsWith("dev.bribeza.")) {
                    System.out.println("[loader] Mixed into " + name);
                }
                Class<?> made = defineClass(name, transformed, 0, transformed.length);
                if (resolve) resolveClass(made);
                return made;
            }
        }
    }
}
