// Stand-in for the Bukkit server API (not the real server): an armor stand. Nothing draws or moves
// entities here, so its looks and physics settings are not kept.
package org.bukkit.entity;

import org.bukkit.Location;

public final class ArmorStand extends Entity {
    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    public void setVisible(boolean visible) {
    }

    public void setGravity(boolean gravity) {
    }

    public void setMarker(boolean marker) {
    }

    public void setSmall(boolean small) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setPersistent(boolean persistent) {
    }
}
