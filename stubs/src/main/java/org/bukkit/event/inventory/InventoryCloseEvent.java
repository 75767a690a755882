// Stand-in for the Bukkit server API (not the real server): a player closes the open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class InventoryCloseEvent extends Event {
    public InventoryCloseEvent(Player player) {
        super(player);
    }
}
