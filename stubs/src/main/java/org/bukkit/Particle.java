// Stand-in for the Bukkit server API (not the real server): particle kinds.
package org.bukkit;

/**
 * Two kinds only in this stub, unlike Bukkit's long list.
 */
public enum Particle {
    SOUL_FIRE_FLAME, SOUL
}
