/*
 * Turns bank operations into signed calls through BankSession and wraps each reply as a Result.
 * Every mutating call goes through post(), which on success starts an accounts refresh in
 * BankState and, when the call names a source account, a ledger refresh for it. Payment-request
 * calls also wait for a payment-request refresh before handing back the original Result. Deposits
 * run as startDeposit, then deposit() to read the reply, then sendDeposit, depositStatus or
 * cancelDeposit by the deposit id.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class BankActions {
    /** Outcome of one bank call. */
    public record Result(boolean ok, String reason, String message, JsonObject body) {
        public String text(String key) {
            JsonElement value = body == null ? null : body.get(key);
            // Missing keys, JSON null, objects, arrays and a null body all read as null;
            // primitives are read as strings and passed through Clean.text.
            return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : Clean.text(value.getAsString());
        }

        /** Bot and offline failures may be retried. */
        public boolean mayRetry() {
            // "offline" is the reason BankApi reports when a request could not complete; any other
            // reason, including the "unknown" fallback, is not retryable.
            return "bot".equals(reason) || "offline".equals(reason);
        }
    }

    /** A prepared deposit. The command is returned as data, not executed. */
    public record Deposit(String id, String command, long amountCents, String amountDisplay, boolean commandSent) {}

    private final BankSession session;
    private final BankState state;

    public BankActions(BankSession session, BankState state) {
        this.session = session;
        this.state = state;
    }

    /** A fresh request id. */
    public static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Pay a debt, in full or in part, from one account. */
    public CompletableFuture<Result> payDebt(String debtUuid, String fromAccount, long amountCents, String requestUuid) {
        var body = new JsonObject();
        body.addProperty("from_account", fromAccount);
        body.addProperty("amount_cents", amountCents);
        body.addProperty("entry_uuid", requestUuid);
        // The debt id goes into the path, and BankApi refuses with reason "request" any path
        // holding characters outside its allowed set.
        return post("/v1/mod/debts/" + debtUuid + "/pay", body, fromAccount);
    }

    /** Withdraw from an account. */
    public CompletableFuture<Result> withdraw(String fromAccount, long amountCents, String requestUuid) {
        var body = new JsonObject();
        body.addProperty("from_account", fromAccount);
        body.addProperty("amount_cents", amountCents);
        body.addProperty("request_uuid", requestUuid);
        return post("/v1/mod/withdrawals", body, fromAccount);
    }

    /**
     * Prepare a deposit. The command is returned, not executed. Withdrawal receipts are
     * claimed too.
     */
    public CompletableFuture<Result> startDeposit(String toAccount, long amountCents) {
        var body = new JsonObject();
        body.addProperty("claim_receipts", true);
        body.addProperty("to_account", toAccount);
        // A new id is made on each call, so each call prepares a separate deposit; the null
        // movedAccount means only accounts are refreshed.
        body.addProperty("request_uuid", newId());
        body.addProperty("amount_cents", amountCents);
        return post("/v1/mod/deposits", body, null);
    }

    public static Deposit deposit(Result result) {
        // The amount falls back to 0 when the body or its amount_cents key is absent.
        long cents = result.body() != null && result.body().has("amount_cents") ? result.body().get("amount_cents").getAsLong() : 0;
        return new Deposit(
                result.text("deposit_id"),
                result.text("command"),
                cents,
                result.text("amount_display"),
                "true".equals(result.text("command_sent"))
        );
    }

    /** Ask the bank to send a prepared deposit. */
    public CompletableFuture<Result> sendDeposit(String depositId) {
        return post("/v1/mod/deposits/" + depositId + "/send", new JsonObject(), null);
    }

    public CompletableFuture<Result> depositStatus(String depositId) {
        // A read, so it skips post() and triggers no refresh.
        return session.get("/v1/mod/deposits/" + depositId).thenApply(BankActions::result);
    }

    public CompletableFuture<Result> cancelDeposit(String depositId) {
        return post("/v1/mod/deposits/" + depositId + "/cancel", new JsonObject(), null);
    }

    /** File a payment request at another player, with an optional note. */
    public CompletableFuture<Result> askFor(String toAccount, String fromPlayer, long amountCents, String note, String requestUuid) {
        var body = new JsonObject();
        body.addProperty("request_uuid", requestUuid);
        body.addProperty("to_account", toAccount);
        body.addProperty("from", fromPlayer);
        body.addProperty("amount_cents", amountCents);
        // Null or blank notes are left out; others are sent trimmed.
        if (note != null && !note.isBlank()) body.addProperty("note", note.trim());
        return post("/v1/mod/payment-requests", body, null).thenCompose(this::withFreshRequests);
    }

    public CompletableFuture<Result> payRequest(String requestUuid, String fromAccount) {
        var body = new JsonObject();
        body.addProperty("from_account", fromAccount);
        return post("/v1/mod/payment-requests/" + requestUuid + "/pay", body, fromAccount).thenCompose(this::withFreshRequests);
    }

    public CompletableFuture<Result> declineRequest(String requestUuid) {
        return settle(requestUuid, "decline");
    }

    public CompletableFuture<Result> cancelRequest(String requestUuid) {
        return settle(requestUuid, "cancel");
    }

    private CompletableFuture<Result> settle(String requestUuid, String action) {
        return post("/v1/mod/payment-requests/" + requestUuid + "/" + action, new JsonObject(), null).thenCompose(this::withFreshRequests);
    }

    private CompletableFuture<Result> withFreshRequests(Result result) {
        // handle() completes after the refresh whether it succeeded or failed, and always yields
        // the bank's Result, failed ones included.
        return state.refreshPaymentRequests(true).handle((ignored, error) -> result);
    }

    /** On success, the accounts and the moved account's ledger are refreshed. */
    private CompletableFuture<Result> post(String path, JsonObject body, String movedAccount) {
        return session.post(path, body).thenApply(response -> {
            var result = result(response);
            if (result.ok()) {
                // The refreshes are started, not awaited; the Result is returned while they run.
                state.refreshAccounts(true);
                if (movedAccount != null) state.refreshLedger(movedAccount, true);
            }
            return result;
        });
    }

    private static Result result(BankApi.Response response) {
        if (response.ok()) return new Result(true, null, null, response.body());
        // A null reason becomes "unknown", so a failed Result always carries a reason.
        String reason = response.reason() == null ? "unknown" : response.reason();
        return new Result(false, reason, response.error(), response.body());
    }
}
