// Stand-in for the Bukkit server API (not the real server): a dead player comes back.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit, no respawn location can be set.
 */
public final class PlayerRespawnEvent extends Event {
    public PlayerRespawnEvent(Player player) {
        super(player);
    }
}
