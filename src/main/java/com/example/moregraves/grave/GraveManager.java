/*
 * Keeps player death graves. When a player dies, createGrave copies the inventory into a
 * GraveRecord, places a head block (and an optional marker block above it) at a nearby safe spot,
 * and writes every record to graves.yml. A repeating tick refreshes each grave's floating
 * armor-stand countdown and particles. Once a grave's expiry time passes, the tick drops its items
 * on the spot and removes it. Players can take their items back, view them in a 54-slot preview,
 * or get a lodestone compass aimed at the grave. The graves map holds the records; holograms,
 * preview viewers and pending compasses are side maps keyed to grave ids, and removeGrave prunes
 * all of them before saving.
 */
package com.example.moregraves.grave;

import com.example.moregraves.MoreGravesPlugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class GraveManager {
    /**
     * Slot count of getStorageContents; cloneFixed and readFixedItems pad or cut arrays to this
     * size, so every record holds exactly 36 storage entries, null for empty slots.
     */
    private static final int STORAGE_SLOTS = 36;
    /**
     * Armor is kept in getArmorContents order; buildPreviewContents shows it from index 3 down to
     * index 0.
     */
    private static final int ARMOR_SLOTS = 4;
    /**
     * Keys are lowercase because configured styles are lowercased before lookup. "tombstone" is
     * the fallback in getHeadTextureUrl, pickHeadStyle and getConfiguredHeadStyles, so that key
     * must stay.
     */
    private static final Map<String, String> HEAD_STYLES = Map.of(
            "tombstone", "http://textures.minecraft.net/texture/114f1e163335cd1b232747610329496286aa7d727d82dad22f79844c1a59f526",
            "grave", "http://textures.minecraft.net/texture/b7cab56c82cb81bdb9979a464bc9d3ba3e6722ba122cf6c52873010a2b59aefe",
            "dark", "http://textures.minecraft.net/texture/29f27773f08dcc685473a21f6476feb6aad89ac24a13f04ef63692b9ac9fea90"
    );

    private final MoreGravesPlugin plugin;
    private final File gravesFile;
    private final YamlConfiguration gravesConfig;
    /**
     * Record id to record; every lookup, tick and save works from this map.
     */
    private final Map<UUID, GraveRecord> graves = new HashMap<>();
    /**
     * Grave id to the UUID of its armor-stand entity; the entity may be gone, and
     * cleanupOrphanedHolograms prunes such entries each tick.
     */
    private final Map<UUID, UUID> holograms = new HashMap<>();
    /**
     * Viewer player id to grave id, one entry per player, so opening a second preview replaces the
     * first entry.
     */
    private final Map<UUID, UUID> openInventoryViewers = new HashMap<>();
    /**
     * Player id to the grave whose compass is still owed; createGrave overwrites any older entry,
     * and givePendingCompass consumes it.
     */
    private final Map<UUID, UUID> pendingCompasses = new HashMap<>();
    /**
     * graves.yml keys that loadAll could not load because their world is absent; saveAll leaves
     * these sections as they are.
     */
    private final Set<String> skippedGraves = new HashSet<>();

    /**
     * Null until startTasks runs; shutdown and reload check for that.
     */
    private BukkitTask tickerTask;

    public GraveManager(MoreGravesPlugin plugin) {
        this.plugin = plugin;
        this.gravesFile = new File(plugin.getDataFolder(), "graves.yml");
        // graves.yml is read from disk only here; later loadAll calls read this in-memory config,
        // which saveAll keeps up to date.
        this.gravesConfig = YamlConfiguration.loadConfiguration(gravesFile);
    }

    public void startTasks() {
        // The interval is clamped to at least 20 ticks, so a configured 5 becomes 20 and 100 stays
        // 100; it serves as both the first delay and the period.
        long interval = Math.max(20L, plugin.getConfig().getLong("grave.update-interval-ticks", 20L));
        tickerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
    }

    public void shutdown() {
        // The ticker is cancelled first so no tick respawns holograms after clearHolograms has
        // removed them.
        if (tickerTask != null) {
            tickerTask.cancel();
        }
        clearHolograms();
        saveAll();
    }

    public void reload() {
        // Reloads config.yml, rebuilds graves from gravesConfig, then restarts the ticker so a
        // changed interval takes effect.
        plugin.reloadConfig();
        loadAll();
        if (tickerTask != null) {
            tickerTask.cancel();
        }
        startTasks();
    }

    /**
     * Missing file: writes an empty file and starts with no graves. Graves whose world is not
     * loaded are skipped with a warning and stay in graves.yml.
     */
    public void loadAll() {
        // Removes the entities of the previous load before the maps are emptied; otherwise their
        // ids would be lost while the stands stayed in the world.
        clearHolograms();
        graves.clear();
        skippedGraves.clear();
        if (!gravesFile.exists()) {
            // With graves empty, saveAll just writes the current gravesConfig contents, which
            // creates the file.
            saveAll();
            return;
        }

        ConfigurationSection section = gravesConfig.getConfigurationSection("graves");
        if (section == null) {
            return;
        }

        // Each top-level key is a grave id; getKeys(false) skips the nested fields.
        for (String key : section.getKeys(false)) {
            ConfigurationSection graveSection = section.getConfigurationSection(key);
            if (graveSection == null) {
                continue;
            }
            World world = getWorld(graveSection.getString("world"));
            if (world == null) {
                plugin.getLogger().warning("Skipped grave " + key + " because the world is missing.");
                skippedGraves.add(key);
                continue;
            }

            // Coordinates were saved as block integers, so these locations sit on block corners
            // with yaw and pitch zero.
            Location baseLocation = new Location(world,
                    graveSection.getDouble("base.x"),
                    graveSection.getDouble("base.y"),
                    graveSection.getDouble("base.z"));
            Location markerLocation = null;
            // A marker exists only if saveAll wrote the section, which it does only when the
            // record had a marker location.
            if (graveSection.isConfigurationSection("marker")) {
                markerLocation = new Location(world,
                        graveSection.getDouble("marker.x"),
                        graveSection.getDouble("marker.y"),
                        graveSection.getDouble("marker.z"));
            }

            // A key that is not a UUID, or a missing owner-id, throws here and ends the loop for
            // the remaining keys.
            GraveRecord record = new GraveRecord(
                    UUID.fromString(key),
                    UUID.fromString(Objects.requireNonNull(graveSection.getString("owner-id"))),
                    graveSection.getString("owner-name", "Unknown"),
                    baseLocation,
                    markerLocation,
                    readFixedItems(graveSection, "storage", STORAGE_SLOTS),
                    readFixedItems(graveSection, "armor", ARMOR_SLOTS),
                    graveSection.getItemStack("offhand"),
                    graveSection.getString("head-style", "tombstone"),
                    graveSection.getString("death-cause", "Onbekend"),
                    graveSection.getInt("stored-experience"),
                    graveSection.getLong("created-at"),
                    graveSection.getLong("expires-at")
            );
            graves.put(record.id(), record);
            // Blocks are placed again in case they changed while the plugin was not running; then
            // a hologram is spawned, since stands are not saved with the world.
            ensureStructure(record);
            spawnOrRefreshHologram(record);
        }
    }

    public void saveAll() {
        // Clears every grave but those loadAll skipped, so removed graves disappear and skipped ones
        // keep their items; every save rewrites all loaded graves.
        ConfigurationSection section = gravesConfig.getConfigurationSection("graves");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (!skippedGraves.contains(key)) {
                    section.set(key, null);
                }
            }
        }

        // Every loaded grave is rewritten in full each time.
        for (GraveRecord grave : graves.values()) {
            String path = "graves." + grave.id();
            gravesConfig.set(path + ".owner-id", grave.ownerId().toString());
            gravesConfig.set(path + ".owner-name", grave.ownerName());
            // The world is never null here, because loadAll and createGrave only keep records
            // whose world exists.
            gravesConfig.set(path + ".world", grave.baseLocation().getWorld().getName());
            gravesConfig.set(path + ".base.x", grave.baseLocation().getBlockX());
            gravesConfig.set(path + ".base.y", grave.baseLocation().getBlockY());
            gravesConfig.set(path + ".base.z", grave.baseLocation().getBlockZ());
            if (grave.markerLocation() != null) {
                gravesConfig.set(path + ".marker.x", grave.markerLocation().getBlockX());
                gravesConfig.set(path + ".marker.y", grave.markerLocation().getBlockY());
                gravesConfig.set(path + ".marker.z", grave.markerLocation().getBlockZ());
            } else {
                gravesConfig.set(path + ".marker", null);
            }
            gravesConfig.set(path + ".created-at", grave.createdAtEpochSecond());
            gravesConfig.set(path + ".expires-at", grave.expiresAtEpochSecond());
            // Lists, not arrays: getList in readFixedItems reads only lists. Empty slots stay null.
            gravesConfig.set(path + ".storage", Arrays.asList(grave.storageContents()));
            gravesConfig.set(path + ".armor", Arrays.asList(grave.armorContents()));
            gravesConfig.set(path + ".offhand", grave.offHand());
            gravesConfig.set(path + ".head-style", grave.headStyle());
            gravesConfig.set(path + ".death-cause", grave.deathCause());
            gravesConfig.set(path + ".stored-experience", grave.storedExperience());
        }

        // A failed write is only logged; the in-memory graves are kept and the next save tries
        // again.
        try {
            gravesConfig.save(gravesFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save graves.yml: " + exception.getMessage());
        }
    }

    /**
     * Linear scan over all graves that matches either the base block or the marker block; if
     * several match, the first in HashMap order wins.
     */
    public Optional<GraveRecord> getByLocation(Location location) {
        return graves.values().stream()
                .filter(grave -> sameBlock(grave.baseLocation(), location)
                        || (grave.markerLocation() != null && sameBlock(grave.markerLocation(), location)))
                .findFirst();
    }

    /**
     * Returns false, leaving the inventory untouched, when there is nothing to store or no usable
     * spot; returns true once the items are moved into a grave.
     */
    public boolean createGrave(Player player, Location deathLocation, String deathMessage, int rawExperience) {
        PlayerInventory inventory = player.getInventory();
        // Clones are taken before inventory.clear(), so the record owns copies that later
        // inventory changes cannot reach.
        ItemStack[] storage = cloneFixed(inventory.getStorageContents(), STORAGE_SLOTS);
        ItemStack[] armor = cloneFixed(inventory.getArmorContents(), ARMOR_SLOTS);
        ItemStack offHand = cloneItem(inventory.getItemInOffHand());
        if (isCompletelyEmpty(storage, armor, offHand)) {
            return false;
        }

        Location baseLocation = findPlacementLocation(deathLocation).orElse(null);
        if (baseLocation == null) {
            return false;
        }

        Location markerLocation = findMarkerLocation(baseLocation);
        long createdAt = Instant.now().getEpochSecond();
        // Lifetime defaults to 10800 s (3 h) and never goes below 60 s; for example, createdAt
        // 1000 gives expiresAt 11800.
        long lifetime = Math.max(60L, plugin.getConfig().getLong("grave.lifetime-seconds", 60L * 60L * 3L));
        String headStyle = pickHeadStyle();
        GraveRecord record = new GraveRecord(UUID.randomUUID(), player.getUniqueId(), player.getName(), baseLocation,
            markerLocation, storage, armor, offHand, headStyle, deathMessage, rawExperience, createdAt, createdAt + lifetime);

        // The record is stored and saved to disk before the inventory is cleared, so the items are
        // on file before they leave the player.
        graves.put(record.id(), record);
        placeStructure(record);
        saveAll();
        spawnOrRefreshHologram(record);
        inventory.clear();
        // The compass is not handed out yet; givePendingCompass gives it to the player on a later
        // call.
        pendingCompasses.put(player.getUniqueId(), record.id());
        player.sendMessage(message(player, "grave.compass"));
        player.sendMessage(message(player, "grave.created", Map.of(
            "world", baseLocation.getWorld().getName(),
            "x", Integer.toString(baseLocation.getBlockX()),
            "y", Integer.toString(baseLocation.getBlockY()),
            "z", Integer.toString(baseLocation.getBlockZ())
        )));
        return true;
    }

    /**
     * With only-owner-can-open set to false, anyone may open; otherwise only the owner or holders
     * of moregraves.open.others may.
     */
    public boolean canOpen(Player player, GraveRecord grave) {
        if (!plugin.getConfig().getBoolean("grave.only-owner-can-open", true)) {
            return true;
        }
        return player.getUniqueId().equals(grave.ownerId()) || player.hasPermission("moregraves.open.others");
    }

    public void notifyDenied(Player player) {
        player.sendMessage(message(player, "grave.open-denied"));
    }

    /**
     * Returns false only when no grave sits at the block. A denied attempt still returns true, so
     * callers can treat the block as handled.
     */
    public boolean restoreGrave(Player player, Location blockLocation) {
        Optional<GraveRecord> found = getByLocation(blockLocation);
        if (found.isEmpty()) {
            return false;
        }

        GraveRecord grave = found.get();
        if (!canOpen(player, grave)) {
            notifyDenied(player);
            return true;
        }

        restoreToPlayer(player, grave);
        // removeGrave clears the blocks, removes the hologram and compasses, and saves.
        removeGrave(grave, false, true);
        player.sendMessage(message(player, "grave.restored"));
        return true;
    }

    public boolean openGravePreview(Player player, Location blockLocation) {
        Optional<GraveRecord> found = getByLocation(blockLocation);
        if (found.isEmpty()) {
            return false;
        }

        GraveRecord grave = found.get();
        if (!canOpen(player, grave)) {
            notifyDenied(player);
            return true;
        }

        // The title uses the default language, not the viewer's, and fills the owner's name into
        // %player%.
        Inventory inventory = Bukkit.createInventory(null, 54,
                message(plugin.getLanguageManager().getDefaultLanguage(), "grave.preview-title", Map.of("player", grave.ownerName())));
        // The preview holds clones, so changes made in that inventory never reach the record.
        ItemStack[] previewContents = buildPreviewContents(grave);
        for (int index = 0; index < previewContents.length && index < inventory.getSize(); index++) {
            inventory.setItem(index, previewContents[index]);
        }
        // The viewer is registered before the inventory opens, so isPreviewInventory already holds
        // true while it opens.
        openInventoryViewers.put(player.getUniqueId(), grave.id());
        player.openInventory(inventory);
        return true;
    }

    public void handlePreviewClose(Player player) {
        openInventoryViewers.remove(player.getUniqueId());
    }

    public boolean isPreviewInventory(Player player) {
        return openInventoryViewers.containsKey(player.getUniqueId());
    }

    public void givePendingCompass(Player player) {
        // remove() consumes the entry, so each compass is given at most once.
        UUID graveId = pendingCompasses.remove(player.getUniqueId());
        if (graveId == null) {
            return;
        }

        GraveRecord grave = graves.get(graveId);
        // The grave may have expired or been broken since death; then no compass is given.
        if (grave == null) {
            return;
        }

        giveCompass(player, grave);
    }

    public void breakGrave(Location blockLocation) {
        // Breaking a grave drops its items at the block and removes it, the same as expiry.
        getByLocation(blockLocation).ifPresent(this::dropAndRemove);
    }

    private void restoreToPlayer(Player player, GraveRecord grave) {
        PlayerInventory inventory = player.getInventory();
        // Compasses pointing at this grave are removed first, so dropCurrentInventory does not
        // throw them on the ground.
        removeMatchingCompasses(player, grave);
        // Whatever the player holds now is dropped at their feet, so the restored contents can
        // replace the slots fully.
        dropCurrentInventory(player, inventory);

        inventory.setStorageContents(cloneFixed(grave.storageContents(), STORAGE_SLOTS));
        inventory.setArmorContents(cloneFixed(grave.armorContents(), ARMOR_SLOTS));
        inventory.setItemInOffHand(cloneItem(grave.offHand()));

        // A second pass removes any compass for this grave that was stored in the grave itself.
        removeMatchingCompasses(player, grave);
        // Only half the stored experience comes back, rounded down: 125 gives 62, and a negative
        // value gives 0.
        player.giveExp(Math.max(0, grave.storedExperience() / 2));
        player.updateInventory();
    }

    private void dropCurrentInventory(Player player, PlayerInventory inventory) {
        dropItems(player.getLocation(), inventory.getStorageContents());
        dropItems(player.getLocation(), inventory.getArmorContents());
        dropItems(player.getLocation(), new ItemStack[]{inventory.getItemInOffHand()});
        inventory.clear();
    }

    private void dropRecordItems(GraveRecord grave) {
        // The offset centres the drop on the block and lifts it 0.4 above its floor.
        Location dropLocation = grave.baseLocation().clone().add(0.5, 0.4, 0.5);
        dropItems(dropLocation, grave.storageContents());
        dropItems(dropLocation, grave.armorContents());
        dropItems(dropLocation, new ItemStack[]{grave.offHand()});
    }

    private void dropItems(Location location, ItemStack[] contents) {
        for (ItemStack item : contents) {
            // Null and AIR entries are empty slots and are skipped.
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            Item dropped = location.getWorld().dropItemNaturally(location, item.clone());
            // A small upward velocity replaces the random scatter of dropItemNaturally, so items
            // stay near the spot.
            dropped.setVelocity(new Vector(0.0, 0.10, 0.0));
        }
    }

    private void tick() {
        // Runs first so stale stands are gone before the refresh below spawns new ones.
        cleanupOrphanedHolograms();
        long now = Instant.now().getEpochSecond();
        // Iterates a sorted snapshot because dropAndRemove removes entries from graves during the
        // loop; earliest expiry is handled first.
        for (GraveRecord grave : graves.values().stream()
                .sorted(Comparator.comparingLong(GraveRecord::expiresAtEpochSecond))
                .toList()) {
            // A grave counts as expired at its exact expiry second, since the test is <=.
            if (grave.expiresAtEpochSecond() <= now) {
                dropAndRemove(grave);
                continue;
            }
            spawnOrRefreshHologram(grave);
            spawnParticles(grave);
        }
    }

    /**
     * Used both for expiry and for a broken block; either way the owner is told if online and
     * everyone gets the expired broadcast in the default language.
     */
    private void dropAndRemove(GraveRecord grave) {
        dropRecordItems(grave);

        Player ownerPlayer = Bukkit.getPlayer(grave.ownerId());
        if (ownerPlayer != null && ownerPlayer.isOnline()) {
            ownerPlayer.sendMessage(message(ownerPlayer, "grave.broken"));
        }

        Bukkit.broadcastMessage(message(
            plugin.getLanguageManager().getDefaultLanguage(),
            "grave.expired", Map.of("player", grave.ownerName())));
        removeGrave(grave, false, true);
    }

    private void removeGrave(GraveRecord grave, boolean silent, boolean clearBlocks) {
        // The tracked stand is removed, then any untracked stands near the grave that carry the
        // owner's name.
        removeHologram(grave.id());
        cleanupNearbyHolograms(grave);
        graves.remove(grave.id());
        // Side maps are pruned so no preview viewer or pending compass points at a grave that no
        // longer exists.
        openInventoryViewers.entrySet().removeIf(entry -> entry.getValue().equals(grave.id()));
        pendingCompasses.entrySet().removeIf(entry -> entry.getValue().equals(grave.id()));

        // Compasses are only removed from an online owner; other players' copies stay.
        Player ownerPlayer = Bukkit.getPlayer(grave.ownerId());
        if (ownerPlayer != null && ownerPlayer.isOnline()) {
            removeMatchingCompasses(ownerPlayer, grave);
        }

        if (clearBlocks) {
            // clearStructure only removes blocks that still match the configured materials.
            clearStructure(grave);
        }

        saveAll();

        if (!silent) {
            plugin.getLogger().info("Removed grave " + grave.id() + " for " + grave.ownerName());
        }
    }

    private void placeStructure(GraveRecord grave) {
        applyBaseBlock(grave.baseLocation().getBlock(), grave.headStyle());

        if (grave.markerLocation() != null) {
            // Physics is off so the marker block does not update its neighbours or get dropped by
            // them.
            grave.markerLocation().getBlock().setType(getMarkerMaterial(), false);
        }
    }

    private void ensureStructure(GraveRecord grave) {
        // For player heads applyBaseBlock always rewrites the block and texture; for other
        // materials it changes the block only if it differs.
        applyBaseBlock(grave.baseLocation().getBlock(), grave.headStyle());

        if (grave.markerLocation() != null && grave.markerLocation().getBlock().getType() != getMarkerMaterial()) {
            grave.markerLocation().getBlock().setType(getMarkerMaterial(), false);
        }
    }

    private void clearStructure(GraveRecord grave) {
        // Blocks are only cleared while they still match, so a block that was replaced by
        // something else is left alone.
        if (grave.baseLocation().getBlock().getType() == getBaseMaterial()) {
            grave.baseLocation().getBlock().setType(Material.AIR, false);
        }
        if (grave.markerLocation() != null && grave.markerLocation().getBlock().getType() != Material.AIR
                && grave.markerLocation().getBlock().getType() == getMarkerMaterial()) {
            grave.markerLocation().getBlock().setType(Material.AIR, false);
        }
    }

    /**
     * Collects candidates and returns the usable one closest to the exact death point, or an empty
     * Optional if none qualifies.
     */
    private Optional<Location> findPlacementLocation(Location deathLocation) {
        // With the default radius of 3 the box is 7 by 7 columns over 5 layers, giving 245
        // candidates, plus 49 column tops, 294 in all.
        int radius = Math.max(1, plugin.getConfig().getInt("grave.search-radius", 3));
        List<Location> candidates = new ArrayList<>();
        World world = deathLocation.getWorld();
        int originX = deathLocation.getBlockX();
        int originY = deathLocation.getBlockY();
        int originZ = deathLocation.getBlockZ();

        for (int y = -2; y <= 2; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    candidates.add(new Location(world, originX + x, originY + y, originZ + z));
                }
            }
        }

        // One extra candidate per column sits just above the highest block, which covers deaths
        // far above or below the ground, such as in the void or in deep water.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                Block topBlock = world.getHighestBlockAt(originX + x, originZ + z);
                candidates.add(topBlock.getLocation().add(0.0, 1.0, 0.0));
            }
        }

        // Candidates are block corners, while the death point keeps its fractions, so distances
        // are measured to the precise death spot.
        return candidates.stream()
                .filter(this::isUsableSpot)
            .min(Comparator.comparingDouble(location -> location.distanceSquared(deathLocation)));
    }

    private boolean isUsableSpot(Location candidate) {
        // In the nether, spots at y 127 and above are refused, which keeps graves off the roof.
        if (candidate.getWorld().getEnvironment() == World.Environment.NETHER && candidate.getBlockY() >= 127) {
            return false;
        }

        Block target = candidate.getBlock();
        Block headroom = candidate.clone().add(0.0, 1.0, 0.0).getBlock();
        Block below = candidate.clone().add(0.0, -1.0, 0.0).getBlock();
        // The grave block and the block above it must be empty or passable, and the block below
        // must be solid and not a liquid or fire.
        if (!(target.isEmpty() || target.isPassable())) {
            return false;
        }
        if (!(headroom.isEmpty() || headroom.isPassable())) {
            return false;
        }
        if (!below.getType().isSolid()) {
            return false;
        }
        return below.getType() != Material.LAVA
                && below.getType() != Material.WATER
                && below.getType() != Material.FIRE
                && below.getType() != Material.SOUL_FIRE;
    }

    private Location findMarkerLocation(Location baseLocation) {
        Material marker = getMarkerMaterial();
        // AIR, the default, means markers are turned off.
        if (marker == Material.AIR) {
            return null;
        }

        Location markerLocation = baseLocation.clone().add(0.0, 1.0, 0.0);
        // A blocked space above the base yields no marker; the grave still works with just the
        // base block.
        if (!(markerLocation.getBlock().isEmpty() || markerLocation.getBlock().isPassable())) {
            return null;
        }
        return markerLocation;
    }

    private void spawnOrRefreshHologram(GraveRecord grave) {
        ArmorStand armorStand = null;
        UUID existingId = holograms.get(grave.id());
        // An existing stand is reused only if its entity can still be found and is an armor stand;
        // otherwise a new one is spawned.
        if (existingId != null && Bukkit.getEntity(existingId) instanceof ArmorStand hologram) {
            armorStand = hologram;
        }

        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.7);
        Location hologramLocation = grave.baseLocation().clone().add(0.5, height, 0.5);

        // Invisible, small, gravity-free marker stands show only their name. Non-persistent stands
        // are not saved with the chunk, which is why loadAll and the tick spawn them again.
        if (armorStand == null) {
            armorStand = (ArmorStand) grave.baseLocation().getWorld().spawnEntity(hologramLocation, EntityType.ARMOR_STAND);
            armorStand.setVisible(false);
            armorStand.setGravity(false);
            armorStand.setMarker(true);
            armorStand.setSmall(true);
            armorStand.setCustomNameVisible(true);
            armorStand.setInvulnerable(true);
            armorStand.setPersistent(false);
            holograms.put(grave.id(), armorStand.getUniqueId());
        } else {
            armorStand.teleport(hologramLocation);
        }

        // The name is rewritten on every tick so the countdown stays current.
        armorStand.setCustomName(buildHologramText(grave));
    }

    private String buildHologramText(GraveRecord grave) {
        // Clamped at zero so an overdue grave shows 00:00:00. Example: 3725 s left gives 1 h, 2
        // min, 5 s, shown as "01:02:05"; hours are not capped at 24.
        long remainingSeconds = Math.max(0L, grave.expiresAtEpochSecond() - Instant.now().getEpochSecond());
        long hours = remainingSeconds / 3600L;
        long minutes = (remainingSeconds % 3600L) / 60L;
        long seconds = remainingSeconds % 60L;
        return message(plugin.getLanguageManager().getDefaultLanguage(), "grave.hologram", Map.of(
            "player", grave.ownerName(),
            "cause", grave.deathCause(),
            "time", String.format("%02d:%02d:%02d", hours, minutes, seconds)
        ));
    }

    private void clearHolograms() {
        Iterator<UUID> iterator = holograms.values().iterator();
        while (iterator.hasNext()) {
            UUID uuid = iterator.next();
            // getEntity can return null, for example for an unloaded stand; the map entry is
            // dropped anyway.
            if (uuid != null && Bukkit.getEntity(uuid) != null) {
                Bukkit.getEntity(uuid).remove();
            }
            iterator.remove();
        }
    }

    private void removeHologram(UUID graveId) {
        UUID hologramId = holograms.remove(graveId);
        if (hologramId != null && Bukkit.getEntity(hologramId) != null) {
            Bukkit.getEntity(hologramId).remove();
        }
    }

    /**
     * Three cases are handled. If the grave is gone, the stand is removed with its entry. If the
     * entity is missing or not a stand, only the entry goes, and the same tick's refresh spawns a
     * new stand. If the stand has drifted, it is removed and respawned.
     */
    private void cleanupOrphanedHolograms() {
        Iterator<Map.Entry<UUID, UUID>> iterator = holograms.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> entry = iterator.next();
            GraveRecord grave = graves.get(entry.getKey());
            if (grave == null) {
                Entity entity = Bukkit.getEntity(entry.getValue());
                if (entity != null) {
                    entity.remove();
                }
                iterator.remove();
                continue;
            }

            Entity entity = Bukkit.getEntity(entry.getValue());
            if (!(entity instanceof ArmorStand stand)) {
                iterator.remove();
                continue;
            }

            if (!isExpectedHologramSpot(grave, stand.getLocation())) {
                stand.remove();
                iterator.remove();
            }
        }
    }

    /**
     * Catches stands with a visible name within 1.2 blocks whose name contains the owner's name,
     * including stands that are not tracked in the holograms map.
     */
    private void cleanupNearbyHolograms(GraveRecord grave) {
        Location center = grave.baseLocation();
        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.55);
        Location hologramLocation = center.clone().add(0.5, height, 0.5);

        for (ArmorStand stand : center.getWorld().getNearbyEntitiesByType(ArmorStand.class, hologramLocation, 1.2)) {
            if (!stand.isCustomNameVisible()) {
                continue;
            }

            String customName = stand.getCustomName();
            if (customName == null || !customName.contains(grave.ownerName())) {
                continue;
            }

            stand.remove();
        }
    }

    /**
     * A stand passes if it is within 0.5 blocks (squared 0.25). With the height key unset,
     * spawning uses 1.7 and this check uses 1.55; that 0.15 gap squares to 0.0225, so a stand at
     * its spawn point passes.
     */
    private boolean isExpectedHologramSpot(GraveRecord grave, Location location) {
        Location center = grave.baseLocation();
        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.55);
        Location hologramLocation = center.clone().add(0.5, height, 0.5);
        return hologramLocation.getWorld().equals(location.getWorld())
                && hologramLocation.distanceSquared(location) < 0.25;
    }

    /**
     * With use-custom-head set (the default), heads are always used; otherwise grave.block is
     * used, falling back to a wither skeleton skull when the name is unknown or not a block.
     */
    private Material getBaseMaterial() {
        if (plugin.getConfig().getBoolean("grave.use-custom-head", true)) {
            return Material.PLAYER_HEAD;
        }

        Material configured = Material.matchMaterial(plugin.getConfig().getString("grave.block", Material.WITHER_SKELETON_SKULL.name()));
        if (configured == null || !configured.isBlock()) {
            return Material.WITHER_SKELETON_SKULL;
        }
        return configured;
    }

    private Material getMarkerMaterial() {
        // An unknown name or a non-block material counts as AIR, which turns markers off.
        Material configured = Material.matchMaterial(plugin.getConfig().getString("grave.marker-block", Material.AIR.name()));
        if (configured == null || !configured.isBlock()) {
            return Material.AIR;
        }
        return configured;
    }

    private World getWorld(String worldName) {
        return worldName == null ? null : Bukkit.getWorld(worldName);
    }

    /**
     * Always returns an array of the given size: a missing key or a short list leaves null slots,
     * extra entries are ignored, and any value that is not an ItemStack stays null.
     */
    private ItemStack[] readFixedItems(ConfigurationSection section, String key, int size) {
        ItemStack[] contents = new ItemStack[size];
        List<?> list = section.getList(key, List.of());
        for (int index = 0; index < size && index < list.size(); index++) {
            Object value = list.get(index);
            if (value instanceof ItemStack itemStack) {
                contents[index] = itemStack;
            }
        }
        return contents;
    }

    /**
     * Compares worlds first, then block coordinates, so fractional offsets such as +0.5 do not
     * matter.
     */
    private boolean sameBlock(Location first, Location second) {
        return first.getWorld().equals(second.getWorld())
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Pads with null or cuts the source to the given size, cloning each item.
     */
    private ItemStack[] cloneFixed(ItemStack[] source, int size) {
        ItemStack[] result = new ItemStack[size];
        for (int index = 0; index < size && index < source.length; index++) {
            result[index] = cloneItem(source[index]);
        }
        return result;
    }

    private ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * Layout of the 54 slots: storage index i goes to slot i (0 to 35); slots 36 to 44 stay empty;
     * slots 45 to 48 show armor indices 3 down to 0; slot 49 holds the off-hand.
     */
    private ItemStack[] buildPreviewContents(GraveRecord grave) {
        ItemStack[] contents = new ItemStack[54];

        for (int index = 0; index < grave.storageContents().length && index < STORAGE_SLOTS; index++) {
            contents[index] = cloneItem(grave.storageContents()[index]);
        }

        contents[45] = cloneItem(grave.armorContents().length > 3 ? grave.armorContents()[3] : null);
        contents[46] = cloneItem(grave.armorContents().length > 2 ? grave.armorContents()[2] : null);
        contents[47] = cloneItem(grave.armorContents().length > 1 ? grave.armorContents()[1] : null);
        contents[48] = cloneItem(grave.armorContents().length > 0 ? grave.armorContents()[0] : null);
        contents[49] = cloneItem(grave.offHand());
        return contents;
    }

    private void giveCompass(Player player, GraveRecord grave) {
        ItemStack compass = new ItemStack(Material.COMPASS);
        if (compass.getItemMeta() instanceof CompassMeta meta) {
            meta.setDisplayName(message(player, "grave.compass-item-name"));
            meta.setLore(List.of(
                    message(player, "grave.compass-item-lore"),
                    message(player, "grave.compass-item-location", Map.of(
                            "x", Integer.toString(grave.baseLocation().getBlockX()),
                            "y", Integer.toString(grave.baseLocation().getBlockY()),
                            "z", Integer.toString(grave.baseLocation().getBlockZ())
                    ))));
            // The lodestone is the base block with tracking off, so the compass points there
            // without a real lodestone. removeMatchingCompasses relies on this position to find
            // the compass again.
            meta.setLodestone(grave.baseLocation());
            meta.setLodestoneTracked(false);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            compass.setItemMeta(meta);
            // If the inventory is full, the items that did not fit are dropped at the player's
            // feet.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(compass);
            if (!leftovers.isEmpty()) {
                leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            }
            return;
        }

        // If the item meta is not a CompassMeta, a plain compass is added without name or target.
        player.getInventory().addItem(compass);
    }

    private void removeMatchingCompasses(Player player, GraveRecord grave) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        // Any compass whose lodestone is this grave's base block is removed, whatever its name,
        // across every slot getContents returns.
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            if (item == null || item.getType() != Material.COMPASS) {
                continue;
            }
            if (!(item.getItemMeta() instanceof CompassMeta meta)) {
                continue;
            }

            Location tracked = meta.getLodestone();
            if (tracked == null || !sameBlock(tracked, grave.baseLocation())) {
                continue;
            }

            inventory.setItem(index, null);
        }

        // The off-hand is checked on its own as well.
        ItemStack offHand = inventory.getItemInOffHand();
        if (offHand != null && offHand.getType() == Material.COMPASS && offHand.getItemMeta() instanceof CompassMeta meta) {
            Location tracked = meta.getLodestone();
            if (tracked != null && sameBlock(tracked, grave.baseLocation())) {
                inventory.setItemInOffHand(null);
            }
        }

        player.updateInventory();
    }

    private void applyBaseBlock(Block block, String headStyle) {
        Material baseMaterial = getBaseMaterial();
        if (baseMaterial == Material.PLAYER_HEAD) {
            block.setType(Material.PLAYER_HEAD, false);
            if (block.getState() instanceof Skull skull) {
                String textureUrl = getHeadTextureUrl(headStyle);
                // The profile UUID is derived from the URL bytes, so each style always gets the
                // same profile id.
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8)));
                PlayerTextures textures = profile.getTextures();
                try {
                    // If the URL is malformed, the warning is logged and the block still gets
                    // update() below, but without a skin.
                    textures.setSkin(new URL(textureUrl));
                    profile.setTextures(textures);
                    skull.setOwnerProfile(profile);
                } catch (MalformedURLException exception) {
                    plugin.getLogger().warning("Invalid grave head texture URL: " + exception.getMessage());
                }
                // Forces the state onto the block and keeps physics off.
                skull.update(true, false);
            }
            return;
        }

        if (block.getType() != baseMaterial) {
            block.setType(baseMaterial, false);
        }
    }

    private void spawnParticles(GraveRecord grave) {
        if (!plugin.getConfig().getBoolean("grave.particles.enabled", true)) {
            return;
        }

        Particle particle;
        try {
            // The configured name is upper-cased before lookup; an unknown name falls back to
            // SOUL_FIRE_FLAME.
            particle = Particle.valueOf(plugin.getConfig().getString("grave.particles.type", "SOUL_FIRE_FLAME").toUpperCase());
        } catch (IllegalArgumentException exception) {
            particle = Particle.SOUL_FIRE_FLAME;
        }

        // Count is at least 1; spread and extra are at least 0.
        int count = Math.max(1, plugin.getConfig().getInt("grave.particles.count", 10));
        double spread = Math.max(0.0, plugin.getConfig().getDouble("grave.particles.spread", 0.28));
        double extra = Math.max(0.0, plugin.getConfig().getDouble("grave.particles.extra", 0.02));

        Location center = grave.baseLocation().clone().add(0.5, 0.45, 0.5);
        center.getWorld().spawnParticle(particle, center, count, spread, 0.2, spread, extra);
        // The second soul burst uses half the count but at least 2, so 10 gives 5 and 3 gives 2,
        // with spread scaled by 0.7 (0.28 becomes 0.196).
        center.getWorld().spawnParticle(Particle.SOUL, center.clone().add(0.0, 0.15, 0.0), Math.max(2, count / 2), spread * 0.7, 0.12, spread * 0.7, 0.0);
    }

    private String getHeadTextureUrl(String headStyle) {
        // A stored style with no texture, for example one hand-edited into graves.yml, falls back
        // to the tombstone texture.
        return HEAD_STYLES.getOrDefault(headStyle, HEAD_STYLES.get("tombstone"));
    }

    private String pickHeadStyle() {
        List<String> configuredStyles = getConfiguredHeadStyles();
        if (configuredStyles.isEmpty()) {
            return "tombstone";
        }
        // Picks uniformly at random from the configured list.
        return configuredStyles.get(ThreadLocalRandom.current().nextInt(configuredStyles.size()));
    }

    private List<String> getConfiguredHeadStyles() {
        // The set drops duplicates and keeps their first order. Example: head-styles
        // ["Dark","grave","dark"] with head-style unset gives [dark, grave, tombstone], since
        // head-style defaults to tombstone.
        LinkedHashSet<String> styles = new LinkedHashSet<>();

        for (String configuredStyle : plugin.getConfig().getStringList("grave.head-styles")) {
            String normalizedStyle = configuredStyle.toLowerCase();
            // Unknown names are dropped silently.
            if (HEAD_STYLES.containsKey(normalizedStyle)) {
                styles.add(normalizedStyle);
            }
        }

        String singleConfiguredStyle = plugin.getConfig().getString("grave.head-style", "tombstone");
        if (singleConfiguredStyle != null) {
            String normalizedStyle = singleConfiguredStyle.toLowerCase();
            if (HEAD_STYLES.containsKey(normalizedStyle)) {
                styles.add(normalizedStyle);
            }
        }

        if (styles.isEmpty()) {
            styles.add("tombstone");
        }

        return List.copyOf(styles);
    }

    /**
     * Null and AIR both count as empty; a single real item in any slot makes the grave worth
     * creating.
     */
    private boolean isCompletelyEmpty(ItemStack[] storage, ItemStack[] armor, ItemStack offHand) {
        for (ItemStack item : storage) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        for (ItemStack item : armor) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }
        return offHand == null || offHand.getType() == Material.AIR;
    }

    /**
     * Tries each source in turn: the death message without the player's name, then the killing
     * player, then an entity damager (custom name first, else its entity name or type), then the
     * damage cause, then "died".
     */
    public String formatDeathCause(Player player, String deathMessage) {
        if (deathMessage != null && !deathMessage.isBlank()) {
            // Example: "PlayerOne fell from a high place" becomes "fell from a high place". If the
            // stripped text is blank, the next source is tried.
            String stripped = stripPlayerPrefix(deathMessage, player);
            if (!stripped.isBlank()) {
                return stripped;
            }
        }

        Player killer = player.getKiller();
        if (killer != null) {
            return "was slain by " + killer.getName();
        }

        if (player.getLastDamageCause() instanceof EntityDamageByEntityEvent entityDamage) {
            String damagerName = entityDamage.getDamager().getName();
            String customName = entityDamage.getDamager().getCustomName();
            if (customName != null && !customName.isBlank()) {
                return "was killed by " + customName;
            }
            // A blank name, or one equal to "entity", is replaced by the prettified type, so
            // CAVE_SPIDER becomes "Cave Spider".
            return "was killed by " + prettifyName(damagerName, entityDamage.getDamager().getType().name());
        }

        EntityDamageEvent lastCause = player.getLastDamageCause();
        if (lastCause == null) {
            return "died";
        }

        return formatDamageCause(lastCause.getCause());
    }

    private String formatDamageCause(EntityDamageEvent.DamageCause cause) {
        if (cause == null) {
            return "died";
        }

        // Example: FALLING_BLOCK becomes "died from falling block"; empty parts from double
        // underscores are skipped.
        String[] parts = cause.name().toLowerCase().split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
        }
        return "died from " + builder;
    }

    /**
     * Resolves the key in the player's own language.
     */
    private String message(Player player, String key) {
        return plugin.getLanguageManager().getMessage(player, key);
    }

    private String message(Player player, String key, Map<String, String> placeholders) {
        return plugin.getLanguageManager().format(player, key, placeholders);
    }

    /**
     * Uses the given language and replaces each %key% with its value, so {"player": "Sam"} turns
     * "%player%'s grave" into "Sam's grave".
     */
    private String message(String language, String key, Map<String, String> placeholders) {
        String template = plugin.getLanguageManager().getMessage(language, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            template = template.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return template;
    }

    private String prettifyName(String name, String fallbackType) {
        // The name is kept as is unless it is missing, blank or the generic "entity".
        if (name == null || name.isBlank() || "entity".equalsIgnoreCase(name)) {
            String[] parts = fallbackType.toLowerCase().split("_");
            StringBuilder builder = new StringBuilder();
            for (String part : parts) {
                if (part.isEmpty()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            return builder.toString();
        }
        return name;
    }

    private String stripPlayerPrefix(String deathMessage, Player player) {
        // The display name is tried before the plain name. A match needs the name followed by a
        // space, so "Samuel fell" is not stripped for a player named "Sam".
        String[] names = {player.getDisplayName(), player.getName()};
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            if (deathMessage.startsWith(name + " ")) {
                return deathMessage.substring(name.length()).trim();
            }
            // A message that is only the name becomes "died".
            if (deathMessage.equals(name)) {
                return "died";
            }
        }
        return deathMessage;
    }
}
