// Stand-in for the Bukkit server API (not the real server): a configuration read from and saved to YAML
// through SnakeYAML. Item stacks are saved as maps marked "==" and read back as ItemStack.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                config.load(reader);
            } catch (IOException | RuntimeException exception) {
                Bukkit.print("[Server] SEVERE Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // Malformed YAML throws out of this method, whereas Bukkit logs the error and returns an
        // empty configuration.
        config.load(reader);
        return config;
    }

    private void load(Reader reader) {
        // A document whose top level is not a map loads nothing and reports nothing, where Bukkit
        // rejects it as invalid.
        if (new Yaml().load(reader) instanceof Map<?, ?> map) {
            read(this, map);
        }
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(toYaml(this)));
    }

    private static void read(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> section.set(String.valueOf(key), fromYaml(value)));
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (map.containsKey("==")) {
                // Any map holding "==" becomes an ItemStack whatever its value names; Bukkit looks
                // that value up among registered serializable classes.
                return ItemStack.deserialize(map);
            }
            ConfigurationSection section = new ConfigurationSection();
            read(section, map);
            return section;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::fromYaml).toList();
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.getValues(false).forEach((key, child) -> map.put(key, toYaml(child)));
            return map;
        }
        if (value instanceof ItemStack item) {
            return item.serialize();
        }
        if (value instanceof Object[] array) {
            return toYaml(Arrays.asList(array));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::toYaml).toList();
        }
        return value;
    }
}
