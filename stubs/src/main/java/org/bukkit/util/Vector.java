// Stand-in for the Bukkit server API (not the real server): a velocity, unused since nothing moves here.
package org.bukkit.util;

public final class Vector {
    public Vector(double x, double y, double z) {
    }
}
