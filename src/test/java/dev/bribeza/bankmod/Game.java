/*
 * Runs an end-to-end game for tests. The constructor starts a StandInBank and writes its address
 * into the settings file the game reads. start() then launches a separate JVM running
 * standin.loader.StandInLoader on the test folder. A daemon thread copies every line the game
 * prints into output, and bank lines reach bankConsole through the bank's callback. Console
 * commands are typed with send(). expect() and until() consume output from mark onward, so each
 * wait begins where the previous one matched. screenWith() and middle() poll by asking the game to
 * print its screen. close() stops the game, if it started, and then the bank.
 */
package dev.bribeza.bankmod;

import dev.bribeza.bankmod.core.BankApi;
import dev.bribeza.bankmod.core.BankSession;
import dev.bribeza.bankmod.core.ClientIdentity;
import dev.bribeza.bankmod.core.DeviceStore;
import standin.bank.StandInBank;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: the stand-in bank, and the game with Mint started through the stand-in loader as the
 * README starts it, driven through its console.
 */
final class Game implements AutoCloseable {
    final StandInBank bank;
    final Path folder;
    /**
     * Copy-on-write, so the test thread can iterate over it while lines are added from elsewhere.
     */
    private final List<String> bankConsole = new CopyOnWriteArrayList<>();
    /**
     * Every line the game process printed, with stdout and stderr merged, in order.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();
    private Process process;
    private PrintWriter input;
    /**
     * Index in output just past the last line expect() matched. Searches start here, so one
     * printed line satisfies at most one expectation, and it only moves forward.
     */
    private int mark;

    Game(Path folder) throws IOException {
        this.folder = folder;
        // The port actually used is always read back through bank.port(). The third argument is
        // the skew that BankJobsTest varies, zero here.
        bank = new StandInBank(0, Path.of("stubs/bank-seed.json"), 0, bankConsole::add);
        Path config = folder.resolve("config/bankmod");
        Files.createDirectories(config);
        // Points the game at this bank before the game starts and reads its configuration.
        Files.writeString(config.resolve("settings.properties"), "api_url=http://127.0.0.1:" + bank.port() + "\n");
    }

    /** Starts the game with these JVM options. */
    Game start(String... options) throws IOException {
        // Uses the same java binary as the test JVM, with surefire.test.class.path when it is set
        // and java.class.path otherwise, so the child sees the test classes.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        // Options go before the main class name so they apply to the JVM rather than reaching the
        // program as arguments.
        command.addAll(List.of(options));
        command.addAll(List.of("standin.loader.StandInLoader", folder.toString()));
        // Merging stderr lets one reader see everything, and the child never blocks on a full
        // error pipe that nobody reads.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Autoflush on println, so each send() reaches the game at once.
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // The loop ends when the process closes its output.
                for (String line; (line = lines.readLine()) != null; ) output.add(line);
            } catch (IOException ignored) {
                // The game has ended.
            }
        });
        // A daemon thread, so a game that never exits cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // start() returns only once the game says it is ready, and fails the test after 20 s
        // otherwise.
        expect("[game] Ready");
        return this;
    }

    /** Types console lines. */
    Game send(String... lines) {
        // Writes without waiting for any reply; pair it with expect() or screenWith() to wait for
        // the effect.
        for (String line : lines) input.println(line);
        return this;
    }

    /** Waits until the game prints a line holding the text after the last expectation; returns that line. */
    String expect(String text) {
        // Polls every 20 ms for up to 20 s, scanning only lines from mark on, so an old line with
        // the same text never matches twice.
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < until) {
            for (int i = mark; i < output.size(); i++) {
                if (output.get(i).contains(text)) {
                    // A match at index 7, for example, makes the next search start at 8.
                    mark = i + 1;
                    return output.get(i);
                }
            }
            sleep();
        }
        // fail() throws, so nothing is returned. The whole output is included to show what did
        // appear.
        return fail("The game never printed \"" + text + "\"; it printed:\n" + String.join("\n", output));
    }

    /** Prints the screen once the text is on it; returns the printed screen. */
    String screenWith(String text) {
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < until) {
            // Each round asks for a screen print followed by a wait; the echoed "> wait 0.05" line
            // marks where that print ends.
            send("screen", "wait 0.05");
            // until() takes the lines from mark through the echo and moves mark past them, so each
            // round sees only its own print.
            String screen = String.join("\n", until("> wait 0.05"));
            if (screen.contains(text)) return screen;
        }
        return fail("The screen never showed \"" + text + "\"; the game printed:\n" + String.join("\n", output));
    }

    /** The middle of the nth visible widget with this label, as "x y", once it is on the screen. */
    private String middle(String label, int nth) {
        // Labels appear in quotes, so matching the quoted label keeps "OK" from matching a widget
        // labelled "OK Now".
        String quoted = "\"" + label + "\"";
        // Pages slide in, so the widget is taken once two prints a quarter second apart show every
        // widget in the same place.
        List<String> all = List.of();
        // before starts as null, so at least two prints are always taken, each later one after a
        // 0.25 s wait.
        for (List<String> before = null; !all.equals(before); send("wait 0.25")) {
            before = all;
            // " focused" is dropped so that focus moving between prints does not count as a
            // change.
            all = screenWith(quoted).lines().filter(line -> line.contains("widget ")).map(line -> line.replace(" focused", "")).toList();
        }
        // Keeps only the lines where the quoted label follows the closing bracket of the bounds.
        List<String> widgets = all.stream().filter(line -> line.contains("] " + quoted)).toList();
        if (widgets.size() <= nth) fail("No widget number " + nth + " labelled " + quoted + " in:\n" + String.join("\n", widgets));
        // Pulls x, y, width and height out of the "[x,y wxh]" bounds; "[100,40 80x20]" gives 100
        // 40 80 20.
        String[] bounds = widgets.get(nth).replaceAll(".*\\[(\\d+),(\\d+) (\\d+)x(\\d+)\\].*", "$1 $2 $3 $4").split(" ");
        // Integer division gives the centre: 100 + 80/2 = 140 and 40 + 20/2 = 50, returned as "140
        // 50".
        return (Integer.parseInt(bounds[0]) + Integer.parseInt(bounds[2]) / 2) + " " + (Integer.parseInt(bounds[1]) + Integer.parseInt(bounds[3]) / 2);
    }

    /** Clicks the nth visible widget with this label. */
    Game press(String label, int nth) {
        return send("click " + middle(label, nth));
    }

    /** Holds the left button down on the widget with this label for a second. */
    Game hold(String label) {
        String at = middle(label, 0);
        // Presses, waits and releases at the same point, so the pointer never moves during the
        // hold.
        return send("move " + at, "drag " + at, "wait 1", "release " + at);
    }

    Game press(String label) {
        return press(label, 0);
    }

    private List<String> until(String text) {
        int from = mark;
        expect(text);
        return output.subList(from, mark);
    }

    /** Everything the game printed so far. */
    String printed() {
        return String.join("\n", output);
    }

    /** Waits until the bank prints a line starting with the text; returns the latest such line. */
    String bankSaid(String text) {
        // Waits up to 90 s and scans newest first, so a repeated message returns its latest line.
        // The bank console has no mark, so old lines can match again.
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        while (System.nanoTime() < until) {
            for (String line : bankConsole.reversed()) {
                if (line.startsWith(text)) return line;
            }
            sleep();
        }
        return fail("The bank never printed \"" + text + "\"; it printed:\n" + String.join("\n", bankConsole));
    }

    /** The link code the bank printed for the player, once it is there. */
    String linkCode(String player) {
        String line = bankSaid("Link code for " + player + ": ");
        // The code is the last space-separated word of the line.
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** Another member's linked session, joined as BankModClient joins it, to act from outside the game. */
    BankSession member(String name) {
        // A second client of the same bank, with its device store in a subfolder named after the
        // player. joinServer completes at once without contacting any server.
        BankSession session = new BankSession(new BankApi("http://127.0.0.1:" + bank.port(), "BankMod/dev Minecraft/26.3", "dev"),
                new DeviceStore(folder.resolve(name)), new BankSession.Player() {
                    public String name() { return name; }
                    public CompletableFuture<Void> joinServer(String serverId) { return CompletableFuture.completedFuture(null); }
                }, ClientIdentity.label("26.3", "fabric", List.of("bankmod")));
        // start() must finish before the code is submitted; the code is the one the bank printed
        // for this name.
        session.start().join();
        session.submitCode(linkCode(name)).join();
        return session;
    }

    /** Opens the bank screen and links with the printed code. */
    Game link() {
        // The code prompt must be showing before the code is typed, and linking is done once the
        // screen reaches Accounts.
        send("/mint");
        screenWith("Enter your link code");
        send("type " + linkCode("Steve"), "key 40");
        screenWith("Accounts");
        return this;
    }

    private static void sleep() {
        try {
            // Poll interval for expect() and bankSaid().
            Thread.sleep(20);
        } catch (InterruptedException error) {
            // Restores the interrupt flag; the polling loops keep going until their deadline.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Without start() there is no game to stop, only the bank.
        if (process != null) {
            send("quit");
            // A game that ignores quit for 10 s is killed, so the bank is still stopped.
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
        }
        bank.stop();
    }
}
