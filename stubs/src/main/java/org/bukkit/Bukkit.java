// Stand-in for the Bukkit server API (not the real server): one in-memory server, made anew at each start.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    public static final Map<String, World> worlds = new LinkedHashMap<>();
    public static final Map<UUID, Player> players = new LinkedHashMap<>();
    public static final List<Entity> entities = new ArrayList<>();
    /** Everything the server printed, so a console line can hand back what it caused. */
    public static final StringBuilder output = new StringBuilder();
    private static BukkitScheduler scheduler;
    private static PluginManager pluginManager;

    private Bukkit() {
    }

    public static void reset() {
        worlds.clear();
        players.clear();
        entities.clear();
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        scheduler = new BukkitScheduler();
        pluginManager = new PluginManager();
    }

    public static void print(String line) {
        System.out.println(line);
        output.append(line).append('\n');
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static World getWorld(String name) {
        return worlds.get(name);
    }

    /** Online players only. */
    public static Player getPlayer(UUID id) {
        return players.get(id);
    }

    public static Entity getEntity(UUID id) {
        return entities.stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * This stub only prints a "[broadcast]" line and returns nothing; Bukkit sends the message to
     * online players and the console and returns how many received it.
     */
    public static void broadcastMessage(String message) {
        print("[broadcast] " + message);
    }

    /**
     * owner is ignored in this stub, unlike Bukkit, where it becomes the inventory's holder.
     */
    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, title);
    }

    public static PlayerProfile createPlayerProfile(UUID id) {
        return new PlayerProfile(id);
    }
}
