// Stand-in for the Bukkit server API (not the real server): slots 0-35 storage, 36-39 boots to helmet, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public final class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(41, "inventory");
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(getContents(), 0, 36);
    }

    /**
     * An array longer than 36 runs on into the armor slots here, where Bukkit rejects it.
     */
    public void setStorageContents(ItemStack[] items) {
        for (int slot = 0; slot < items.length; slot++) {
            setItem(slot, items[slot]);
        }
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    public void setArmorContents(ItemStack[] items) {
        for (int index = 0; index < items.length; index++) {
            setItem(36 + index, items[index]);
        }
    }

    public ItemStack getItemInOffHand() {
        return getItem(40);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    /** Each item takes the first empty storage slot (no stacking); what finds none comes back by its index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int slot = Arrays.asList(getStorageContents()).indexOf(null);
            if (slot < 0) {
                leftovers.put(index, items[index]);
            } else {
                setItem(slot, items[index]);
            }
        }
        return leftovers;
    }
}
