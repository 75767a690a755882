// Stand-in for the Bukkit server API (not the real server): a flat world, stone below y 64 unless set.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.profile.PlayerProfile;

public final class World {
    public enum Environment { NORMAL, NETHER }

    private final String name;
    private final Environment environment;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, PlayerProfile> skins = new HashMap<>();
    /** What spawnParticle was asked for, as "TYPE xCOUNT". */
    public final List<String> particles = new ArrayList<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The highest block that is not air. */
    public Block getHighestBlockAt(int x, int z) {
        int y = 319;
        while (y > -64 && getType(x, y, z) == Material.AIR) {
            y--;
        }
        return getBlockAt(x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(key(x, y, z), type);
        skins.remove(key(x, y, z));
    }

    public PlayerProfile getSkin(int x, int y, int z) {
        return skins.get(key(x, y, z));
    }

    public void setSkin(int x, int y, int z, PlayerProfile profile) {
        skins.put(key(x, y, z), profile);
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return type == EntityType.ARMOR_STAND ? new ArmorStand(location) : new Entity(type, location);
    }

    /** No physics here: the item lies exactly where it was dropped. */
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Bukkit instead offsets the item by a small random amount.
        return new Item(location, item);
    }

    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<T> type, Location center, double radius) {
        List<T> found = new ArrayList<>();
        for (Entity entity : Bukkit.entities) {
            if (type.isInstance(entity) && entity.getWorld() == this
                    && entity.getLocation().distanceSquared(center) <= radius * radius) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * This stub records only the kind and count and ignores location, offsets and extra, where
     * Bukkit shows the particles to nearby players.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        particles.add(particle + " x" + count);
    }
}
