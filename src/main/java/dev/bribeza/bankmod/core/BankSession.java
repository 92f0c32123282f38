/*
 * Links this client to a bank device and keeps it usable for signed calls. start() registers a new
 * key pair when no device is saved, otherwise asks /v1/mod/me and, by the refusal reason, proves
 * the Minecraft session, checks a pending link, or forgets the device and registers anew. Proving
 * fetches a server id, has the player join it, then posts the proof; the bank answers ready or
 * asks for a link code that submitCode() sends. Flows end in done() or fail(), setting the
 * volatile phase and problem, and failure() catches anything thrown.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public final class BankSession {
    /**
     * WORKING while a flow runs; ENTER_CODE waits for submitCode().
     */
    public enum Phase { IDLE, WORKING, ENTER_CODE, READY, FAILED }

    /** The live Minecraft session used for proof. */
    public interface Player {
        String name();

        /** Completes when the join exchange is done; exceptional when it was not possible. */
        CompletableFuture<Void> joinServer(String serverId);
    }

    public record Problem(String reason, String message) {}

    private final BankApi api;
    private final DeviceStore store;
    private final Player player;
    private final String label;
    private volatile Phase phase = Phase.IDLE;
    private volatile Problem problem;
    private volatile int attemptsLeft;
    private volatile String minecraftName;
    /**
     * The current flow; assigned only inside the synchronized entry methods.
     */
    private CompletableFuture<Phase> running;
    private volatile Runnable onReset = () -> { };

    public BankSession(BankApi api, DeviceStore store, Player player, String label) {
        this.api = api;
        this.store = store;
        this.player = player;
        this.label = label;
    }

    public Phase phase() { return phase; }
    public Problem problem() { return problem; }
    public int attemptsLeft() { return attemptsLeft; }
    public String minecraftName() { return minecraftName; }

    /** Fires after the saved device has been dropped. */
    public void onReset(Runnable listener) {
        // Null becomes a no-op so forget() can always run the listener.
        this.onReset = listener == null ? () -> { } : listener;
    }

    private void forget() {
        // The store is cleared before the listener runs.
        store.clear();
        onReset.run();
    }

    public boolean hasDevice() { return store.present(); }

    /**
     * Run the whole flow: register if we have no device, then prove. A second caller
     * awaits the running flow instead of starting a duplicate one.
     */
    public synchronized CompletableFuture<Phase> start() {
        // Check and replacement happen under the lock, so two callers cannot both start a flow.
        if (running != null && !running.isDone()) return running;
        phase = Phase.WORKING;
        problem = null;
        // Any escaped failure still lands the session in FAILED.
        running = resume().exceptionally(this::failure);
        return running;
    }

    /** Submit a link code. */
    public synchronized CompletableFuture<Phase> submitCode(String code) {
        var device = store.load();
        // Without a saved device there is nothing to link, so the whole flow runs instead.
        if (device == null) return start();
        phase = Phase.WORKING;
        var body = new JsonObject();
        body.addProperty("code", code);
        running = api.post(device, "/v1/mod/link", body).thenCompose(response -> {
            if (response.status() == 200) return ready(response);
            if (response.status() == 401 && "code".equals(response.reason())) {
                // Keeps the previous count when the reply omits attempts.
                attemptsLeft = response.number("attempts", attemptsLeft);
                problem = new Problem("code", response.error());
                return done(Phase.ENTER_CODE);
            }
            // A 400 means the code was malformed; the phase stays ENTER_CODE so another can be
            // typed.
            if (response.status() == 400) {
                problem = new Problem("code_shape", response.error());
                return done(Phase.ENTER_CODE);
            }
            return fail(response);
        }).exceptionally(this::failure);
        return running;
    }

    /** Start a fresh link round. */
    public synchronized CompletableFuture<Phase> restartLink() {
        var device = store.load();
        if (device == null) return start();
        phase = Phase.WORKING;
        problem = null;
        // tryOnce true: an unknown-device reply during proof triggers one re-registration.
        running = prove(device, null, true).exceptionally(this::failure);
        return running;
    }

    /** Signed read through the saved identity. Completes with a synthetic 401 when signed out. */
    public CompletableFuture<BankApi.Response> get(String pathAndQuery) {
        var device = store.load();
        // The synthetic 401 carries reason "device" but skips retryAfterProof, so nothing else is
        // cleared.
        if (device == null) return CompletableFuture.completedFuture(signedOut());
        // The supplier re-sends the same request with the same device; BankApi signs it afresh.
        return api.get(device, pathAndQuery).thenCompose(r -> retryAfterProof(r, () -> api.get(device, pathAndQuery)));
    }

    public CompletableFuture<BankApi.Response> post(String pathAndQuery, JsonObject body) {
        var device = store.load();
        if (device == null) return CompletableFuture.completedFuture(signedOut());
        return api.post(device, pathAndQuery, body).thenCompose(r -> retryAfterProof(r, () -> api.post(device, pathAndQuery, body)));
    }

    /** Tell the bank to forget the device, then forget it locally whatever the answer. */
    public CompletableFuture<Void> signOut() {
        var device = store.load();
        CompletableFuture<?> told = device == null
                ? CompletableFuture.completedFuture(null)
                : api.post(device, "/v1/mod/signout", new JsonObject());
        // handle() runs on success or failure, so local sign-out happens even when the bank is
        // unreachable.
        return told.handle((ignored, error) -> {
            forget();
            phase = Phase.IDLE;
            problem = null;
            minecraftName = null;
            return null;
        });
    }

    private CompletableFuture<BankApi.Response> retryAfterProof(BankApi.Response response, Supplier<CompletableFuture<BankApi.Response>> again) {
        if (response.status() == 401 && "prove".equals(response.reason())) {
            var device = store.load();
            // tryOnce false keeps this path from re-registering; if proof does not reach READY the
            // original 401 is returned.
            return prove(device, null, false).thenCompose(after ->
                    after == Phase.READY ? again.get() : CompletableFuture.completedFuture(response));
        }
        if (response.status() == 401 && "device".equals(response.reason())) {
            // Our device is gone server-side: drop it.
            forget();
            // The 401 still goes back to the caller after the device is dropped.
            phase = Phase.IDLE;
        }
        return CompletableFuture.completedFuture(response);
    }

    private CompletableFuture<Phase> resume() {
        var device = store.load();
        // First registration gets tryOnce true; a saved device the bank rejects re-registers with
        // false below.
        if (device == null) return register(true);
        return api.get(device, "/v1/mod/me").thenCompose(response -> {
            if (response.status() == 200) {
                minecraftName = response.text("minecraft_name");
                return done(Phase.READY);
            }
            String reason = response.reason();
            if ("prove".equals(reason)) return prove(device, null, true);
            if ("link".equals(reason)) return linkState(device);
            // Other reasons, such as offline or rate, fail without touching the saved device; only
            // device, signature and unsigned lead to a new registration.
            if (!"device".equals(reason) && !"signature".equals(reason) && !"unsigned".equals(reason)) {
                return fail(response);
            }
            forget();
            return register(false);
        });
    }

    private CompletableFuture<Phase> linkState(DeviceStore.Device device) {
        // 200 means linked and 202 means a code is still awaited; any other status starts a new
        // proof.
        return api.get(device, "/v1/mod/link").thenCompose(response -> switch (response.status()) {
            case 200 -> ready(response);
            case 202 -> {
                attemptsLeft = response.number("attempts", attemptsLeft);
                yield done(Phase.ENTER_CODE);
            }
            default -> prove(device, null, true);
        });
    }

    private CompletableFuture<Phase> register(boolean tryOnce) {
        // A fresh key pair each time; it is saved before proving, so a failed proof leaves the new
        // device stored.
        var keys = DeviceKeys.generate();
        return api.hello(keys.publicKeyBase64(), label).thenCompose(response -> {
            if (response.status() != 201) return fail(response);
            var device = new DeviceStore.Device(response.text("device_id"), keys);
            try {
                store.save(device);
            } catch (IOException error) {
                // A save failure ends in FAILED with reason storage and no message.
                problem = new Problem("storage", null);
                return done(Phase.FAILED);
            }
            return prove(device, response.text("server_id"), tryOnce);
        });
    }

    private CompletableFuture<Phase> prove(DeviceStore.Device device, String serverId, boolean tryOnce) {
        // hello already supplies a server id; otherwise it comes from /v1/mod/challenge, and a
        // non-200 throws Refused for failure() to turn into a problem.
        var challenge = serverId != null
                ? CompletableFuture.completedFuture(serverId)
                : api.post(device, "/v1/mod/challenge", new JsonObject()).thenApply(response -> {
                    if (response.status() != 200) throw new Refused(response);
                    return response.text("server_id");
                });
        return challenge
                .thenCompose(id -> player.joinServer(id).thenApply(ignored -> id))
                .thenCompose(id -> {
                    var body = new JsonObject();
                    body.addProperty("server_id", id);
                    body.addProperty("username", player.name());
                    return api.post(device, "/v1/mod/prove", body);
                })
                .thenCompose(response -> {
                    if (response.status() == 200) return ready(response);
                    if (response.status() == 202) {
                        // Five attempts are assumed when the 202 reply omits the count.
                        attemptsLeft = response.number("attempts", 5);
                        problem = null;
                        return done(Phase.ENTER_CODE);
                    }
                    if (response.status() == 401 && "device".equals(response.reason()) && tryOnce) {
                        // The bank does not know this device: forget ours and start over once.
                        forget();
                        // register(false) proves with tryOnce false, so a flow re-registers at
                        // most once here.
                        return register(false);
                    }
                    return fail(response);
                });
    }

    private CompletableFuture<Phase> ready(BankApi.Response response) {
        minecraftName = response.text("minecraft_name");
        problem = null;
        return done(Phase.READY);
    }

    private CompletableFuture<Phase> fail(BankApi.Response response) {
        // A reply with no reason is named by status, e.g. 503 gives status_503; offline and rate
        // refusals keep their reason.
        problem = new Problem(response.reason() == null ? "status_" + response.status() : response.reason(), response.error());
        return done(Phase.FAILED);
    }

    /** Best-effort client/version reporting once ready; a failure here is ignored. */
    private CompletableFuture<Phase> done(Phase next) {
        phase = next;
        // Phase is set first; the client report is fired without waiting and its failure is
        // swallowed.
        if (next == Phase.READY && !ClientIdentity.stored(label).equals(ClientIdentity.UNAVAILABLE)) {
            var device = store.load();
            if (device != null) {
                var body = new JsonObject();
                body.addProperty("label", label);
                api.post(device, "/v1/mod/client", body).exceptionally(error -> null);
            }
        }
        return CompletableFuture.completedFuture(next);
    }

    /** Lands any escaped throw in FAILED, not stranded in WORKING. */
    private Phase failure(Throwable error) {
        // Failures inside dependent stages arrive wrapped in CompletionException, so the cause is
        // unwrapped to find Refused.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        if (cause instanceof Refused refused) {
            problem = new Problem(refused.response.reason(), refused.response.error());
        } else {
            problem = new Problem("session", null);
        }
        phase = Phase.FAILED;
        return Phase.FAILED;
    }

    private static BankApi.Response signedOut() {
        var body = new JsonObject();
        body.addProperty("reason", "device");
        return new BankApi.Response(401, body);
    }

    private static final class Refused extends RuntimeException {
        final BankApi.Response response;
        Refused(BankApi.Response response) {
            // Suppression and stack trace are disabled; the exception only carries the response to
            // failure().
            super(response.reason(), null, false, false);
            this.response = response;
        }
    }
}
