// Stand-in for the Bukkit server API (not the real server): a copy of a block's state.
package org.bukkit.block;

/**
 * This stub has no getType or update, unlike Bukkit's BlockState, which snapshots the block and
 * writes it back on update.
 */
public class BlockState {
    protected final Block block;

    public BlockState(Block block) {
        this.block = block;
    }
}
