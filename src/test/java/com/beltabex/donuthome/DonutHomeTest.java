/*
 * Drives the plug-in end to end through the server stub: each test types lines as a player would
 * (commands, perm, move, damage, click, wait, restart) and checks the chat, menu, action-bar and
 * teleport lines the stub prints. run starts one server lazily per test, feeds it the lines and
 * returns only what was printed since its previous call, so each assertion sees just the lines it
 * caused. The data folder is wiped before every test and the server is stopped after it, so no
 * homes or config edits carry over between tests. editConfig rewrites the config file on disk, and
 * the tests call it before the server starts or before a reload command.
 */
package com.beltabex.donuthome;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the plug-in through the stand-in server, as a player types, and reads what the player is shown. */
class DonutHomeTest {
    /**
     * This path is relative to the working directory, like the plugins/<name> folder the server
     * stub gives the plug-in, so the tests edit and wipe the files the plug-in reads.
     */
    private static final Path DATA_FOLDER = Path.of("plugins", "DonutHome");

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Null until the first run, so a test can edit the config before the plug-in starts.
     */
    private Server server;

    @BeforeEach
    void freshDataFolder() throws IOException {
        if (Files.exists(DATA_FOLDER)) {
            try (Stream<Path> files = Files.walk(DATA_FOLDER)) {
                // Deepest paths come first, so each directory is already empty when it is deleted;
                // File.delete returns false on a non-empty directory rather than throwing.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            // Disabling the plug-in runs its onDisable before the next test wipes the folder.
            server.stop();
        }
    }

    /** Types the lines, starting the server first if needed, and returns all printed since the last call. */
    private String run(String... lines) {
        if (server == null) {
            // Autoflush is on, so every println reaches the buffer before it is read below.
            server = new Server(new PrintStream(output, true, StandardCharsets.UTF_8));
        }
        for (String line : lines) {
            server.type(line);
        }
        String printed = output.toString(StandardCharsets.UTF_8);
        // Resetting after the read means a later call returns only new output, not the lines of
        // earlier calls.
        output.reset();
        return printed;
    }

    private static void assertInOrder(String printed, String... parts) {
        // Each part must appear after the end of the previous match, so repeated text must occur
        // repeatedly: the parts "Home 1 is not set!" twice pass only if the message was printed
        // twice.
        int from = 0;
        for (String part : parts) {
            int at = printed.indexOf(part, from);
            assertTrue(at >= 0, "expected \"" + part + "\" after position " + from + " in:\n" + printed);
            from = at + part.length();
        }
    }

    private void editConfig(String from, String to) throws IOException {
        Path config = DATA_FOLDER.resolve("config.yml");
        // If the plug-in has not started yet, the jar's default is copied in first, so the edit
        // has a file to work on.
        if (!Files.exists(config)) {
            Files.createDirectories(DATA_FOLDER);
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(in, config);
            }
        }
        String text = Files.readString(config);
        // A missing search text fails the test, so a changed default config cannot make the edit
        // silently do nothing.
        assertTrue(text.contains(from));
        Files.writeString(config, text.replace(from, to));
    }

    @Test
    void setHomeTakesTheLowestFreeNumberOrTheOneGiven() {
        // With three homes allowed, 2 is set explicitly, the next two bare commands take 1 and 3,
        // and the third bare one finds 1-3 full; 4 is outside 1-3, and "two" is not a number.
        assertInOrder(run("perm donuthome.homes.3", "/sethome 2", "/sethome", "/sethome", "/sethome",
                        "/sethome 4", "/sethome two"),
                "Home 2 has been set", "Home 1 has been set", "Home 3 has been set", "Home 3 already exists!",
                "Invalid home number! Available: 1-3", "Please enter a valid number!");
    }

    @Test
    void homeCountsDownThenTeleports() {
        // The home is saved at the start, 0 64 0, and the move comes before /home, so it cancels
        // nothing and gives the teleport somewhere to go back to.
        run("perm donuthome.homes.2", "/sethome", "move 10 70 -5");
        // The second /home 1 arrives while the first countdown runs; wait 5 is 100 ticks, which
        // reaches the 1-second action bar but not the teleport.
        String waiting = run("/home 1", "/home 1", "wait 5");
        assertInOrder(waiting, "Teleporting to home 1 in 5 seconds", "You are already teleporting!",
                "[action bar] Teleporting in 5 seconds", "[action bar] Teleporting in 1 seconds");
        assertFalse(waiting.contains("[teleport]"));
        assertInOrder(run("wait 1"), "[teleport] world 0.0 64.0 0.0", "You teleported to home 1!");
        assertInOrder(run("/home 2", "/home 3", "/home one", "/home 1 2"), "Home 2 is not set!",
                "Invalid home number! Available: 1-2", "Please enter a valid number!", "Usage: /home [number]");
    }

    @Test
    void moveToAnotherBlockOrDamageCancelsTheCountdown() {
        run("/sethome");
        // 0.5, 64.9, 0.5 floors to block 0, 64, 0, the start block, so it does not cancel; the
        // -0.5 move in the loop floors to block z -1 and does.
        String sameBlock = run("/home 1", "move 0.5 64.9 0.5", "wait 6");
        assertFalse(sameBlock.contains("cancelled"));
        assertTrue(sameBlock.contains("[teleport]"));
        for (String interruption : new String[] {"move 0.5 64.9 -0.5", "damage"}) {
            String cancelled = run("/home 1", interruption, "wait 6");
            assertInOrder(cancelled, "Teleportation cancelled!");
            assertFalse(cancelled.contains("[teleport]"));
        }
    }

    @Test
    void delhomeDeletesASetHome() {
        assertInOrder(run("/sethome", "/delhome 1", "/delhome 1", "/delhome", "/home 1"),
                "Home 1 has been deleted!", "Home 1 is not set!", "Usage: /delhome <number>", "Home 1 is not set!");
    }

    @Test
    void homeMenuSetsTeleportsAndDeletes() throws IOException {
        // Slots 21 to 23 hold homes 1 to 3 and 49 the close button; an unset home shows a gray
        // bed, and a set one a lime bed with its world and block coordinates.
        assertInOrder(run("perm donuthome.homes.3", "/sethome 2", "/home"), "[menu] Your Homes",
                "21: GRAY_BED | Home 1 | Click to set", "22: LIME_BED | Home 2 | World: world | X: 0 Y: 64 Z: 0",
                "23: GRAY_BED | Home 3", "49: BARRIER | Close");
        assertInOrder(run("move 3 65 4", "click 21 left"), "Home 1 has been set",
                "[menu] Your Homes", "21: LIME_BED | Home 1 | World: world | X: 3 Y: 65 Z: 4");
        // A right click on a set home opens the confirm menu; Cancel in slot 15 returns to the
        // list with home 2 still set.
        assertInOrder(run("click 22 right", "click 15 left"), "[menu] Delete Home?", "11: LIME_CONCRETE | Confirm",
                "15: RED_CONCRETE | Cancel", "[menu] Your Homes", "22: LIME_BED | Home 2");
        assertInOrder(run("click 22 right", "click 11 left"), "Home 2 has been deleted!", "[menu] Your Homes",
                "22: GRAY_BED | Home 2");
        // The barrier closes the menu; a left click on a set home starts the countdown and then
        // closes the menu too.
        assertInOrder(run("click 49 left", "/home", "click 21 left", "wait 6"), "[menu closed]",
                "Teleporting to home 1 in 5 seconds", "[menu closed]", "[teleport] world 3.0 65.0 4.0");
        // The gui.confirm-title key added here is picked up by the reload below as the delete
        // menu's title.
        editConfig("default-homes: 1", "default-homes: 1\ngui:\n  confirm-title: Heim löschen?");
        assertInOrder(run("perm donuthome.admin", "/donuthome reload", "/home", "click 21 right", "click 11 left"),
                "[menu] Heim löschen?", "Home 1 has been deleted!", "21: GRAY_BED | Home 1");
    }

    @Test
    void highestHomesPermissionWinsOverTheDefault() {
        // Before any homes permission the limit is the default of 1; of the two nodes granted, the
        // higher, 4, sets the limit.
        assertInOrder(run("/sethome 2", "perm donuthome.homes.2", "perm donuthome.homes.4", "/sethome 5",
                        "/sethome 4"),
                "Available: 1-1", "Available: 1-4", "Home 4 has been set");
    }

    @Test
    void reloadNeedsAdminAndRereadsTheConfig() throws IOException {
        assertInOrder(run("/donuthome reload"), "You don't have permission");
        editConfig("default-homes: 1", "default-homes: 2");
        // The first /sethome 2 runs before the reload and still sees 1 home. For "help", onCommand
        // returns false, so the server stub prints the plugin.yml usage.
        assertInOrder(run("perm donuthome.admin", "/sethome 2", "/donuthome reload", "/sethome 2", "/donuthome help"),
                "Available: 1-1", "configuration reloaded!", "Home 2 has been set", "Usage: /donuthome reload");
    }

    @Test
    void consoleIsRefused() {
        assertInOrder(run("console /home"), "[console] This command can only be used by players.");
    }

    @Test
    void homesAndDeletionsOutliveARestart() {
        // Home 1 is set at the start and home 2 at 10 70 -5, and home 1 is deleted between two
        // restarts, so both the set and the delete must be stored.
        run("perm donuthome.homes.2", "/sethome", "move 10 70 -5", "/sethome", "restart", "/delhome 1", "restart");
        assertInOrder(run("/home 1", "/home 2", "wait 6"), "Home 1 is not set!", "[teleport] world 10.0 70.0 -5.0");
    }

    @Test
    void unsupportedDatabaseTypeDisablesThePlugin() throws IOException {
        editConfig("type: sqlite", "type: oracle");
        // The last line comes from the server stub, which refuses commands once the plug-in is no
        // longer enabled.
        assertInOrder(run("/home"), "Failed to initialize database: Unsupported database type: oracle",
                "DonutHome has been disabled!", "DonutHome is disabled.");
    }
}
