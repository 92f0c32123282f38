/*
 * Captures chat evidence that an in-game bank deposit command went through and forwards it to the
 * bank. arm records the deposit being watched and writes active.json. receive is called for every
 * non-overlay game message and turns the first matching message into a receipt file named by a
 * random UUID. tick drops the watch when the world changes, and while the session is READY it
 * uploads stored receipts on one background thread at most every 10 seconds. Each receipt the
 * server reports as credited is deleted, so any other receipt stays on disk and is retried on a
 * later pass.
 */
package dev.bribeza.bankmod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bribeza.bankmod.core.BankActions;
import dev.bribeza.bankmod.core.BankApi;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.ClaimReceipt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

public final class DepositReceipts {
    private final Path folder;
    /**
     * Random for each instance and sent with every receipt; paired with sequence, it orders the
     * receipts from one run.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Mint deposit receipts");
        thread.setDaemon(true);
        return thread;
    });
    private BankActions.Deposit active;
    /**
     * Holds the world object that was current at arm time; receive and tick compare it by identity
     * to detect a world change.
     */
    private Object level;
    private long sentAt;
    private long sequence;
    /**
     * A System.nanoTime deadline; 0 makes the next eligible tick upload at once.
     */
    private long nextFlush;
    /**
     * Volatile because the worker thread clears it while the tick thread reads it.
     */
    private volatile boolean flushing;

    public DepositReceipts(Path folder) {
        this.folder = folder;
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) {
                receive(message.getString());
            }
        });
    }

    /**
     * Commands without the deposit prefix return true without setting up a watch. The method
     * returns false when no world or server is present, the server does not pass
     * ClaimReceipt.stoneworks, or active.json cannot be written. The watch fields are set only
     * after the write succeeds.
     */
    public boolean arm(BankActions.Deposit deposit) {
        if (!deposit.command().startsWith("la bank deposit ")) {
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getCurrentServer() == null || !ClaimReceipt.stoneworks(minecraft.getCurrentServer().ip)) {
            return false;
        }
        try {
            JsonObject watch = new JsonObject();
            watch.addProperty("deposit_id", deposit.id());
            watch.addProperty("command", deposit.command());
            watch.addProperty("payer_uuid", minecraft.getUser().getProfileId().toString());
            write(folder.resolve("active.json"), watch);
        } catch (Exception error) {
            return false;
        }
        active = deposit;
        level = minecraft.level;
        sentAt = System.currentTimeMillis();
        return true;
    }

    private void receive(String raw) {
        Minecraft minecraft = Minecraft.getInstance();
        // Removes each "§" plus the character after it, then collapses whitespace. For example,
        // "§aPaid  §f$5" becomes "Paid $5" before matching.
        String plain = raw.replaceAll("§.", "").replaceAll("\\s+", " ").strip();
        // Only a watched deposit, in the same world, within 120 seconds of arm, on a qualifying
        // server, whose text matches the deposit amount in cents produces a receipt.
        if (active == null || minecraft.level != level || System.currentTimeMillis() - sentAt > 120_000
                || minecraft.getCurrentServer() == null || !ClaimReceipt.stoneworks(minecraft.getCurrentServer().ip)
                || !ClaimReceipt.matches(plain, active.amountCents())) {
            return;
        }
        JsonObject receipt = new JsonObject();
        receipt.addProperty("deposit_id", active.id());
        receipt.addProperty("command", active.command());
        receipt.addProperty("payer_uuid", minecraft.getUser().getProfileId().toString());
        receipt.addProperty("evidence_id", UUID.randomUUID().toString());
        receipt.addProperty("session_id", sessionId);
        receipt.addProperty("receive_sequence", ++sequence);
        receipt.addProperty("channel", "game");
        receipt.addProperty("server", minecraft.getCurrentServer().ip);
        receipt.addProperty("plain", plain);
        // Seconds since the epoch, with a fractional part for the milliseconds.
        receipt.addProperty("observed_at", System.currentTimeMillis() / 1000.0);
        try {
            write(folder.resolve(receipt.get("evidence_id").getAsString() + ".json"), receipt);
            // The watch is cleared only after a successful write, so a failed save leaves it armed
            // for a later message. Resetting nextFlush makes the next READY tick upload.
            active = null;
            nextFlush = 0;
        } catch (Exception error) {
            LoggerFactory.getLogger("Mint").error("Could not save the Treasury deposit receipt, contact bank staff", error);
        }
    }

    public void tick(Minecraft minecraft) {
        if (active != null && minecraft.level != level) {
            active = null;
        }
        // At most one upload pass runs at a time, at most once every 10 seconds, and only while
        // the session is READY.
        if (flushing || System.nanoTime() < nextFlush || BankModClient.session().phase() != BankSession.Phase.READY) {
            return;
        }
        // The deadline is set before submitting, so ticks during the pass do not queue another.
        nextFlush = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        flushing = true;
        // Read on the tick thread and captured, so the worker does not touch the game state.
        String payer = minecraft.getUser().getProfileId().toString();
        worker.submit(() -> {
            try {
                if (!Files.isDirectory(folder)) {
                    return;
                }
                try (Stream<Path> paths = Files.list(folder)) {
                    // Matches only 36-character UUID names, which leaves active.json and the .tmp
                    // files untouched.
                    for (Path path : paths.filter(path -> path.getFileName().toString().matches("[0-9a-f-]{36}\\.json")).toList()) {
                        JsonObject receipt = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                        // Receipts recorded under another account stay on disk and are not sent.
                        if (!payer.equals(receipt.get("payer_uuid").getAsString())) {
                            continue;
                        }
                        BankApi.Response result = BankModClient.session().post(
                                "/v1/mod/deposits/" + receipt.get("deposit_id").getAsString() + "/receipt", receipt).join();
                        // Only a "credited" state deletes the file; any other answer leaves it for
                        // the next pass.
                        if (result.ok() && "credited".equals(result.body().get("state").getAsString())) {
                            Files.delete(path);
                        }
                    }
                }
            } catch (Exception error) {
                // Any exception ends the whole pass; files not yet reached wait for the next one.
                LoggerFactory.getLogger("Mint").debug("Treasury receipt pending, the payment will not be repeated", error);
            } finally {
                flushing = false;
            }
        });
    }

    /**
     * Writes to a temporary file in the same folder and then moves it atomically into place, so
     * readers never see a partly written receipt. The finally block removes the temporary file if
     * the move failed.
     */
    private static void write(Path target, JsonObject value) throws Exception {
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), "receipt-", ".tmp");
        try {
            Files.writeString(temporary, value.toString());
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
