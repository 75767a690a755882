// Stand-in for the Bukkit server API (not the real server): an item's name, lore and flags.
package org.bukkit.inventory.meta;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Set<ItemFlag> flags = Set.of();

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    public void addItemFlags(ItemFlag... added) {
        EnumSet<ItemFlag> all = EnumSet.noneOf(ItemFlag.class);
        all.addAll(flags);
        all.addAll(List.of(added));
        flags = Set.copyOf(all);
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    /** Adds the name and lore to an item's saved map; flags and lodestones are not saved here. */
    public void serialize(Map<String, Object> map) {
        if (displayName != null) {
            map.put("name", displayName);
        }
        if (lore != null) {
            map.put("lore", lore);
        }
    }

    /** Reads what serialize wrote; false when the map holds none of it. */
    public boolean deserialize(Map<?, ?> map) {
        displayName = (String) map.get("name");
        if (map.get("lore") instanceof List<?> saved) {
            lore = saved.stream().map(String::valueOf).toList();
        }
        return displayName != null || lore != null;
    }

    @Override
    public String toString() {
        return (displayName == null ? "" : " \"" + displayName + "\"") + (lore == null ? "" : " " + lore);
    }
}
