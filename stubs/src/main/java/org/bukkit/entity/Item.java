// Stand-in for the Bukkit server API (not the real server): an item lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class Item extends Entity {
    private final ItemStack itemStack;

    public Item(Location location, ItemStack itemStack) {
        super(EntityType.DROPPED_ITEM, location);
        this.itemStack = itemStack;
    }

    /** Nothing moves here, so the velocity is not kept. */
    public void setVelocity(Vector velocity) {
    }

    @Override
    public String toString() {
        return super.toString() + " " + itemStack;
    }
}
