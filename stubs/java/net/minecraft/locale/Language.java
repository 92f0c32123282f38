// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** English, read from assets/<mod id>/lang/en_us.json of every loaded mod. */
public class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                // Only en_us is read, and only once, so a later language change has no effect,
                // unlike Minecraft, which swaps the instance on reload.
                instance.load("/assets/" + mod.getMetadata().getId() + "/lang/en_us.json");
            }
        }
        return instance;
    }

    private void load(String resource) {
        try (InputStream in = Language.class.getResourceAsStream(resource)) {
            if (in == null) return;
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                entries.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not read " + resource, error);
        }
    }

    public boolean has(String key) { return entries.containsKey(key); }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
}
