// Stand-in for the Bukkit server API (not the real server): a command from plugin.yml.
package org.bukkit.command;

public final class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
