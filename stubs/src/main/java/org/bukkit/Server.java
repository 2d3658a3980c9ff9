// Stand-in of the Bukkit API and of a server that loads plug-ins, for building and running here.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Server here is a class made with new, while in Bukkit it is an interface implemented by the
 * server software.
 */
public class Server {
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender("CONSOLE", true);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /**
     * Bans are kept in memory only, unlike a Bukkit server, which keeps them in
     * banned-players.json and banned-ips.json.
     */
    private final Map<BanList.Type, BanList> banLists = Map.of(BanList.Type.NAME, new BanList(), BanList.Type.IP, new BanList());

    /** Each plug-in's data folder is pluginsFolder/name. */
    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds: a jar's, or the classpath's in tests. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        try (InputStream pluginYml = loader.getResourceAsStream("plugin.yml")) {
            return loadPlugin(new String(pluginYml.readAllBytes(), StandardCharsets.UTF_8), loader);
        }
    }

    public JavaPlugin loadPlugin(String pluginYml, ClassLoader loader) throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(pluginYml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader);
        // A label goes to the first plug-in that declares it; "name:label" always reaches this one.
        String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
        description.getCommands().forEach((name, attributes) -> {
            PluginCommand command = new PluginCommand(name);
            List<Object> labels = new ArrayList<>((List<?>) attributes.getOrDefault("aliases", List.of()));
            labels.add(name);
            for (Object label : labels) {
                String lowered = label.toString().toLowerCase(Locale.ROOT);
                commands.putIfAbsent(lowered, command);
                commands.put(prefix + lowered, command);
            }
        });
        description.getPermissions().forEach((name, attributes) ->
                permissionDefaults.put(name, String.valueOf(attributes.get("default")).toLowerCase(Locale.ROOT)));
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /**
     * Only the plug-ins are disabled, and players stay in the list with nothing saved, unlike
     * Bukkit's shutdown, which stops the whole server.
     */
    public void shutdown() {
        pluginManager.disablePlugins();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String label) {
        return commands.get(label);
    }

    /** "true", "false", "op" or "not op"; a permission no plugin.yml declares is for ops. */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    /** Runs a plug-in command by its name or alias, or a vanilla "minecraft:" command; false for any other line. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command != null) {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            return true;
        }
        // A vanilla command is only printed here, not run as on a real server.
        if (words[0].startsWith("minecraft:")) {
            System.out.println(sender.getName() + " ran vanilla command: " + commandLine);
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** The completions for a partial command line; a trailing space starts an empty argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** A player logs in from the address; null when the login is refused, by a ban or by a plug-in. */
    public Player join(String name, InetAddress address) {
        Player player = new Player(name, new InetSocketAddress(address, 25565));
        PlayerLoginEvent event = new PlayerLoginEvent(player, address);
        BanList.Entry ban = banLists.get(BanList.Type.NAME).getBanEntry(name);
        if (ban == null) {
            ban = banLists.get(BanList.Type.IP).getBanEntry(address.getHostAddress());
        }
        if (ban != null) {
            event.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned from this server: " + ban.reason()
                    + (ban.expiration() == null ? "" : " (until " + ban.expiration() + ")"));
        }
        pluginManager.callEvent(event);
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            System.out.println(name + " was refused: " + event.getKickMessage().replaceAll("\u00A7.", ""));
            return null;
        }
        players.put(name.toLowerCase(Locale.ROOT), player);
        System.out.println(name + " joined from " + address.getHostAddress());
        return player;
    }

    public void quit(Player player) {
        if (players.remove(player.getName().toLowerCase(Locale.ROOT)) != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            System.out.println(player.getName() + " left the game");
        }
    }
}
