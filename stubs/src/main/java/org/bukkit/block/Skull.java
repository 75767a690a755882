// Stand-in for the Bukkit server API (not the real server): a head block's state; update stores the profile.
package org.bukkit.block;

import org.bukkit.profile.PlayerProfile;

public final class Skull extends BlockState {
    private PlayerProfile profile;

    public Skull(Block block) {
        super(block);
        this.profile = block.getSkin();
    }

    public void setOwnerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    /**
     * This stub ignores force and always returns true; in Bukkit, an update without force fails
     * with false if the block's type has changed.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        block.setSkin(profile);
        return true;
    }
}
