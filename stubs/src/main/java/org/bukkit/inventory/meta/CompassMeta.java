// Stand-in for the Bukkit server API (not the real server): a compass that points at a lodestone.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public final class CompassMeta extends ItemMeta {
    private Location lodestone;
    private boolean lodestoneTracked = true;

    public Location getLodestone() {
        return lodestone == null ? null : lodestone.clone();
    }

    public void setLodestone(Location lodestone) {
        this.lodestone = lodestone == null ? null : lodestone.clone();
    }

    public void setLodestoneTracked(boolean tracked) {
        this.lodestoneTracked = tracked;
    }

    @Override
    public String toString() {
        return super.toString() + (lodestone == null ? "" : " -> " + lodestone) + (lodestoneTracked ? " (tracked)" : "");
    }
}
