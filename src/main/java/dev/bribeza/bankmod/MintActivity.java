/*
 * Runs a small state machine on each client tick. With no session it asks the bank to start one;
 * with a session it builds a report every 60 seconds from the ActivePlaytime clock. Leaving the
 * server, the world or the READY phase posts an end request and resets. The busy flag keeps at
 * most one start or report request in flight. Answers are handled through Minecraft.execute, so
 * the fields are read and written on the client thread. input counts player input only while the
 * window is focused, a world is loaded and the pause screen is closed.
 */
package dev.bribeza.bankmod;

import com.google.gson.JsonObject;

import dev.bribeza.bankmod.core.ActivePlaytime;
import dev.bribeza.bankmod.core.BankSession;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

/**
 * Reports active play time on the current server to the bank in periodic reports.
 * A report that gets no answer is sent again unchanged, with the same sequence number.
 */
public final class MintActivity {

    private final BankSession bank;
    private final ActivePlaytime clock = new ActivePlaytime();
    private String sessionId;
    /**
     * Kept across failed start attempts and replaced only after a 4xx answer, so a retried start
     * carries the same key.
     */
    private String startKey;
    private String server = "";
    private long reportAt;
    private long nextStart;
    private long retryAt;
    private int seq;
    private boolean busy;
    private JsonObject pending;

    public MintActivity(BankSession bank) {
        this.bank = bank;
    }

    /**
     * Derived from System.nanoTime, so these times are monotonic and are never compared with
     * wall-clock time.
     */
    private static long millis() {
        return System.nanoTime() / 1_000_000;
    }

    public void input() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isWindowActive() && mc.level != null && !(mc.gui.screen() instanceof PauseScreen)) {
            clock.input(millis());
        }
    }

    private void reset() {
        sessionId = null;
        startKey = null;
        pending = null;
        seq = 0;
        clock.reset();
    }

    public void tick(Minecraft mc) {
        long now = millis();
        String current = mc.getCurrentServer() == null ? "" : mc.getCurrentServer().ip;
        boolean playing = mc.level != null && !current.isBlank() && bank.phase() == BankSession.Phase.READY;
        // The clock is sampled on every tick, even while a request is in flight, so no active time
        // is lost.
        clock.sample(now, playing && mc.isWindowActive() && !(mc.gui.screen() instanceof PauseScreen));
        if (busy) return;
        // The end request's answer is ignored. On the first tick on a server, server is still "",
        // so this branch only records the address, and a start can follow on a later tick.
        if (!playing || !current.equals(server)) {
            if (sessionId != null) {
                JsonObject end = new JsonObject();
                end.addProperty("action", "end");
                end.addProperty("session_id", sessionId);
                bank.post("/v1/mod/activity", end);
            }
            reset();
            server = current;
            return;
        }
        if (sessionId == null) {
            if (now < nextStart) return;
            if (startKey == null) startKey = UUID.randomUUID().toString();
            JsonObject body = new JsonObject();
            body.addProperty("action", "start");
            body.addProperty("start_key", startKey);
            body.addProperty("server", server);
            busy = true;
            bank.post("/v1/mod/activity", body).whenComplete((answer, error) -> mc.execute(() -> {
                busy = false;
                // Set after every answer, so a refused or failed start waits 300 seconds before
                // the next try. Only a 4xx answer drops the start key; other failures reuse it.
                nextStart = millis() + 300_000;
                if (answer != null && answer.ok() && answer.body().has("eligible") && answer.body().get("eligible").getAsBoolean()) {
                    sessionId = answer.text("session_id");
                    reportAt = millis();
                    seq = 0;
                    // Resetting the clock means the first report counts only time after the
                    // session started.
                    clock.reset();
                } else if (answer != null && answer.status() >= 400 && answer.status() < 500) {
                    startKey = null;
                }
            }));
            return;
        }
        // A new report is built only 60 seconds after the last one; a pending report is resent
        // once retryAt has passed.
        if (now < retryAt || pending == null && now - reportAt < 60_000) return;
        if (pending == null) {
            ActivePlaytime.Interval interval = clock.take(now);
            JsonObject report = new JsonObject();
            report.addProperty("session_id", sessionId);
            report.addProperty("seq", ++seq);
            // Both durations are capped at 90 seconds. For example, a 150,000 ms gap is reported
            // as 90,000.
            report.addProperty("duration_ms", Math.min(90_000, now - reportAt));
            report.addProperty("active_ms", Math.min(90_000, interval.activeMillis()));
            report.addProperty("input_events", interval.inputEvents());
            report.addProperty("last_input_age_ms", interval.inputAgeMillis());
            report.addProperty("server", server);
            pending = new JsonObject();
            pending.addProperty("action", "report");
            pending.add("report", report);
            // Set when the report is built, not when it is answered, so a retried report keeps its
            // original duration.
            reportAt = now;
        }
        busy = true;
        bank.post("/v1/mod/activity", pending).whenComplete((answer, error) -> mc.execute(() -> {
            busy = false;
            if (answer != null && answer.ok()) {
                pending = null;
                if (answer.body().has("complete") && answer.body().get("complete").getAsBoolean()) {
                    reset();
                    nextStart = millis() + 300_000;
                }
            } else if (answer != null && answer.status() >= 400 && answer.status() < 500) {
                reset();
                nextStart = millis() + 150_000;
            } else {
                retryAt = millis() + 15_000;
            }
        }));
    }
}
