/*
 * Keeps the latest answer to each bank read and hands screens immutable snapshots of it. Every
 * read goes through a Slot. A Slot joins a call already in flight or serves a fresh value, and
 * otherwise asks the session for its path and parses the body. It then publishes the result under
 * its own lock, unless a clear or a newer answer came first. The accounts and payment-request
 * slots have hooks that turn a publish into arrival or new-request notices, and those notices run
 * once the lock is released. clear() bumps the shared epoch, which every read compares against
 * before it publishes.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The cache of bank reads. Each read is published as an immutable snapshot: a new instance when
 * something changed, the same one otherwise, so screens can compare by identity. A failed read
 * keeps the last value and sets the problem; a refresh never completes exceptionally.
 */
public final class BankState {
    /**
     * The list is never null, because view() puts an empty list in its place; loaded stays false
     * until the first successful read, and bankMessage carries the bank's error text from a
     * refused answer.
     */
    public record Accounts(List<Models.Account> list, boolean loaded, String problem, String bankMessage) {}

    /**
     * After a failed read, value and loaded are copied from the previous snapshot, so a screen
     * keeps showing the old data next to the problem.
     */
    public record Loaded<T>(T value, boolean loaded, String problem, String bankMessage) {}

    public record Ledger(String accountUuid, List<Models.Entry> entries) {}

    /**
     * cents is the amount by which the balance rose, not the new balance.
     */
    public record Arrival(String accountUuid, String accountName, long cents) {}

    /** A value younger than this is served without asking the bank, unless forced. */
    private static final long FRESH_MILLIS = 15_000;
    /**
     * Shared by the initial state and by clear(), so an untouched or cleared cache always yields
     * this same instance.
     */
    private static final Accounts NO_ACCOUNTS = new Accounts(List.of(), false, null, null);

    private final BankSession session;
    /**
     * Raised by clear(); each Slot records it when a read starts and publishes the answer only if
     * it is unchanged when the answer arrives.
     */
    private volatile long epoch;
    private volatile Accounts accounts = NO_ACCOUNTS;
    private final Slot<List<Models.Account>> accountSlot;
    private final Slot<Models.PaymentRequests> requestSlot;
    private final Slot<List<Models.CoinRequest>> coinSlot;
    private final Slot<List<Models.Debt>> debtSlot;
    /**
     * One slot per account id, created on the first refresh of that id; clear() drops them all.
     */
    private final Map<String, Slot<Ledger>> ledgers = new ConcurrentHashMap<>();
    private final Map<String, Slot<Models.Bonds>> bonds = new ConcurrentHashMap<>();
    /**
     * Ids of pending incoming requests already reported, so each request is reported at most once
     * until clear().
     */
    private final Set<String> seenRequests = ConcurrentHashMap.newKeySet();
    /**
     * False until the first successful request read, which only records what is already pending
     * and notifies nobody.
     */
    private volatile boolean requestsBaseline;
    private volatile Consumer<List<Arrival>> onArrivals;
    private volatile Consumer<List<Models.PaymentRequest>> onRequests;

    public BankState(BankSession session) {
        this.session = session;
        // The parsed account list is wrapped unmodifiable, so the snapshot shared with screens
        // cannot be changed through it.
        accountSlot = new Slot<>("/v1/mod/accounts", body -> Collections.unmodifiableList(Models.accounts(body)), this::accountsLoaded);
        requestSlot = new Slot<>("/v1/mod/payment-requests", Models::paymentRequests, this::requestsLoaded);
        // Coin requests and debts have no publish hook, so their reads only replace the snapshot.
        coinSlot = new Slot<>("/v1/mod/coin-requests", Models::coinRequests, null);
        debtSlot = new Slot<>("/v1/mod/debts", Models::debts, null);
    }

    public Accounts accounts() { return accounts; }

    /**
     * Null when the account was never refreshed or has not loaded yet.
     */
    public Ledger ledger(String accountUuid) { return ledgerStatus(accountUuid).value(); }

    /**
     * Only reads the cache and never starts a read; an id with no slot gets a fresh empty
     * snapshot.
     */
    public Loaded<Ledger> ledgerStatus(String accountUuid) { return current(ledgers, accountUuid); }

    public Loaded<Models.Bonds> bonds(String accountUuid) { return current(bonds, accountUuid); }

    public Loaded<List<Models.Debt>> debts() { return debtSlot.current; }

    public Loaded<Models.PaymentRequests> paymentRequests() { return requestSlot.current; }

    public Loaded<List<Models.CoinRequest>> coinRequests() { return coinSlot.current; }

    public void onArrivals(Consumer<List<Arrival>> listener) { onArrivals = listener; }

    public void onRequests(Consumer<List<Models.PaymentRequest>> listener) { onRequests = listener; }

    /**
     * Answers that were published or served from cache equal the slot's current snapshot, so they
     * map to the accounts field, the very instance screens compare against.
     */
    public CompletableFuture<Accounts> refreshAccounts(boolean force) {
        // An answer that was not published, such as a 401 "device" that came after a clear, still
        // reports its problem to the caller.
        return accountSlot.refresh(force).thenApply(loaded -> loaded == accountSlot.current ? accounts : view(loaded));
    }

    public CompletableFuture<Loaded<Ledger>> refreshLedger(String accountUuid, boolean force) {
        // A null id returns an empty snapshot without creating a slot or calling the bank.
        if (accountUuid == null) return CompletableFuture.completedFuture(empty());
        // The account id goes in the path, since BankApi's path check allows no "-" in a query.
        return ledgers.computeIfAbsent(accountUuid, uuid -> new Slot<>("/v1/mod/accounts/" + uuid + "/ledger",
                body -> new Ledger(uuid, Models.entries(body)), null)).refresh(force);
    }

    public CompletableFuture<Loaded<Models.Bonds>> refreshBonds(String accountUuid, boolean force) {
        if (accountUuid == null) return CompletableFuture.completedFuture(empty());
        return bonds.computeIfAbsent(accountUuid, uuid -> new Slot<>("/v1/mod/accounts/" + uuid + "/bonds",
                Models::bonds, null)).refresh(force);
    }

    public CompletableFuture<Loaded<List<Models.Debt>>> refreshDebts(boolean force) { return debtSlot.refresh(force); }

    public CompletableFuture<Loaded<Models.PaymentRequests>> refreshPaymentRequests(boolean force) { return requestSlot.refresh(force); }

    public CompletableFuture<Loaded<List<Models.CoinRequest>>> refreshCoinRequests(boolean force) { return coinSlot.refresh(force); }

    /** Forgets everything read so far; answers to reads started before this are not published. */
    public void clear() {
        // The epoch is raised before anything is reset, so a read finishing during the clear
        // already sees the new value and is not published.
        epoch++;
        accountSlot.reset();
        requestSlot.reset();
        coinSlot.reset();
        debtSlot.reset();
        // Reads still running for dropped ledger and bond slots complete into those orphaned
        // slots, and nothing reads those slots again.
        ledgers.clear();
        bonds.clear();
        seenRequests.clear();
        // The first request read after a clear is again a silent baseline, so requests pending
        // before sign-in are not announced.
        requestsBaseline = false;
        accounts = NO_ACCOUNTS;
    }

    private static <T> Loaded<T> empty() {
        return new Loaded<>(null, false, null, null);
    }

    /**
     * A null key or an unknown key both give a new empty snapshot.
     */
    private static <T> Loaded<T> current(Map<String, Slot<T>> slots, String key) {
        Slot<T> slot = key == null ? null : slots.get(key);
        return slot == null ? empty() : slot.current;
    }

    private static Accounts view(Loaded<List<Models.Account>> loaded) {
        return new Accounts(loaded.value() == null ? List.of() : loaded.value(), loaded.loaded(), loaded.problem(), loaded.bankMessage());
    }

    /** Publishes the accounts view, and reports balances that rose since the last successful read. */
    private Runnable accountsLoaded(Loaded<List<Models.Account>> before, Loaded<List<Models.Account>> after) {
        // The view is published on failures too, so the problem reaches the screen with the old
        // list.
        accounts = view(after);
        // Nothing is reported after a failure, on the first load (no earlier list) or when the
        // list object is unchanged. For example, a rise from 1000 to 5200 cents on the same
        // account yields one Arrival of 4200.
        if (after.problem() != null || before.value() == null || before.value() == after.value()) return null;
        Map<String, Long> old = new HashMap<>();
        // Accounts missing from the earlier list have no old balance and are never reported;
        // falling balances are skipped by the comparison below.
        before.value().forEach(account -> old.put(account.uuid(), account.balanceCents()));
        List<Arrival> arrivals = new ArrayList<>();
        for (Models.Account account : after.value()) {
            Long was = old.get(account.uuid());
            if (was != null && account.balanceCents() > was) {
                arrivals.add(new Arrival(account.uuid(), account.name(), account.balanceCents() - was));
            }
        }
        // The listener is read once into a local, so a listener swapped during the publish does
        // not split one batch.
        Consumer<List<Arrival>> listener = onArrivals;
        return arrivals.isEmpty() || listener == null ? null : () -> listener.accept(arrivals);
    }

    /** Reports pending incoming requests not seen before; the first successful read is the baseline. */
    private Runnable requestsLoaded(Loaded<Models.PaymentRequests> before, Loaded<Models.PaymentRequests> after) {
        if (after.problem() != null) return null;
        List<Models.PaymentRequest> fresh = new ArrayList<>();
        // A null problem means the parse succeeded, so value() is set here.
        for (Models.PaymentRequest request : after.value().incoming()) {
            // The incoming and pending checks run first, so only pending incoming requests are
            // recorded; add() returns false for an id seen before.
            if (request.incoming() && request.pending() && seenRequests.add(request.uuid())) fresh.add(request);
        }
        // The baseline read still records every pending id above, so those ids count as seen
        // later.
        boolean baseline = !requestsBaseline;
        requestsBaseline = true;
        Consumer<List<Models.PaymentRequest>> listener = onRequests;
        return baseline || fresh.isEmpty() || listener == null ? null : () -> listener.accept(fresh);
    }

    /** Called with the snapshot before and after a publish; returns the work to run outside the lock, or null. */
    private interface Published<T> {
        Runnable after(Loaded<T> before, Loaded<T> after);
    }

    /** One cached read: its snapshot, the read in flight and the order of answers. */
    private final class Slot<T> {
        private final String path;
        private final Function<JsonObject, T> parser;
        private final Published<T> published;
        private volatile Loaded<T> current = empty();
        /**
         * Guarded by the slot's monitor; it holds the most recently started read.
         */
        private CompletableFuture<Loaded<T>> running;
        /**
         * Time of the last successful publish; it drives the freshness check in refresh.
         */
        private long loadedAt;
        /**
         * Ticket counter; each read started takes the next number.
         */
        private long started;
        /**
         * Highest ticket published so far; an answer with a lower ticket arrived late and is
         * dropped.
         */
        private long applied;

        Slot(String path, Function<JsonObject, T> parser, Published<T> published) {
            this.path = path;
            this.parser = parser;
            this.published = published;
        }

        synchronized CompletableFuture<Loaded<T>> refresh(boolean force) {
            // A non-forced refresh joins the read in flight instead of starting a second one.
            if (!force && running != null && !running.isDone()) return running;
            // Served from cache only after a successful load: with a 15 s window, a refresh 10 s
            // after a load returns current, while one 16 s after calls the bank.
            if (!force && current.loaded() && current.problem() == null && System.currentTimeMillis() - loadedAt < FRESH_MILLIS) {
                return CompletableFuture.completedFuture(current);
            }
            // A forced refresh always starts a new read, even while one is running; the ticket
            // lets the older answer lose if it arrives last.
            long ticket = ++started;
            long startEpoch = epoch;
            CompletableFuture<BankApi.Response> call;
            try {
                // A synchronous throw from the session becomes a failed future, so it is reported
                // as "offline" like any other call failure.
                call = session.get(path);
            } catch (RuntimeException error) {
                call = CompletableFuture.failedFuture(error);
            }
            // handle receives both outcomes and turns each into a Loaded, so callers get a
            // snapshot instead of an exception.
            CompletableFuture<Loaded<T>> next = call.handle((response, error) -> apply(ticket, startEpoch, response, error));
            running = next;
            return next;
        }

        private Loaded<T> apply(long ticket, long startEpoch, BankApi.Response response, Throwable error) {
            Loaded<T> next;
            Runnable notice = null;
            synchronized (this) {
                Loaded<T> before = current;
                // Call failures and missing responses keep the previous value and loaded flag,
                // adding only the problem "offline".
                if (error != null || response == null) {
                    next = new Loaded<>(before.value(), before.loaded(), "offline", null);
                } else if (!response.ok()) {
                    // A refused answer takes its problem from the response's reason, or "unknown"
                    // when there is none, and its message from the response's error.
                    next = new Loaded<>(before.value(), before.loaded(), response.reason() == null ? "unknown" : response.reason(), response.error());
                } else {
                    try {
                        // Only a parsed body replaces the value and sets loaded.
                        next = new Loaded<>(parser.apply(response.body()), true, null, null);
                    } catch (RuntimeException malformed) {
                        next = new Loaded<>(before.value(), before.loaded(), "unknown", null);
                    }
                }
                // An answer from before a clear, or older than one already applied, is not published.
                if (startEpoch != epoch || ticket < applied) return next;
                applied = ticket;
                // Only successes restart the freshness window; failures are also excluded by the
                // problem check in refresh.
                if (next.problem() == null) loadedAt = System.currentTimeMillis();
                current = next;
                // The hook sees the exact before/after pair under the lock, but its Runnable runs
                // after the lock is released.
                if (published != null) notice = published.after(before, next);
            }
            if (notice != null) {
                try {
                    notice.run();
                } catch (RuntimeException ignored) {
                    // A listener's failure never reaches the read.
                }
            }
            return next;
        }

        /**
         * Runs from clear(), which has already raised the epoch.
         */
        synchronized void reset() {
            current = empty();
            running = null;
            loadedAt = 0;
            // Raising applied to started puts every ticket handed out before the reset, except the
            // last, below it; reads started before a clear are also rejected by the epoch check.
            applied = started;
        }
    }
}
