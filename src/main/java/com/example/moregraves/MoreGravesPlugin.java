/*
 * Plugin entry point: on enable it writes the default config if it is missing, loads the message
 * files, loads saved graves and starts GraveManager's tasks, and only then registers the listener,
 * so no event reaches a manager without its graves. On disable it shuts the manager down. The one
 * command, reload, refreshes messages and then graves, and answers in the sender's language.
 */
package com.example.moregraves;

import com.example.moregraves.grave.GraveManager;
import com.example.moregraves.language.LanguageManager;
import com.example.moregraves.listener.GraveListener;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MoreGravesPlugin extends JavaPlugin {
    private LanguageManager languageManager;
    private GraveManager graveManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        languageManager = new LanguageManager(this);
        languageManager.load();
        graveManager = new GraveManager(this);
        graveManager.loadAll();
        graveManager.startTasks();
        Bukkit.getPluginManager().registerEvents(new GraveListener(graveManager), this);
    }

    @Override
    public void onDisable() {
        graveManager.shutdown();
    }

    /** /moregraves reload; anything else returns false, so the server shows the usage. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            return false;
        }
        // Messages are reloaded first, so the confirmation below already comes from the new files.
        languageManager.load();
        graveManager.reload();
        // The console has no locale, so it gets the configured default language.
        sender.sendMessage(sender instanceof Player player
                ? languageManager.getMessage(player, "command.reloaded")
                : languageManager.getMessage(languageManager.getDefaultLanguage(), "command.reloaded"));
        return true;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }
}
