/*
 * Drives the TeleportBook plug-in end to end through Console. Each test writes an edited copy of
 * the bundled config.yml into a temporary plugins folder, then builds a Console that enables the
 * plug-in. It then feeds the Console lines through run, which captures standard output for the
 * assertions. start or enable must come before run, since server is null until then. Each new
 * Console clears the shared Bukkit state, so looped cases begin on a clean server.
 */
package dev.dalnonex.teleportbook;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads the plug-in as the stand-in server does and drives it with the console's lines.
class TeleportBookTest {
    /**
     * After "craft Steve " the three rows land in a[2] to a[4], which Console.craft splits on
     * commas into a 3x3 grid.
     */
    static final String GRID = "ender_pearl,amethyst_shard,ender_pearl amethyst_shard,book,amethyst_shard redstone,lapis_lazuli,redstone";
    /**
     * The first such click on a fresh book records the spot, and the next one starts the teleport.
     */
    static final String CLICK = "click Steve RIGHT_CLICK_AIR HAND";

    @TempDir
    Path dir;
    Console server;

    void enable() throws Exception {
        // With no sleep per tick, "tick 40" runs forty scheduler ticks at once instead of taking
        // two seconds; the field is static, so it stays zero for later Consoles.
        Console.tickMillis = 0;
        server = new Console(getClass().getClassLoader(), dir.toFile());
    }

    // Enables with the default config, cooldown off, and each pair of edits applied (old, new).
    void start(String... edits) throws Exception {
        // Cooldown is turned off so that a test's record click and teleport click are not refused.
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8)
                .replace("cooldown_seconds: 5", "cooldown_seconds: 0");
        for (int i = 0; i < edits.length; i += 2) {
            // replace does nothing when the old text is missing, so this check names that text
            // instead; an odd number of edits throws on edits[i + 1].
            assertTrue(config.contains(edits[i]), edits[i]);
            config = config.replace(edits[i], edits[i + 1]);
        }
        // The file is written before enable so the plug-in starts from it; with no file, the
        // plug-in writes the default, as the first test checks.
        Files.createDirectories(dir.resolve("TeleportBook"));
        Files.writeString(dir.resolve("TeleportBook/config.yml"), config);
        enable();
    }

    String run(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // UTF-8 keeps the § codes and Polish letters intact, and autoflush leaves nothing
        // unflushed when System.out is restored.
        System.setOut(new PrintStream(buf, true, UTF_8));
        try {
            for (String line : lines) server.exec(line);
        } finally {
            System.setOut(out);
        }
        return buf.toString(UTF_8);
    }

    // Steve, with 10 levels, crafts a book and records 0.5 64 0.5 in "world".
    String recorded() throws Exception {
        // At y 64 Steve stands on the stone that fills everything below, and 10 levels cover the
        // 5-level cost.
        return run("world world", "join Steve en_us world 0.5 64 0.5", "xp Steve 10", "craft Steve " + GRID, CLICK);
    }

    @Test
    void enableWritesConfigAndDefaultGridCraftsTaggedBook() throws Exception {
        enable();
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(),
                Files.readAllBytes(dir.resolve("TeleportBook/config.yml")));
        String out = run("world world", "join Steve en_us world 0 64 0", "craft Steve " + GRID, "inv Steve");
        assertTrue(out.contains("Steve crafted teleportbook:teleport_book"), out);
        // The default texts are Polish, and the book carries a data entry under the recipe key.
        assertTrue(out.contains("ENCHANTED_BOOK x1 \"§dKsięga Teleportacji\" lore [§7Prawy przycisk: §fzapisz koordynaty,"
                + " §7Kolejny prawy: §fteleport i zużycie] data {teleportbook:teleport_book=1}"), out);
    }

    @Test
    void recipeSettings() throws Exception {
        // Renames the key, deletes the ABA shape line and adds a Z ingredient; GRID must still
        // craft, now under the new key.
        start("key: teleport_book", "key: tome", "    - ABA\n", "", "L: LAPIS_LAZULI", "L: LAPIS_LAZULI\n    Z: STONE");
        assertTrue(recorded().contains("crafted teleportbook:tome"));
        // Each start begins again from the bundled file, so only this edit applies.
        start("enabled: true", "enabled: false");
        assertTrue(recorded().contains("Steve: no recipe matches"));
    }

    @Test
    void craftPermission() throws Exception {
        start();
        // perm false overrides any default grant that Console made at join.
        String out = run("world world", "join Steve en_us world 0 64 0", "perm Steve teleportbook.craft false",
                "craft Steve " + GRID, "inv Steve");
        assertTrue(out.contains("[Steve] §cYou may not craft the Teleport Book."), out);
        // Console puts the result in hand only when the craft is not cancelled, so the hand stays
        // AIR.
        assertTrue(out.contains("craft of teleportbook:teleport_book cancelled") && out.contains("holds AIR"), out);
        start("permission: teleportbook.craft", "permission: \" \"");
        out = run("world world", "join Steve en_us world 0 64 0", "perm Steve teleportbook.craft false", "craft Steve " + GRID);
        assertTrue(out.contains("Steve crafted"), out);
    }

    @Test
    void firstClickRecordsLocation() throws Exception {
        start();
        String out = recorded() + run("inv Steve");
        // Messages print 64.0, not the two-decimal 64.00 form used for positions in inv lines.
        assertTrue(out.contains("[Steve] §aLocation saved: §fworld 0.5 64.0 0.5"), out);
        assertTrue(out.contains("lore [§7Świat: §fworld, §7X: §f0.5 §7Y: §f64.0 §7Z: §f0.5]"), out);
        assertTrue(out.contains("teleportbook:saved=1") && out.contains("teleportbook:x=0.5, teleportbook:y=64.0, teleportbook:z=0.5"), out);
    }

    @Test
    void secondClickTeleportsAfterCharge() throws Exception {
        start();
        recorded();
        // Thirty blocks away, after 39 ticks the charge is still unfinished, so the book, level 10
        // and position are unchanged.
        String out = run("move Steve world 30.5 64 0.5", CLICK, "tick 39", "inv Steve");
        assertTrue(out.contains("level 10, at world 30.50 64.00 0.50") && !out.contains("Teleported"), out);
        // The 40th tick finishes the charge: Steve is back on the saved spot, the book is used up,
        // and 10 - 5 leaves level 5.
        out = run("tick 1", "inv Steve");
        assertTrue(out.contains("[Steve] §aTeleported to §fworld 0.5 64.0 0.5"), out);
        assertTrue(out.contains("Steve holds AIR x1, level 5, at world 0.50 64.00 0.50"), out);
    }

    @Test
    void keptBookRecordsAnew() throws Exception {
        // A kept book loses its saved data on teleport (no saved=1 in the dump), so the click at
        // 7.5 records a new spot.
        start("consume_on_teleport: true", "consume_on_teleport: false");
        recorded();
        String out = run("move Steve world 30.5 64 0.5", CLICK, "tick 40", "inv Steve", "move Steve world 7.5 64 0.5", CLICK);
        assertTrue(out.contains("ENCHANTED_BOOK x1") && !out.contains("saved=1") && out.contains("level 5"), out);
        assertTrue(out.contains("Location saved: §fworld 7.5 64.0 0.5"), out);
    }

    @Test
    void ignoredUses() throws Exception {
        start();
        recorded();
        // None of these may print anything: Alex's plain book, a left click, Steve without the use
        // node, and ticks with no charge running.
        assertEquals("", run("join Alex en_us world 0 64 0", "give Alex enchanted_book", "click Alex RIGHT_CLICK_AIR HAND",
                "click Steve LEFT_CLICK_AIR HAND", "perm Steve teleportbook.use false", CLICK, "tick 40"));
    }

    /**
     * Records a book, runs the setup lines, then clicks and waits the full 40 ticks; message must
     * appear while the book stays in hand and nobody teleports.
     */
    void assertRefused(String message, String[] edits, String... lines) throws Exception {
        start(edits);
        recorded();
        String out = run(lines) + run(CLICK, "tick 40", "inv Steve");
        assertTrue(out.contains(message) && !out.contains("Teleported") && out.contains("holds ENCHANTED_BOOK x1"), out);
    }

    @Test
    void refusals() throws Exception {
        String[] none = {};
        // The second click follows the recording one at once, so the full 5 seconds remain.
        assertRefused("§cPlease wait 5 §cmore seconds.", new String[]{"cooldown_seconds: 0", "cooldown_seconds: 5"});
        assertRefused("§cYou cannot teleport during combat (10 s).", none, "damage Steve");
        // At y 70 the block below the feet is air, so Steve is not on ground.
        assertRefused("§cStand on solid ground", new String[]{"require_ground: false", "require_ground: true"}, "move Steve world 0.5 70 0.5");
        assertRefused("§cYou need at least 5 experience levels.", none, "xp Steve 4");
        assertRefused("§cTeleporting between worlds is disabled.", new String[]{"allow_cross_world: true", "allow_cross_world: false"},
                "world nether", "move Steve nether 0 64 0");
        assertRefused("§cTeleporting is blocked in this world.", new String[]{"blocked_worlds: []", "blocked_worlds: [world]"});
        // world leaves the server's world map while Steve waits in nether.
        assertRefused("§cThe saved world is not loaded.", none, "world nether", "move Steve nether 0 64 0", "unload world");
    }

    @Test
    void safeLanding() throws Exception {
        // Each case is {old, new, expected landing}; stone at 0 64 0 fills the feet block of the
        // saved spot 0.5 64 0.5.
        String[][] cases = {
            {"find_surface_if_unsafe: true", "find_surface_if_unsafe: true", "world 0.5 65.0 0.5"},
            {"find_surface_if_unsafe: true", "find_surface_if_unsafe: false", "world -1.0 64.0 -1.0"},
            {"check_clearance: true", "check_clearance: false", "world 0.5 64.0 0.5"},
        };
        for (String[] c : cases) {
            start(c[0], c[1]);
            recorded();
            String out = run("block world 0 64 0 stone", "move Steve world 30.5 64 0.5", CLICK, "tick 40");
            assertTrue(out.contains("Teleported to §f" + c[2]), out);
            // The first case's edit keeps the default; only with clearance checking off is the
            // blocked spot taken without the unsafe warning.
            assertEquals(!c[1].startsWith("check"), out.contains("§eThe saved spot is unsafe"), out);
        }
    }

    @Test
    void chargeCancelled() throws Exception {
        // Only the first case turns cancel_on_move on, for a 0.6-block step; the other cases
        // change world, quit or swap hands.
        String[][] cases = {
            {"cancel_on_move: false", "cancel_on_move: true", "move Steve world 31.1 64 0.5"},
            {"cancel_on_move: false", "cancel_on_move: false", "move Steve nether 30.5 64 0.5"},
            {"cancel_on_move: false", "cancel_on_move: false", "quit Steve"},
            {"cancel_on_move: false", "cancel_on_move: false", "swap Steve"},
        };
        for (String[] c : cases) {
            start(c[0], c[1]);
            recorded();
            // The action is taken twice, so a swap puts the book back in hand.
            String out = run("world nether", "move Steve world 30.5 64 0.5", CLICK, "tick 10", c[2], "tick 40", c[2], "inv Steve");
            // The action comes ten ticks in and 40 more ticks pass the charge's end, yet Steve
            // keeps the book and his 10 levels.
            assertTrue(!out.contains("Teleported") && out.contains("holds ENCHANTED_BOOK x1") && out.contains("level 10"), out);
            // A player who quit gets no cancel message, even though Player.sendMessage would still
            // print one.
            assertEquals(!c[2].startsWith("quit"), out.contains("[Steve] §cTeleport cancelled."), out);
        }
    }

    @Test
    void chargeEndsWithTeleport() throws Exception {
        for (String world : new String[]{"world", "nether"}) {
            start();
            recorded();
            String out = run("world nether", "move Steve " + world + " 30.5 64 0.5", CLICK, "tick 40");
            assertTrue(out.contains("Teleported"), out);
            // Twenty more ticks print nothing, so no task outlives the teleport.
            assertEquals("", run("tick 20"));
        }
    }

    @Test
    void language() throws Exception {
        start("default: pl", "default: en", "prefix: \"\"", "prefix: \"&8[TB] \"",
                "    copied: \"&aZapisano lokalizację: &f%world% %x% %y% %z%\"\n", "");
        String out = run("world world", "join En en_us world 0 64 0", "join Pl pl_pl world 0 64 0", "join De de_de world 0 64 0",
                "craft Pl " + GRID, "click Pl RIGHT_CLICK_AIR HAND", "perm En teleportbook.craft false", "perm Pl teleportbook.craft false",
                "perm De teleportbook.craft false", "craft En " + GRID, "craft Pl " + GRID, "craft De " + GRID);
        assertTrue(out.contains("[En] §8[TB] §cYou may not craft"), out);
        assertTrue(out.contains("[Pl] §8[TB] §cNie możesz tworzyć"), out);
        assertTrue(out.contains("[De] §8[TB] §cYou may not craft"), out);
        // With its Polish copied line removed, Pl gets the English saved message.
        assertTrue(out.contains("[Pl] §8[TB] §aLocation saved"), out);
        // A new start drops the earlier edits, so Polish is the default and the prefix is empty;
        // with locale detection off, even En reads Polish.
        start("auto_detect_client_locale: true", "auto_detect_client_locale: false");
        out = run("world world", "join En en_us world 0 64 0", "perm En teleportbook.craft false", "craft En " + GRID);
        assertTrue(out.contains("[En] §cNie możesz tworzyć"), out);
    }
}
