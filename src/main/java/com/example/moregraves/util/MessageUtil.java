/*
 * Static helper, not instantiable, that translates '&' colour codes in message text.
 */
package com.example.moregraves.util;

import org.bukkit.ChatColor;

public final class MessageUtil {
    private MessageUtil() {
    }

    /** Turns the '&' colour codes into the server's colour codes. */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
