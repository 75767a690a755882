// Stand-in for the Bukkit server API (not the real server): a click in an open inventory; cancelled moves nothing.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class InventoryClickEvent extends Event {
    public InventoryClickEvent(Player player) {
        super(player);
    }

    public Player getWhoClicked() {
        return getPlayer();
    }
}
