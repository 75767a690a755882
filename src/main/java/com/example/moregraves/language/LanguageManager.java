/*
 * Keeps one YAML configuration per language, keyed by the file name without .yml, and turns
 * message keys into colour-translated text. load must run before any lookup, since the map starts
 * empty; it copies the bundled en and nl files that are missing and then reads every .yml file in
 * lang/. A lookup falls back from the player's language to the configured default, and then to the
 * key itself.
 */
package com.example.moregraves.language;

import com.example.moregraves.MoreGravesPlugin;
import com.example.moregraves.util.MessageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Messages from the lang/*.yml files of the data folder, one language per file name.
 */
public final class LanguageManager {
    private static final List<String> BUNDLED_LANGUAGES = List.of("en", "nl");

    private final MoreGravesPlugin plugin;
    private final Map<String, YamlConfiguration> languages = new HashMap<>();

    public LanguageManager(MoreGravesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Writes the bundled files that are missing, then reads every file in lang/. */
    public void load() {
        // Clearing first lets a reload drop a language whose file was deleted.
        languages.clear();
        File folder = new File(plugin.getDataFolder(), "lang");
        for (String language : BUNDLED_LANGUAGES) {
            // Only missing files are written, so edited copies in lang/ are kept.
            if (!new File(folder, language + ".yml").exists()) {
                plugin.saveResource("lang/" + language + ".yml", false);
            }
        }
        File[] files = folder.listFiles((directory, name) -> name.endsWith(".yml"));
        // listFiles gives null for a missing or unreadable folder, and every lookup then returns
        // the bare key.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Cuts off the four characters of .yml, so nl.yml is stored under nl.
            languages.put(file.getName().substring(0, file.getName().length() - 4), YamlConfiguration.loadConfiguration(file));
        }
    }

    public String getDefaultLanguage() {
        return plugin.getConfig().getString("language", "en");
    }

    /** Looks in the given language, then the default one; a key found in neither is returned as it is. */
    public String getMessage(String language, String key) {
        String text = null;
        if (languages.containsKey(language)) {
            text = languages.get(language).getString(key);
        }
        if (text == null && languages.containsKey(getDefaultLanguage())) {
            text = languages.get(getDefaultLanguage()).getString(key);
        }
        return MessageUtil.colorize(text == null ? key : text);
    }

    public String getMessage(Player player, String key) {
        return getMessage(getLanguage(player), key);
    }

    public String format(Player player, String key, Map<String, String> placeholders) {
        String text = getMessage(player, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Every occurrence of %key% is replaced after colorize has run, so '&' codes inside
            // the values are not translated.
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return text;
    }

    /** The locale's part before "_" (nl_nl gives nl) when that file is loaded, else the default. */
    private String getLanguage(Player player) {
        // en_US gives en; a locale without '_' is used whole.
        String language = player.getLocale().split("_")[0].toLowerCase();
        return languages.containsKey(language) ? language : getDefaultLanguage();
    }
}
