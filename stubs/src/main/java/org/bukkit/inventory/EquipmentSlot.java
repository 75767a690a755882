// Stand-in for the Bukkit server API (not the real server): the hand that clicked.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
