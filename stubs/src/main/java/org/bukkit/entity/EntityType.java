// Stand-in for the Bukkit server API (not the real server): entity kinds.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARMOR_STAND, DROPPED_ITEM, CAVE_SPIDER
}
