// Stand-in for the Bukkit server API (not the real server): a view of one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.profile.PlayerProfile;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    /** There are no physics here, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    public boolean isEmpty() {
        return getType() == Material.AIR;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public BlockState getState() {
        return getType() == Material.PLAYER_HEAD ? new Skull(this) : new BlockState(this);
    }

    public PlayerProfile getSkin() {
        return world.getSkin(x, y, z);
    }

    void setSkin(PlayerProfile profile) {
        world.setSkin(x, y, z, profile);
    }
}
