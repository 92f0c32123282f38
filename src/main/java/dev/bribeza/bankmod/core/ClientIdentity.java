/*
 * Builds the device label that the bank stores and shows: brand, game version and a sorted,
 * deduplicated mod list, always passed through Clean and falling back to a fixed text when nothing
 * is usable.
 */
package dev.bribeza.bankmod.core;

import java.util.List;
import java.util.Objects;

/** The label a device is known by at the bank: client brand, game version and loaded mods. */
public final class ClientIdentity {
    public static final String UNAVAILABLE = "Client/version unavailable";

    private ClientIdentity() {
    }

    /** For example "fabric/26.3 (bankmod, fabric-api)"; without a game version, the fallback text. */
    public static String label(String gameVersion, String brand, List<String> modIds) {
        if (gameVersion == null || gameVersion.isBlank()) return UNAVAILABLE;
        // A blank brand becomes "Client", and runs of whitespace inside the brand collapse to one
        // space.
        String client = brand == null || brand.isBlank() ? "Client" : brand.strip().replaceAll("\\s+", " ");
        List<String> mods = modIds == null ? List.of() : modIds.stream()
                .filter(Objects::nonNull).map(String::strip).filter(id -> !id.isEmpty()).distinct().sorted().toList();
        return stored(client + "/" + gameVersion.strip() + (mods.isEmpty() ? "" : " (" + String.join(", ", mods) + ")"));
    }

    /** A label as the bank keeps it, cleaned for display; a missing one is the fallback text. */
    public static String stored(String label) {
        // After Clean has turned control characters into spaces, whitespace is collapsed again; a
        // label that cleans down to nothing gives UNAVAILABLE.
        String cleaned = label == null ? "" : Clean.text(label).replaceAll("\\s+", " ");
        return cleaned.isEmpty() ? UNAVAILABLE : cleaned;
    }
}
