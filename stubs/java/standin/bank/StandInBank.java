package standin.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * STAND-IN for the bank server the mod talks to, which can't be had here. It is not part of the
 * mod. It listens on 127.0.0.1, keeps its state in memory, seeded from stubs/bank-seed.json, and
 * answers the /v1/mod routes the mod calls, checking every signed request. Mojang's session check
 * is a sign-in service and is not rebuilt: the prove step trusts the username. The link code that
 * the real bank sends to the member is printed on this console instead.
 *
 * <p>Start: {@code java standin.bank.StandInBank <port> [seed.json] [clock skew seconds]}; port 0
 * takes any free port, which is printed.
 */
public final class StandInBank {
    private static final long WINDOW_SECONDS = 120;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final long skewSeconds;
    private final Consumer<String> console;
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> invitable = new HashMap<>();
    private final Map<String, String> invitableNames = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final List<JsonObject> paymentRequests = new ArrayList<>();
    private final List<JsonObject> invitations = new ArrayList<>();
    private final Map<String, Deposit> deposits = new HashMap<>();
    private final Map<String, Reply> done = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private int nextInvitation = 1;

    private record Reply(int status, JsonObject body) {
        Reply withStatus(int other) {
            return new Reply(other, body);
        }
    }

    private static final class Member {
        String name;
        String discordId;
        final List<Account> accounts = new ArrayList<>();
        final List<JsonObject> debts = new ArrayList<>();
        final List<JsonObject> coinRequests = new ArrayList<>();
    }

    private static final class Account {
        Member owner;
        String uuid;
        long number;
        String name;
        long balance;
        String role;
        boolean primary;
        String status;
        JsonArray bonds = new JsonArray();
        final List<JsonObject> ledger = new ArrayList<>();
    }

    private static final class Device {
        String id;
        PublicKey key;
        String label;
        String serverId;
        Member member;
        String code;
        int attempts;
        boolean linked;
        String activatedAt;
        String lastSeenAt;
    }

    private static final class Deposit {
        String id;
        Member member;
        Account account;
        long amount;
        String command;
        boolean sent;
        String state = "watching";
    }

    /** A failed call: its reason for the mod and its text for the player. */
    private static final class Refusal extends RuntimeException {
        final Reply reply;

        Refusal(int status, String reason, String error) {
            super(reason, null, false, false);
            JsonObject body = new JsonObject();
            body.addProperty("reason", reason);
            if (error != null) body.addProperty("error", error);
            reply = new Reply(status, body);
        }
    }

    public StandInBank(int port, Path seed, long skewSeconds, Consumer<String> console) throws IOException {
        this.skewSeconds = skewSeconds;
        this.console = console;
        load(JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/mod/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/bank-seed.json");
        long skew = args.length > 2 ? Long.parseLong(args[2]) : 0;
        StandInBank bank = new StandInBank(port, seed, skew, line -> System.out.println("[bank] " + line));
        System.out.println("[bank] Stand-in bank listening on http://127.0.0.1:" + bank.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void load(JsonObject seed) {
        for (JsonElement m : seed.getAsJsonArray("members")) {
            JsonObject json = m.getAsJsonObject();
            Member member = new Member();
            member.name = json.get("name").getAsString();
            member.discordId = json.get("discord_id").getAsString();
            for (JsonElement a : json.getAsJsonArray("accounts")) {
                JsonObject aj = a.getAsJsonObject();
                Account account = new Account();
                account.owner = member;
                account.uuid = aj.get("uuid").getAsString();
                account.number = aj.get("number").getAsLong();
                account.name = aj.get("name").getAsString();
                account.balance = aj.get("balance_cents").getAsLong();
                account.role = aj.get("role").getAsString();
                account.primary = aj.get("primary").getAsBoolean();
                account.status = aj.get("status").getAsString();
                if (aj.has("bonds")) account.bonds = aj.getAsJsonArray("bonds");
                member.accounts.add(account);
            }
            if (json.has("debts")) json.getAsJsonArray("debts").forEach(d -> member.debts.add(d.getAsJsonObject()));
            members.put(member.name.toLowerCase(Locale.ROOT), member);
        }
        if (seed.has("invitable")) {
            for (JsonElement i : seed.getAsJsonArray("invitable")) {
                String name = i.getAsJsonObject().get("name").getAsString();
                String discord = i.getAsJsonObject().get("discord_id").getAsString();
                invitable.put(name.toLowerCase(Locale.ROOT), discord);
                invitableNames.put(discord, name);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (exchange) {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            String pathAndQuery = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
            synchronized (this) {
                try {
                    reply = route(exchange, exchange.getRequestMethod(), pathAndQuery, raw);
                } catch (Refusal refusal) {
                    reply = refusal.reply;
                } catch (RuntimeException malformed) {
                    reply = new Refusal(400, "malformed", "The bank could not read that request").reply;
                }
            }
            byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, out.length);
            exchange.getResponseBody().write(out);
        }
    }

    private Reply route(HttpExchange exchange, String method, String pathAndQuery, byte[] raw) {
        String path = pathAndQuery.contains("?") ? pathAndQuery.substring(0, pathAndQuery.indexOf('?')) : pathAndQuery;
        String[] p = path.substring("/v1/mod/".length()).split("/");
        JsonObject body = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        String route = method + " " + p[0];
        if (route.equals("POST hello")) return hello(body);
        Device device = verify(exchange, method, pathAndQuery, raw);
        device.lastSeenAt = now();
        switch (route) {
            case "POST challenge": return challenge(device);
            case "POST prove": return prove(device, body);
            case "GET me": return device.linked ? named(device) : (device.member == null ? refuse(401, "prove", "Prove your Minecraft account") : refuse(401, "link", "Enter the link code"));
            case "GET link": return link(device);
            case "POST link": return submitCode(device, body);
            default:
        }
        if (!device.linked) return refuse(403, "link", "This game is not linked yet");
        Member me = device.member;
        String id = p.length > 1 ? p[1] : null;
        String action = p.length > 2 ? p[2] : null;
        switch (route) {
            case "POST client": device.label = body.get("label").getAsString(); return ok(new JsonObject());
            case "POST signout": devices.remove(device.id); return ok(new JsonObject());
            case "GET devices": return listDevices(device);
            case "POST devices": return revoke(me, id);
            case "GET accounts": return id == null ? listAccounts(me) : "bonds".equals(action) ? bonds(own(me, id))
                    : "ledger".equals(action) ? ledger(own(me, id)) : refuse(404, "missing", "No such route");
            case "POST transfers": return "review".equals(id) ? review(me, body) : transfer(me, body);
            case "POST invitations": return invitation(me, body);
            case "GET payment-requests": return listRequests(me);
            case "POST payment-requests": return id == null ? ask(me, body) : settleRequest(me, id, action, body);
            case "GET coin-requests": return list("requests", me.coinRequests);
            case "POST withdrawals": return withdraw(me, body);
            case "POST deposits": return id == null ? startDeposit(me, body) : depositAction(me, id, action, body);
            case "GET deposits": return depositState(deposit(me, id));
            case "GET debts": return listDebts(me);
            case "POST debts": return payDebt(me, id, body);
            case "POST activity": return activity(body);
            default: return refuse(404, "missing", "No such route");
        }
    }

    // ---- signing and the device flow

    private Reply hello(JsonObject body) {
        Device device = new Device();
        try {
            device.key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(body.get("public_key").getAsString())));
        } catch (Exception error) {
            return refuse(400, "key", "The public key could not be read");
        }
        device.id = UUID.randomUUID().toString();
        device.label = body.has("label") ? body.get("label").getAsString() : null;
        device.serverId = serverId();
        devices.put(device.id, device);
        JsonObject out = new JsonObject();
        out.addProperty("device_id", device.id);
        out.addProperty("server_id", device.serverId);
        return new Reply(201, out);
    }

    private Device verify(HttpExchange exchange, String method, String pathAndQuery, byte[] raw) {
        var headers = exchange.getRequestHeaders();
        String id = headers.getFirst("X-BankMod-Device");
        String time = headers.getFirst("X-BankMod-Time");
        String nonce = headers.getFirst("X-BankMod-Nonce");
        String signature = headers.getFirst("X-BankMod-Signature");
        if (id == null || time == null || nonce == null || signature == null) throw new Refusal(401, "unsigned", "This request is not signed");
        Device device = devices.get(id);
        if (device == null) throw new Refusal(401, "device", "The bank does not know this game");
        try {
            String canonical = String.join("\n", "bankmod-v1", method.toUpperCase(Locale.ROOT), pathAndQuery, time, nonce,
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(device.key);
            verifier.update(canonical.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getUrlDecoder().decode(signature))) throw new IllegalArgumentException();
        } catch (Exception bad) {
            throw new Refusal(401, "signature", "The request signature is wrong");
        }
        long serverTime = System.currentTimeMillis() / 1000 + skewSeconds;
        if (Math.abs(Long.parseLong(time) - serverTime) > WINDOW_SECONDS) {
            Refusal refusal = new Refusal(401, "clock", "Your clock is off");
            refusal.reply.body.addProperty("server_time", serverTime);
            throw refusal;
        }
        return device;
    }

    private Reply challenge(Device device) {
        device.serverId = serverId();
        JsonObject out = new JsonObject();
        out.addProperty("server_id", device.serverId);
        return ok(out);
    }

    private Reply prove(Device device, JsonObject body) {
        if (device.serverId == null || !device.serverId.equals(body.get("server_id").getAsString())) {
            return refuse(401, "challenge", "Ask for a new challenge");
        }
        device.serverId = null;
        // The member is found by the given name alone, and no session lookup happens at this
        // point.
        Member member = members.get(body.get("username").getAsString().toLowerCase(Locale.ROOT));
        if (member == null) return refuse(403, "member", "No bank member plays as " + body.get("username").getAsString());
        device.member = member;
        if (device.linked) return named(device);
        device.code = code();
        device.attempts = 5;
        console.accept("Link code for " + member.name + ": " + device.code);
        JsonObject out = new JsonObject();
        out.addProperty("attempts", device.attempts);
        return new Reply(202, out);
    }

    private Reply link(Device device) {
        if (device.linked) return named(device);
        if (device.code == null) return refuse(409, "prove", "Prove your Minecraft account again");
        JsonObject out = new JsonObject();
        out.addProperty("attempts", device.attempts);
        return new Reply(202, out);
    }

    private Reply submitCode(Device device, JsonObject body) {
        String code = body.get("code").getAsString().trim().toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z]{3}-[0-9]{3}")) return refuse(400, "code_shape", "A link code looks like ABC-123");
        if (device.code == null) return refuse(409, "prove", "Ask for a new link code");
        if (!device.code.equals(code)) {
            device.attempts--;
            if (device.attempts <= 0) device.code = null;
            Reply reply = refuse(401, "code", "That code is not right");
            reply.body.addProperty("attempts", Math.max(0, device.attempts));
            return reply;
        }
        device.code = null;
        device.linked = true;
        device.activatedAt = now();
        return named(device);
    }

    private Reply named(Device device) {
        JsonObject out = new JsonObject();
        out.addProperty("minecraft_name", device.member.name);
        return ok(out);
    }

    private Reply listDevices(Device self) {
        JsonArray out = new JsonArray();
        for (Device device : devices.values()) {
            if (device.member != self.member || !device.linked) continue;
            JsonObject d = new JsonObject();
            d.addProperty("device_id", device.id);
            d.addProperty("label", device.label);
            d.addProperty("minecraft_name", device.member.name);
            d.addProperty("activated_at", device.activatedAt);
            d.addProperty("last_seen_at", device.lastSeenAt);
            d.addProperty("this_device", device == self);
            out.add(d);
        }
        JsonObject body = new JsonObject();
        body.add("devices", out);
        return ok(body);
    }

    private Reply revoke(Member me, String id) {
        Device device = devices.get(id);
        if (device == null || device.member != me) return refuse(404, "not_found", "No such device");
        devices.remove(id);
        return ok(new JsonObject());
    }

    // ---- accounts and money

    private Reply listAccounts(Member me) {
        JsonArray out = new JsonArray();
        for (Account account : me.accounts) {
            JsonObject a = new JsonObject();
            a.addProperty("account_uuid", account.uuid);
            a.addProperty("account_number", account.number);
            a.addProperty("display_name", account.name);
            a.addProperty("balance_cents", account.balance);
            a.addProperty("balance_display", money(account.balance));
            a.addProperty("status", account.status);
            a.addProperty("role", account.role);
            a.addProperty("is_primary_holder", account.primary);
            out.add(a);
        }
        JsonObject body = new JsonObject();
        body.add("accounts", out);
        return ok(body);
    }

    private Reply ledger(Account account) {
        return list("entries", account.ledger);
    }

    private Reply bonds(Account account) {
        long total = 0;
        for (JsonElement bond : account.bonds) {
            JsonObject b = bond.getAsJsonObject();
            total += b.get("quantity").getAsLong() * b.get("purchase_price_cents").getAsLong();
            b.addProperty("purchase_price_display", money(b.get("purchase_price_cents").getAsLong()));
        }
        JsonObject body = new JsonObject();
        body.addProperty("total_value_cents", total);
        body.addProperty("total_value_display", money(total));
        body.add("holdings", account.bonds);
        return ok(body);
    }

    private Reply review(Member me, JsonObject body) {
        Account from = usable(me, body.get("from_account").getAsString());
        long cents = amount(body);
        String to = body.get("to").getAsString().trim();
        JsonObject out = new JsonObject();
        out.addProperty("amount_display", money(cents));
        out.addProperty("enough", from.balance >= cents);
        Account target = recipient(to);
        if (target != null) {
            out.addProperty("to_account_number", target.number);
            out.addProperty("to_name", target.owner.name);
            return ok(out);
        }
        String discord = invitable.get(to.toLowerCase(Locale.ROOT));
        if (discord == null) return refuse(404, "recipient", "Nobody called " + to + " banks here");
        out.addProperty("invitation", true);
        out.addProperty("to_name", to);
        out.addProperty("discord_id", discord);
        return ok(out);
    }

    private Reply transfer(Member me, JsonObject body) {
        return once(body.get("entry_uuid").getAsString(), () -> {
            Account from = usable(me, body.get("from_account").getAsString());
            Account to = byNumber(body.get("to_account_number").getAsLong());
            if (to == null) return refuse(404, "recipient", "No account has that number");
            if (!"active".equals(to.status)) return refuse(403, "frozen", "The receiving account can't take money now");
            long cents = amount(body);
            move(from, to, cents, "Payment");
            return balance(from);
        });
    }

    private Reply invitation(Member me, JsonObject body) {
        String action = body.get("action").getAsString();
        switch (action) {
            case "create":
                return once(body.get("entry_uuid").getAsString(), () -> {
                    Account from = usable(me, body.get("from_account").getAsString());
                    long cents = amount(body);
                    String discord = body.get("discord_id").getAsString();
                    String name = invitableNames.get(discord);
                    if (name == null) return refuse(404, "recipient", "Nobody with that Discord id can be invited");
                    debit(from, cents, "transfer_out", "Reserved for " + name);
                    JsonObject row = new JsonObject();
                    row.addProperty("invitation_id", "inv-" + nextInvitation++);
                    row.addProperty("status", "pending");
                    row.addProperty("recipient_name", name);
                    row.addProperty("discord_id", discord);
                    row.addProperty("amount", cents);
                    row.addProperty("delivery", "sent");
                    row.addProperty("from_account", from.uuid);
                    row.addProperty("owner", me.name);
                    invitations.add(row);
                    return balance(from);
                });
            case "list": {
                JsonArray out = new JsonArray();
                invitations.stream().filter(row -> row.get("owner").getAsString().equals(me.name)).forEach(out::add);
                JsonObject reply = new JsonObject();
                reply.add("invitations", out);
                return ok(reply);
            }
            case "cancel":
            case "resend": {
                JsonObject row = invitations.stream().filter(r -> r.get("owner").getAsString().equals(me.name)
                        && r.get("invitation_id").getAsString().equals(body.get("invitation_id").getAsString())).findFirst().orElse(null);
                if (row == null || !"pending".equals(row.get("status").getAsString())) return refuse(409, "state", "That reserved payment is no longer pending");
                if (action.equals("resend")) {
                    row.addProperty("delivery", "resent");
                } else {
                    row.addProperty("status", "cancelled");
                    credit(own(me, row.get("from_account").getAsString()), row.get("amount").getAsLong(), "refund", "Reserved payment cancelled");
                }
                return ok(new JsonObject());
            }
            default:
                return refuse(400, "action", "Unknown invitation action");
        }
    }

    private Reply listRequests(Member me) {
        JsonArray incoming = new JsonArray();
        JsonArray outgoing = new JsonArray();
        for (JsonObject request : paymentRequests) {
            if (request.get("payer_name").getAsString().equals(me.name)) incoming.add(view(request, "incoming"));
            if (request.get("requester_name").getAsString().equals(me.name)) outgoing.add(view(request, "outgoing"));
        }
        JsonObject body = new JsonObject();
        body.add("incoming", incoming);
        body.add("outgoing", outgoing);
        return ok(body);
    }

    private Reply ask(Member me, JsonObject body) {
        return once(body.get("request_uuid").getAsString(), () -> {
            Account to = own(me, body.get("to_account").getAsString());
            Member payer = members.get(body.get("from").getAsString().trim().toLowerCase(Locale.ROOT));
            if (payer == null) return refuse(404, "recipient", "Nobody called " + body.get("from").getAsString() + " banks here");
            if (payer == me) return refuse(400, "recipient", "You can't ask yourself for money");
            long cents = amount(body);
            JsonObject request = new JsonObject();
            request.addProperty("request_uuid", UUID.randomUUID().toString());
            request.addProperty("status", "pending");
            request.addProperty("amount_cents", cents);
            request.addProperty("amount_display", money(cents));
            if (body.has("note")) request.addProperty("note", body.get("note").getAsString());
            request.addProperty("created_at", now());
            request.addProperty("expires_at", Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
            request.addProperty("requester_name", me.name);
            request.addProperty("payer_name", payer.name);
            request.addProperty("to_account_number", to.number);
            request.addProperty("to_account_name", to.name);
            paymentRequests.add(request);
            JsonObject out = new JsonObject();
            out.add("request", view(request, "outgoing"));
            return ok(out);
        });
    }

    private Reply settleRequest(Member me, String id, String action, JsonObject body) {
        JsonObject request = paymentRequests.stream().filter(r -> r.get("request_uuid").getAsString().equals(id)).findFirst().orElse(null);
        boolean incoming = request != null && request.get("payer_name").getAsString().equals(me.name);
        boolean outgoing = request != null && request.get("requester_name").getAsString().equals(me.name);
        if (!(incoming && ("pay".equals(action) || "decline".equals(action)) || outgoing && "cancel".equals(action))) {
            return refuse(404, "not_found", "No such payment request");
        }
        if (!"pending".equals(request.get("status").getAsString())) return refuse(409, "state", "That request is no longer pending");
        if ("pay".equals(action)) {
            Account from = usable(me, body.get("from_account").getAsString());
            move(from, byNumber(request.get("to_account_number").getAsLong()), request.get("amount_cents").getAsLong(), "Payment request");
            request.addProperty("status", "paid");
            return balance(from);
        }
        request.addProperty("status", "decline".equals(action) ? "declined" : "cancelled");
        return ok(new JsonObject());
    }

    private Reply withdraw(Member me, JsonObject body) {
        return once(body.get("request_uuid").getAsString(), () -> {
            Account from = usable(me, body.get("from_account").getAsString());
            long cents = amount(body);
            debit(from, cents, "withdrawal_filed", "Withdrawal to coins");
            JsonObject request = new JsonObject();
            request.addProperty("request_uuid", body.get("request_uuid").getAsString());
            request.addProperty("account_number", from.number);
            request.addProperty("request_type", "withdraw");
            request.addProperty("amount_cents", cents);
            request.addProperty("amount_display", money(cents));
            request.addProperty("status", "pending");
            request.addProperty("requested_at", now());
            me.coinRequests.addFirst(request);
            JsonObject out = new JsonObject();
            out.addProperty("amount_display", money(cents));
            out.addProperty("minecraft_name", me.name);
            out.addProperty("balance_display", money(from.balance));
            return ok(out);
        });
    }

    private Reply startDeposit(Member me, JsonObject body) {
        for (Deposit open : deposits.values()) {
            if (open.member == me && "watching".equals(open.state)) {
                Reply busy = refuse(409, "busy", "A deposit is already open");
                describe(open, busy.body);
                return busy;
            }
        }
        Deposit deposit = new Deposit();
        deposit.id = UUID.randomUUID().toString();
        deposit.member = me;
        deposit.account = usable(me, body.get("to_account").getAsString());
        deposit.amount = amount(body);
        deposit.command = "la bank deposit " + deposit.amount / 100 + (deposit.amount % 100 == 0 ? "" : String.format(Locale.ROOT, ".%02d", deposit.amount % 100));
        deposits.put(deposit.id, deposit);
        JsonObject out = new JsonObject();
        describe(deposit, out);
        return ok(out);
    }

    private Reply depositAction(Member me, String id, String action, JsonObject body) {
        Deposit deposit = deposit(me, id);
        switch (action == null ? "" : action) {
            case "send": {
                if (!"watching".equals(deposit.state) || deposit.sent) return refuse(409, "sent", "This deposit's command was already sent");
                deposit.sent = true;
                JsonObject out = new JsonObject();
                out.addProperty("send", "true");
                out.addProperty("command", deposit.command);
                return ok(out);
            }
            case "cancel": {
                if (!"watching".equals(deposit.state)) return depositState(deposit).withStatus(409);
                deposit.state = "cancelled";
                return depositState(deposit);
            }
            case "receipt":
                return once(body.get("evidence_id").getAsString(), () -> {
                    // The bank checks the receipt against the deposit it stands for.
                    if (!deposit.sent || !deposit.command.equals(body.get("command").getAsString())) {
                        return refuse(409, "receipt", "This receipt does not match a sent deposit");
                    }
                    if ("watching".equals(deposit.state)) {
                        deposit.state = "credited";
                        credit(deposit.account, deposit.amount, "deposit", "Treasury deposit");
                    }
                    return depositState(deposit);
                });
            default:
                return refuse(404, "missing", "No such route");
        }
    }

    private Deposit deposit(Member me, String id) {
        Deposit deposit = deposits.get(id);
        if (deposit == null || deposit.member != me) throw new Refusal(404, "deposit", "No such deposit");
        return deposit;
    }

    private Reply depositState(Deposit deposit) {
        JsonObject out = new JsonObject();
        out.addProperty("state", deposit.state);
        out.addProperty("balance_display", money(deposit.account.balance));
        return ok(out);
    }

    private void describe(Deposit deposit, JsonObject out) {
        out.addProperty("deposit_id", deposit.id);
        out.addProperty("command", deposit.command);
        out.addProperty("amount_cents", deposit.amount);
        out.addProperty("amount_display", money(deposit.amount));
        out.addProperty("command_sent", Boolean.toString(deposit.sent));
    }

    private Reply listDebts(Member me) {
        for (JsonObject debt : me.debts) {
            debt.addProperty("amount_display", money(debt.get("amount_cents").getAsLong()));
            debt.addProperty("minimum_payment_display", money(Math.min(debt.get("minimum_payment_cents").getAsLong(), debt.get("amount_cents").getAsLong())));
        }
        return list("debts", me.debts);
    }

    private Reply payDebt(Member me, String reference, JsonObject body) {
        return once(body.get("entry_uuid").getAsString(), () -> {
            JsonObject debt = me.debts.stream().filter(d -> d.get("reference_id").getAsString().equals(reference)).findFirst().orElse(null);
            if (debt == null) return refuse(404, "not_found", "No such debt");
            Account from = usable(me, body.get("from_account").getAsString());
            long cents = amount(body);
            long owed = debt.get("amount_cents").getAsLong();
            if (cents > owed) return refuse(400, "amount", "That is more than you owe");
            debit(from, cents, "debt_payment", "Repayment of " + reference);
            debt.addProperty("amount_cents", owed - cents);
            if (owed == cents) me.debts.remove(debt);
            JsonObject out = new JsonObject();
            out.addProperty("cleared", owed == cents);
            out.addProperty("amount_display", money(cents));
            out.addProperty("remaining_display", money(owed - cents));
            out.addProperty("balance_display", money(from.balance));
            return ok(out);
        });
    }

    private Reply activity(JsonObject body) {
        JsonObject out = new JsonObject();
        switch (body.get("action").getAsString()) {
            case "start": {
                String id = UUID.randomUUID().toString();
                JsonObject session = new JsonObject();
                session.addProperty("server", body.get("server").getAsString());
                session.addProperty("active_ms", 0L);
                sessions.put(id, session);
                console.accept("Activity session started on " + body.get("server").getAsString());
                out.addProperty("eligible", true);
                out.addProperty("session_id", id);
                return ok(out);
            }
            case "report": {
                JsonObject report = body.getAsJsonObject("report");
                JsonObject session = sessions.get(report.get("session_id").getAsString());
                if (session == null) return refuse(404, "session", "No such activity session");
                long active = session.get("active_ms").getAsLong() + report.get("active_ms").getAsLong();
                session.addProperty("active_ms", active);
                session.addProperty("seq", report.get("seq").getAsInt());
                console.accept("Activity report " + report.get("seq").getAsInt() + ": " + report.get("active_ms").getAsLong() + " ms active");
                out.addProperty("complete", false);
                return ok(out);
            }
            case "end":
                sessions.remove(body.get("session_id").getAsString());
                return ok(out);
            default:
                return refuse(400, "action", "Unknown activity action");
        }
    }

    // ---- helpers

    /** Answers a repeated idempotency key with the first answer. */
    private Reply once(String key, java.util.function.Supplier<Reply> work) {
        Reply earlier = done.get(key);
        if (earlier != null) return earlier;
        Reply reply;
        try {
            reply = work.get();
        } catch (Refusal refusal) {
            reply = refusal.reply;
        }
        if (reply.status == 200) done.put(key, reply);
        return reply;
    }

    private Account own(Member me, String uuid) {
        for (Account account : me.accounts) {
            if (account.uuid.equals(uuid)) return account;
        }
        throw new Refusal(404, "account", "That is not your account");
    }

    /** An own account that may move money. */
    private Account usable(Member me, String uuid) {
        Account account = own(me, uuid);
        if ("viewer".equals(account.role)) throw new Refusal(403, "account", "You can only view this account");
        if (!"active".equals(account.status)) throw new Refusal(403, "frozen", "This account is " + account.status + " and can't move money");
        return account;
    }

    private Account recipient(String to) {
        Member member = members.get(to.toLowerCase(Locale.ROOT));
        if (member == null) return null;
        return member.accounts.stream().filter(a -> a.primary).findFirst().orElse(member.accounts.getFirst());
    }

    private Account byNumber(long number) {
        for (Member member : members.values()) {
            for (Account account : member.accounts) {
                if (account.number == number) return account;
            }
        }
        return null;
    }

    private static long amount(JsonObject body) {
        long cents = body.get("amount_cents").getAsLong();
        if (cents <= 0) throw new Refusal(400, "amount", "The amount must be above zero");
        return cents;
    }

    private void move(Account from, Account to, long cents, String note) {
        debit(from, cents, "transfer_out", note + " to " + to.owner.name);
        credit(to, cents, "transfer_in", note + " from " + from.owner.name);
    }

    private void debit(Account account, long cents, String action, String note) {
        if (account.balance < cents) throw new Refusal(402, "funds", "Not enough money in " + account.name);
        account.balance -= cents;
        entry(account, action, cents, note);
    }

    private void credit(Account account, long cents, String action, String note) {
        account.balance += cents;
        entry(account, action, cents, note);
    }

    private static void entry(Account account, String action, long cents, String note) {
        JsonObject e = new JsonObject();
        e.addProperty("action", action);
        e.addProperty("amount_cents", cents);
        e.addProperty("amount_display", money(cents));
        e.addProperty("balance_after_cents", account.balance);
        e.addProperty("balance_after_display", money(account.balance));
        e.addProperty("note", note);
        e.addProperty("created_at", now());
        account.ledger.addFirst(e);
    }

    private Reply balance(Account account) {
        JsonObject out = new JsonObject();
        out.addProperty("balance_display", money(account.balance));
        return ok(out);
    }

    private static JsonObject view(JsonObject request, String direction) {
        JsonObject copy = request.deepCopy();
        copy.addProperty("direction", direction);
        return copy;
    }

    private static Reply list(String key, List<JsonObject> items) {
        JsonArray out = new JsonArray();
        items.forEach(out::add);
        JsonObject body = new JsonObject();
        body.add(key, out);
        return ok(body);
    }

    private static String money(long cents) {
        return String.format(Locale.ROOT, "%,d.%02d", cents / 100, cents % 100);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String serverId() {
        return Long.toHexString(RANDOM.nextLong());
    }

    private static String code() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 3; i++) code.append((char) ('A' + RANDOM.nextInt(26)));
        return code.append('-').append(100 + RANDOM.nextInt(900)).toString();
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private static Reply refuse(int status, String reason, String error) {
        return new Refusal(status, reason, error).reply;
    }
}
