// Stand-in for the Bukkit server API (not the real server): an online player, with an offline-mode UUID.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public final class Player extends Entity implements CommandSender {
    private final String name;
    private final String locale;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<String> permissions = new HashSet<>();
    private Inventory openInventory;
    private boolean sneaking;
    private int totalExperience;
    private Player killer;
    private EntityDamageEvent lastDamageCause;

    public Player(String name, String locale, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, location);
        this.name = name;
        this.locale = locale;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.print("[" + name + "] " + message);
    }

    /** Only nodes given with addPermission; nobody is an operator here. */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Nothing to send to a client here. */
    public void updateInventory() {
    }

    public Inventory getOpenInventory() {
        // Null when nothing is open; Bukkit instead returns a view that is never null, the
        // player's own crafting view by default.
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    /**
     * Only the total changes here; Bukkit also advances the player's level and progress bar.
     */
    public void giveExp(int amount) {
        totalExperience += amount;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent lastDamageCause) {
        this.lastDamageCause = lastDamageCause;
    }
}
