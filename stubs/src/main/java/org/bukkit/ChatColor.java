// Stand-in for the Bukkit server API (not the real server): colour codes in chat text.
package org.bukkit;

public final class ChatColor {
    private static final String CODES = "0123456789abcdefklmnorx";

    private ChatColor() {
    }

    /** Turns altChar plus a colour or format code into the section sign plus that code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            char code = Character.toLowerCase(chars[index + 1]);
            if (chars[index] == altChar && CODES.indexOf(code) >= 0) {
                chars[index] = '\u00a7';
                chars[index + 1] = code;
            }
        }
        return new String(chars);
    }
}
