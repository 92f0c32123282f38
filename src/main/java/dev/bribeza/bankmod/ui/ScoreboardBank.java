package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.BankModClient;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.BankState;
import dev.bribeza.bankmod.core.ClaimReceipt;
import dev.bribeza.bankmod.core.Preferences;
import dev.bribeza.bankmod.core.ScoreboardBalance;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.resources.Identifier;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Adds the bank balance as its own row inside the sidebar, directly above the server's
 * balance row.
 *
 * The bank row is a synthetic score entry built while the sidebar entries are listed; nothing
 * is written back to the scoreboard. The label is padded with glyphs from the mod's spacing
 * font so the amount lines up with the server's row, see alignedLabel().
 */
public final class ScoreboardBank {
    /** The bank row's synthetic owner; the leading NUL character keeps it apart from
     *  any real score holder's name. */
    public static final String ROW_OWNER = "\u0000mint_bank_balance";

    private static boolean expanded;
    private static long nextRefresh;
    private static BankSession.Phase lastPhase;

    private ScoreboardBank() {
    }

    private static boolean supportedWorld(Minecraft client) {
        return client.level != null && ((client.getCurrentServer() != null && ClaimReceipt.stoneworks(client.getCurrentServer().ip))
                || (FabricLoader.getInstance().isDevelopmentEnvironment() && Boolean.getBoolean("bankmod.dev.scoreboard")));
    }

    public static void tick(Minecraft client) {
        BankSession session = BankModClient.session();
        if (!supportedWorld(client) || !BankModClient.preferences().scoreboardBank() || !session.hasDevice()) {
            nextRefresh = 0L;
            lastPhase = null;
            return;
        }

        BankSession.Phase phase = session.phase();
        if (phase != BankSession.Phase.READY) {
            // Rate-limited restart of an idle session.
            if (phase == BankSession.Phase.IDLE && System.nanoTime() >= nextRefresh) {
                nextRefresh = System.nanoTime() + Duration.ofSeconds(30).toNanos();
                session.start();
            }
        } else if (phase != lastPhase || System.nanoTime() >= nextRefresh) {
            nextRefresh = System.nanoTime() + Duration.ofSeconds(30).toNanos();
            BankModClient.state().refreshAccounts(false);
        }
        lastPhase = phase;
    }

    public static Stream<PlayerScoreEntry> insert(Stream<PlayerScoreEntry> original, Objective objective) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || objective.getScoreboard() != client.level.getScoreboard()
                || BankModClient.preferences() == null || BankModClient.session() == null || BankModClient.state() == null) {
            return original;
        }
        Preferences preferences = BankModClient.preferences();
        BankSession session = BankModClient.session();
        BankState.Accounts accounts = BankModClient.state().accounts();
        expanded = false;
        if (!supportedWorld(client) || objective.getScoreboard() != client.level.getScoreboard() || !sidebar(client, objective)
                || !preferences.scoreboardBank() || !session.hasDevice() || session.phase() != BankSession.Phase.READY || !accounts.loaded()) {
            return original;
        }
        BigInteger total = ScoreboardBalance.total(accounts.list(), preferences.scoreboardAccounts(accounts.list()));
        if (total == null) return original;

        // If the bank row is already among the entries, pass them through unchanged.
        List<PlayerScoreEntry> existing = original.toList();
        if (existing.stream().anyMatch(entry -> ROW_OWNER.equals(entry.owner()))) {
            expanded = true;
            return existing.stream();
        }

        for (int i = 0; i < existing.size(); i++) {
            PlayerScoreEntry old = existing.get(i);
            Component display = PlayerTeam.formatNameForTeam(objective.getScoreboard().getPlayersTeam(old.owner()), old.ownerName());
            if (!ScoreboardBalance.balanceRow(display.getString())) continue;

            String value = ScoreboardBalance.display(total, preferences.balancesHidden());
            Component bankValue = alignedLabel(display, value, client.font)
                    .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
            List<PlayerScoreEntry> entries = new ArrayList<>(existing);
            entries.add(i, new PlayerScoreEntry(ROW_OWNER, old.value(), bankValue, BlankFormat.INSTANCE));
            expanded = true;
            return entries.stream();
        }
        return existing.stream();
    }

    static MutableComponent alignedLabel(Component serverDisplay, String value, Font font) {
        MutableComponent label = Component.translatable("bankmod.scoreboard.label").withStyle(ChatFormatting.GRAY);
        int needed = Math.max(0, font.width(serverDisplay) - font.width(value) - font.width(label));
        int spaces = Math.min(needed, 512);
        return label.append(Component.literal("\uE000".repeat(spaces))
                .withStyle(style -> style.withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath("bankmod", "spacing")))));
    }

    private static boolean sidebar(Minecraft client, Objective objective) {
        Scoreboard scoreboard = objective.getScoreboard();
        if (scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR) == objective) return true;
        if (client.player == null) return false;
        PlayerTeam team = scoreboard.getPlayersTeam(client.player.getScoreboardName());
        return team != null && team.getColor().isPresent()
                && scoreboard.getDisplayObjective(team.getColor().get().displaySlot()) == objective;
    }

    /** Allows one extra sidebar row while the bank row has been inserted. */
    public static long rowLimit(long original) {
        return expanded ? original + 1L : original;
    }

}
