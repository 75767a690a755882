// Stand-in for the Bukkit server API (not the real server): a player died; the server drops getDrops() afterwards.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's event, this one has no setDeathMessage, setKeepInventory or setKeepLevel.
 */
public final class PlayerDeathEvent extends Event {
    private final List<ItemStack> drops;
    private final String deathMessage;
    private int droppedExp;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player);
        this.drops = drops;
        this.droppedExp = droppedExp;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return getPlayer();
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(int droppedExp) {
        this.droppedExp = droppedExp;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
