/*
 * End-to-end tests that feed text lines to StandInServer, which runs the plug-in from a temporary
 * plugins folder, and then check the printed output and the files written there. A test restarts
 * the server by calling start() again after "stop", so it can edit graves.yml, config.yml or a
 * lang file in between. The checks look for substrings, so they pin message text, slot numbers and
 * block types but not their position.
 */
package com.example.moregraves;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each job through the stand-in server's console lines, as the server hands them to the plug-in. */
class MoreGravesTest {
    @TempDir
    File plugins;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // Each test gets a fresh server and a fresh @TempDir, so no grave carries across tests.
        // Calling start() again within a test reloads the same folder, which is how restarts are
        // done.
        server = new StandInServer(getClass().getClassLoader(), plugins);
    }

    private String run(String... lines) {
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            output.append(server.run(line));
        }
        return output.toString();
    }

    /** Alice dies at spawn with three diamonds in slot 0, a helmet in slot 39 and 150 XP. */
    private String aliceDies() {
        return run("join Alice", "give Alice 0 DIAMOND 3", "give Alice 39 IRON_HELMET", "xp Alice 150", "die Alice");
    }

    private void editFile(String name, String regex, String replacement) throws Exception {
        Path file = plugins.toPath().resolve("MoreGraves").resolve(name);
        Files.writeString(file, Files.readString(file).replaceAll(regex, replacement));
    }

    private static void assertHas(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), "no \"" + part + "\" in:\n" + output);
        }
    }

    @Test
    void startWritesFilesAndGravesSurviveRestart() throws Exception {
        for (String name : List.of("config.yml", "graves.yml", "lang/en.yml", "lang/nl.yml")) {
            assertTrue(new File(plugins, "MoreGraves/" + name).isFile(), name);
        }
        aliceDies();
        // The name stand must be gone after stop and back after the next load, as the last checks
        // show.
        String stopped = run("stop", "look world 0 64 0");
        assertFalse(stopped.contains("ARMOR_STAND"), stopped);
        // A grave in a world that is not loaded is skipped, and the next save keeps it.
        editFile("graves.yml", "world: world", "world: elsewhere");
        start();
        run("stop");
        editFile("graves.yml", "world: elsewhere", "world: world");
        start();
        // The head must have a skin set, and the stand is named after Alice.
        assertHas(run("look world 0 64 0"), "PLAYER_HEAD skin http", "ARMOR_STAND '§7[§bGrave§7] §fAlice");
        // Restoring gives back 75 of Alice's 150 XP. Several tests expect that figure, so a change
        // in how much XP is kept breaks them together.
        assertHas(run("join Alice", "click Alice 0 64 0", "inv Alice"), "Alice holds 0=DIAMOND x3 39=IRON_HELMET x1; xp 75");
    }

    @Test
    void deathMakesGraveOnlyWithItems() {
        String output = aliceDies() + run("inv Alice", "look world 0 64 0");
        assertHas(output, "[Alice] §7Your items are in a grave at §eworld 0 64 0", "Alice holds; xp 0", "PLAYER_HEAD");
        assertFalse(output.contains("DROPPED_ITEM") || output.contains("dropped"), output);
        // Bob has XP but no items, so no grave is made: his XP drops the usual way and he gets no
        // message.
        output = run("join Bob", "tp Bob world 10.5 64 10.5", "xp Bob 20", "die Bob", "look world 10 64 10");
        assertHas(output, "Bob dropped 20 xp", "world 10 64 10: AIR");
        assertFalse(output.contains("[Bob]"), output);
    }

    @Test
    void respawnGivesCompassPointingAtGrave() {
        aliceDies();
        assertHas(run("respawn Alice", "inv Alice"),
                "0=COMPASS x1 \"§bGrave compass\" [§7Points at your grave., §7At 0 64 0] -> world 0 64 0;");
    }

    @Test
    void ownerRestoresGraveAndOthersAreRefused() {
        aliceDies();
        assertHas(run("join Bob", "click Bob 0 64 0"), "[Bob] §cThis grave is not yours.");
        // The bread Alice gets before restoring is expected on the ground at the block centre,
        // offset 0.5 in x and z, while the grave items return to slots 0 and 39.
        String output = run("respawn Alice", "give Alice 5 BREAD", "click Alice 0 64 0", "inv Alice", "look world 0 64 0");
        assertHas(output, "[Alice] §aYour items are back.", "Alice holds 0=DIAMOND x3 39=IRON_HELMET x1; xp 75",
                "world 0 64 0: AIR", "DROPPED_ITEM at world 0.5 64 0.5 BREAD x1");
        assertFalse(output.contains("ARMOR_STAND") || output.contains("COMPASS"), output);
    }

    @Test
    void sneakClickOpensReadOnlyPreview() {
        aliceDies();
        // "take Alice 0" tries to pull slot 0 out of the preview, and her empty inventory shows
        // that this was refused. The preview moves armour slot 39 to slot 45 of a 54-slot view,
        // while slot 0 stays 0.
        assertHas(run("click Alice 0 64 0 sneak", "take Alice 0", "inv Alice"),
                "Alice holds; xp 0", "Alice sees 'Grave of Alice', 54 slots: 0=DIAMOND x3 45=IRON_HELMET x1");
    }

    @Test
    void breakingDropsItemsOnlyForOwnerOrPermittedPlayer() {
        aliceDies();
        assertHas(run("join Bob", "break Bob 0 64 0", "look world 0 64 0"), "[Bob] §cThis grave is not yours.", "PLAYER_HEAD");
        // The permission moregraves.open.others lets Bob break the grave: Alice is told, everyone
        // gets a broadcast, and the items drop 0.4 above the block centre.
        String output = run("perm Bob moregraves.open.others", "break Bob 0 64 0", "look world 0 64 0");
        assertHas(output, "[Alice] §cYour grave is gone", "[broadcast] §7The grave of §fAlice", "world 0 64 0: AIR",
                "DROPPED_ITEM at world 0.5 64.4 0.5 DIAMOND x3", "IRON_HELMET x1");
    }

    @Test
    void tickerCountsDownAndExpiredGraveDrops() throws Exception {
        aliceDies();
        // Twenty ticks after the death the countdown must read 03:00:00 or 02:59:xx, which pins a
        // three-hour lifetime.
        String output = run("tick 20", "look world 0 64 0");
        assertTrue(output.matches("(?s).*§e0(3:00:00|2:59:\\d\\d)'.*"), output);
        // Those 20 ticks must have produced one SOUL_FIRE_FLAME call of 10 and then one SOUL call
        // of 5, so both the counts and the order of the spawnParticle calls matter.
        assertTrue(Bukkit.getWorld("world").particles.equals(List.of("SOUL_FIRE_FLAME x10", "SOUL x5")));
        run("stop");
        editFile("graves.yml", "expires-at: \\d+", "expires-at: 1");
        start();
        // The grave survives 19 ticks and goes on the 20th, so expiry is checked on the 20-tick
        // timer rather than at load.
        assertHas(run("tick 19", "look world 0 64 0"), "PLAYER_HEAD");
        output = run("tick", "look world 0 64 0");
        assertHas(output, "[broadcast]", "world 0 64 0: AIR", "DIAMOND x3", "IRON_HELMET x1");
        assertFalse(output.contains("ARMOR_STAND"), output);
    }

    @Test
    void reloadCommandKeepsEveryItemInItsSlot() {
        aliceDies();
        // onCommand checks no permission, so this refusal must come from the server, using the
        // command's declared permission.
        assertHas(run("cmd Alice moregraves reload"), "You lack the permission moregraves.reload.");
        // With no argument onCommand returns false and the usage is printed; graves works as
        // another name for the command.
        assertHas(run("cmd console graves"), "[console] /graves reload");
        String output = run("perm Alice moregraves.reload", "cmd Alice graves reload", "click Alice 0 64 0", "inv Alice");
        assertHas(output, "[Alice] §aMoreGraves reloaded.", "Alice holds 0=DIAMOND x3 39=IRON_HELMET x1; xp 75");
    }

    @Test
    void messagesFollowPlayerLocaleWhileBroadcastsUseDefault() throws Exception {
        // With the compass line gone from nl.yml, Anna on nl_nl must get that message from the
        // default language, in English.
        editFile("lang/nl.yml", "  compass: .*\n", "");
        run("cmd console moregraves reload");
        assertHas(run("join Anna nl_nl", "give Anna 0 DIAMOND", "die Anna"), "[Anna] §7You get a compass",
                "[Anna] §7Je spullen liggen in een graf op §eworld 0 64 0§7.");
        assertHas(run("join Ed en_us", "give Ed 0 DIAMOND", "tp Ed world 20.5 64 0.5", "die Ed"),
                "[Ed] §7Your items are in a grave at §eworld 20 64 0§7.");
        run("stop");
        editFile("graves.yml", "expires-at: \\d+", "expires-at: 1");
        start();
        assertHas(run("join Anna nl_nl", "tick 20"), "[Anna] §cJe graf is weg", "[broadcast] §7The grave of §fAnna §7is gone");
    }

    @Test
    void noGraveWithoutSolidGroundOrAtNetherCeiling() {
        World world = Bukkit.getWorld("world");
        World nether = Bukkit.getWorld("world_nether");
        // Lava at y 61 to 63 over a 7 by 7 square around spawn leaves no solid ground, and stone
        // at y 127 in the nether makes a ceiling over the same square.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                nether.getBlockAt(x, 127, z).setType(Material.STONE);
                for (int y = 61; y <= 63; y++) {
                    world.getBlockAt(x, y, z).setType(Material.LAVA);
                }
            }
        }
        assertHas(run("join Alice", "give Alice 0 DIAMOND", "die Alice", "look world 0 64 0"),
                "world 0 64 0: AIR", "DROPPED_ITEM at world 0.5 64 0.5 DIAMOND x1");
        // At y 128 on the nether stone no grave is made either, and Alice gets no grave message.
        String output = run("give Alice 0 DIAMOND", "tp Alice world_nether 0.5 128 0.5", "die Alice", "look world_nether 0 128 0");
        assertHas(output, "world_nether 0 128 0: AIR", "DROPPED_ITEM at world_nether 0.5 128 0.5 DIAMOND x1");
        assertFalse(output.contains("[Alice]"), output);
    }

    @Test
    void markerBlockAndOpenForAllComeFromConfig() throws Exception {
        // The default config has marker-block: AIR; with COBBLESTONE a marker is placed one block
        // above the grave, at y 65.
        editFile("config.yml", "marker-block: AIR", "marker-block: COBBLESTONE");
        editFile("config.yml", "only-owner-can-open: true", "only-owner-can-open: false");
        run("cmd console moregraves reload");
        aliceDies();
        assertHas(run("look world 0 65 0"), "world 0 65 0: COBBLESTONE");
        assertHas(run("join Bob", "click Bob 0 65 0", "inv Bob", "look world 0 65 0"),
                "Bob holds 0=DIAMOND x3 39=IRON_HELMET x1", "world 0 65 0: AIR");
    }

    @Test
    void deathCauseComesFromMessageKillerDamagerOrDamageCause() {
        run("join Alice", "join Bob");
        // Bukkit.entities is in join order here, so index 0 is Alice and index 1 is Bob.
        Player alice = (Player) Bukkit.entities.get(0);
        // The text after the player's name is used: "Alice fell from a high place" gives "fell
        // from a high place".
        run("give Alice 0 DIAMOND", "die Alice Alice fell from a high place");
        alice.setKiller((Player) Bukkit.entities.get(1));
        run("give Alice 0 DIAMOND", "die Alice");
        alice.setKiller(null);
        Entity spider = new Entity(EntityType.CAVE_SPIDER, new Location(Bukkit.getWorld("world"), 9, 64, 9));
        // Damage from a cave spider, with no killer, gives "was killed by Cave Spider", the type
        // name in title case.
        alice.setLastDamageCause(new EntityDamageByEntityEvent(spider, EntityDamageEvent.DamageCause.ENTITY_ATTACK));
        run("give Alice 0 DIAMOND", "die Alice", "give Alice 0 DIAMOND", "die Alice Alice");
        spider.setCustomName("Shelob");
        run("give Alice 0 DIAMOND", "die Alice");
        // A damage cause without an entity gives "died from" plus the cause in lower case with
        // spaces, so ENTITY_EXPLOSION becomes "entity explosion".
        alice.setLastDamageCause(new EntityDamageEvent(EntityDamageEvent.DamageCause.ENTITY_EXPLOSION));
        run("give Alice 0 DIAMOND", "die Alice");
        // The causes are read from the printed entity list, so each death must leave an entity
        // that names its cause.
        assertHas(Bukkit.entities.toString(), "§cfell from a high place §8", "§cwas slain by Bob §8",
                "§cwas killed by Cave Spider §8", "§cdied §8", "§cwas killed by Shelob §8", "§cdied from entity explosion §8");
    }
}
