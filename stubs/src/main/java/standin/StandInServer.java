// Stand-in for the Minecraft server that hosts the plug-in (not the real server): it loads the plug-in
// from plugin.yml, enables it and runs console lines against the in-memory world of the stand-in API.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    private final YamlConfiguration description;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            Bukkit.print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Starts a new server whose plug-in comes from the plugin.yml that loader holds. */
    public StandInServer(ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        Bukkit.reset();
        try (Reader reader = new InputStreamReader(Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"),
                "no plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        } catch (java.io.IOException exception) {
            throw new IllegalStateException(exception);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        String name = description.getString("name");
        plugin.init(name, new File(pluginsFolder, name));
        plugin.onEnable();
    }

    /** args[0]: the plug-in jar. Reads console lines from standard input until stop or its end. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(loader, new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            try {
                server.run(line);
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception);
            }
            if (line.trim().equals("stop")) {
                return;
            }
        }
    }

    /** Runs one console line and returns what the server printed meanwhile. */
    public String run(String line) {
        int start = Bukkit.output.length();
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(words[1], words.length > 2 ? words[2] : "en_us", spawn());
                // No join event is fired, unlike a real server, so listeners first learn of the
                // player through later events.
                Bukkit.players.put(player.getUniqueId(), player);
            }
            case "perm" -> player(words[1]).addPermission(words[2]);
            case "give" -> player(words[1]).getInventory().setItem(Integer.parseInt(words[2]),
                    new ItemStack(Material.valueOf(words[3]), words.length > 4 ? Integer.parseInt(words[4]) : 1));
            case "xp" -> player(words[1]).setTotalExperience(Integer.parseInt(words[2]));
            case "tp" -> player(words[1]).teleport(new Location(Bukkit.getWorld(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
            case "set" -> block(Bukkit.getWorld(words[1]), words).setType(Material.valueOf(words[5]));
            case "die" -> die(player(words[1]), words.length > 2 ? line.trim().split(" +", 3)[2] : null);
            case "respawn" -> {
                Player player = player(words[1]);
                call(new PlayerRespawnEvent(player));
                player.teleport(spawn());
            }
            case "click" -> {
                Player player = player(words[1]);
                player.setSneaking(words.length > 5 && words[5].equals("sneak"));
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(player.getWorld(), words), EquipmentSlot.HAND));
                player.setSneaking(false);
            }
            case "break" -> {
                Player player = player(words[1]);
                Block block = block(player.getWorld(), words);
                if (!call(new BlockBreakEvent(block, player)).isCancelled()) {
                    block.setType(Material.AIR);
                }
            }
            case "take" -> {
                Player player = player(words[1]);
                Inventory open = player.getOpenInventory();
                int slot = Integer.parseInt(words[2]);
                if (!call(new InventoryClickEvent(player)).isCancelled() && open.getItem(slot) != null) {
                    player.getInventory().addItem(open.getItem(slot));
                    open.setItem(slot, null);
                }
            }
            case "close" -> {
                Player player = player(words[1]);
                call(new InventoryCloseEvent(player));
                player.openInventory(null);
            }
            case "tick" -> {
                for (int count = words.length > 1 ? Integer.parseInt(words[1]) : 1; count > 0; count--) {
                    Bukkit.getScheduler().tick();
                }
            }
            case "inv" -> {
                Player player = player(words[1]);
                Bukkit.print(player.getName() + " holds" + player.getInventory() + "; xp " + player.getTotalExperience());
                if (player.getOpenInventory() != null) {
                    Inventory open = player.getOpenInventory();
                    Bukkit.print(player.getName() + " sees '" + open.getTitle() + "', " + open.getSize() + " slots:" + open);
                }
            }
            case "look" -> look(block(Bukkit.getWorld(words[1]), words));
            case "cmd" -> command(words[1].equals("console") ? console : player(words[1]), line.trim().split(" +", 3)[2]);
            // Only onDisable runs; a real server also cancels the plug-in's scheduled tasks and
            // unregisters its listeners.
            case "stop" -> plugin.onDisable();
            default -> Bukkit.print("Unknown console line: " + line);
        }
        return Bukkit.output.substring(start);
    }

    private static Location spawn() {
        return new Location(Bukkit.getWorld("world"), 0.5, 64, 0.5);
    }

    private static Player player(String name) {
        return Bukkit.players.values().stream().filter(player -> player.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    /** The block at words 2 to 4. */
    private static Block block(World world, String[] words) {
        return world.getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
    }

    private static <T extends Event> T call(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** The drops are the inventory; what the listeners leave in them falls where the player died. */
    private static void die(Player player, String deathMessage) {
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).toList());
        PlayerDeathEvent event = call(new PlayerDeathEvent(player, drops, player.getTotalExperience(), deathMessage));
        event.getDrops().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        // The experience is only printed; a real server spawns it as orbs where the player died.
        if (event.getDroppedExp() > 0) {
            Bukkit.print(player.getName() + " dropped " + event.getDroppedExp() + " xp");
        }
        player.getInventory().clear();
        player.setTotalExperience(0);
    }

    private static void look(Block block) {
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        Bukkit.print(block.getLocation() + ": " + block.getType()
                + (block.getSkin() == null ? "" : " skin " + block.getSkin().getTextures().getSkin()));
        for (Entity entity : Bukkit.entities) {
            if (entity.getWorld() == center.getWorld() && entity.getLocation().distanceSquared(center) <= 4.0) {
                Bukkit.print("  " + entity);
            }
        }
    }

    /** Finds the command by name or alias, checks its permission and shows its usage when onCommand is false. */
    private void command(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        String label = words[0].toLowerCase();
        ConfigurationSection commands = description.getConfigurationSection("commands");
        for (String name : commands.getKeys(false)) {
            if (!name.equals(label) && !commands.getStringList(name + ".aliases").contains(label)) {
                continue;
            }
            String permission = commands.getString(name + ".permission");
            if (permission != null && !sender.hasPermission(permission)) {
                // This wording is fixed, whereas Bukkit sends the command's permission-message
                // from plugin.yml when one is set.
                sender.sendMessage("You lack the permission " + permission + ".");
            } else if (!plugin.onCommand(sender, new Command(name), label, Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(commands.getString(name + ".usage", "/" + name).replace("<command>", label));
            }
            return;
        }
        sender.sendMessage("Unknown command " + label + ".");
    }
}
