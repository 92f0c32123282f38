/*
 * Keeps the linked device in device.json: it loads the file lazily once, then answers from memory.
 * save writes through a temporary file and then replaces device.json, updating memory only after
 * the write has succeeded; clear forgets the device in memory first and then deletes the file.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The linked device, kept in device.json in the config folder. It is read once and then served
 * from memory, since present() runs every tick.
 */
public final class DeviceStore {
    public record Device(String deviceId, DeviceKeys keys) {}

    private final Path file;
    /**
     * Set only after device is assigned, so a thread that sees read as true also sees the device
     * loaded with it.
     */
    private volatile boolean read;
    private volatile Device device;

    public DeviceStore(Path folder) {
        this.file = folder.resolve("device.json");
    }

    /** The saved device, or null when there is none or the file can't be read. */
    public Device load() {
        // Double-checked: the unlocked check keeps calls after the first from locking, and the
        // locked check stops two threads from reading the file twice.
        if (!read) {
            synchronized (this) {
                if (!read) {
                    device = readFile();
                    read = true;
                }
            }
        }
        return device;
    }

    public boolean present() {
        return load() != null;
    }

    /** The in-memory copy changes only after the file was written. */
    public synchronized void save(Device next) throws IOException {
        // A missing id, a blank id or missing keys are refused before anything touches the disk.
        if (next == null || next.deviceId() == null || next.deviceId().isBlank() || next.keys() == null) {
            throw new IOException("no device to save");
        }
        JsonObject json = new JsonObject();
        json.addProperty("device_id", next.deviceId());
        json.addProperty("public_key", next.keys().publicKeyBase64());
        json.addProperty("private_key", next.keys().privateKeyBase64());
        // Written the way Preferences writes: a temporary file in the same folder, then a move.
        Files.createDirectories(file.getParent());
        Path temporary = Files.createTempFile(file.getParent(), "device", ".tmp");
        try {
            Files.writeString(temporary, json.toString(), StandardCharsets.UTF_8);
            try {
                // The move replaces device.json in one step where the file system allows it; where
                // an atomic move is unsupported, it falls back to a plain replacing move.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is already gone, so this only removes a
            // leftover from a failed write or move.
            Files.deleteIfExists(temporary);
        }
        // A failed write throws before these lines, so memory keeps the previous device.
        device = next;
        read = true;
    }

    public synchronized void clear() {
        device = null;
        // read is set so that load() never reads the file back in, even if the delete below fails.
        read = true;
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // The device is already forgotten in memory.
        }
    }

    private Device readFile() {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing field makes get() return null, and the dereference then throws, which the
            // catch below also treats as no device.
            return new Device(json.get("device_id").getAsString(),
                    DeviceKeys.restore(json.get("public_key").getAsString(), json.get("private_key").getAsString()));
        } catch (Exception unreadable) {
            // A corrupt file counts as no device; the next registration overwrites it.
            return null;
        }
    }
}
