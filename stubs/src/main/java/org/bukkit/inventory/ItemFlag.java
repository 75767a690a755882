// Stand-in for the Bukkit server API (not the real server): what an item's tooltip hides.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
