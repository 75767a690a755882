// Stand-in for the Bukkit server API (not the real server): the block and item types in use here.
package org.bukkit;

public enum Material {
    AIR(true, false), STONE(true, true), COBBLESTONE(true, true),
    WATER(true, false), LAVA(true, false), FIRE(true, false), SOUL_FIRE(true, false),
    PLAYER_HEAD(true, true), WITHER_SKELETON_SKULL(true, true),
    COMPASS(false, false), DIAMOND(false, false), BREAD(false, false), IRON_HELMET(false, false);

    private final boolean block;
    private final boolean solid;

    Material(boolean block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isSolid() {
        return solid;
    }

    /**
     * This stub only trims and upper-cases the name; Bukkit's matchMaterial also strips a
     * minecraft: prefix and turns spaces into underscores.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
