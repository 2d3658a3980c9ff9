/*
 * Bootstraps the plugin by writing the default config, building one SecurityListener and handing
 * that same instance to the event system, the brand plugin channel, the /torvatec executor and the
 * command gateway, so they all share its state. Each label passed to the gateway is stored with a
 * flag that decides which permission non-op players need. The gateway is also bound as executor
 * for each label that plugin.yml declares. On disable the shared listener is shut down, the only
 * teardown step here.
 */
package com.torvatec;

import com.torvatec.command.EssentialsCommandGateway;
import com.torvatec.command.LBCommand;
import com.torvatec.security.SecurityListener;

import java.util.Objects;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public final class TorvaTecPlugin extends JavaPlugin {
    /**
     * Kept as a field so onDisable reaches the listener created in onEnable; it stays null if
     * enabling never got as far as constructing it.
     */
    private SecurityListener securityListener;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder only when no file exists there yet,
        // leaving an existing one untouched.
        saveDefaultConfig();

        // Built before both command executors because each takes it as a constructor argument, and
        // they must share this one instance.
        securityListener = new SecurityListener(this);
        // The same object is registered here as an event listener and below as an incoming message
        // listener, so it receives both server events and client plugin messages.
        getServer().getPluginManager().registerEvents(securityListener, this);
        // Subscribes to the minecraft:brand channel, on which clients send their brand string;
        // this requires the listener to implement Bukkit's PluginMessageListener.
        getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", securityListener);

        // This throws if plugin.yml does not declare "torvatec", and the plugin then fails to
        // enable.
        register("torvatec", new LBCommand(this, securityListener));

        // Unlike register below, the gateway's register does not throw for a label missing from
        // plugin.yml: it records the flag but leaves that label unbound, so a misspelled label
        // here fails silently.
        EssentialsCommandGateway essentialsGateway = new EssentialsCommandGateway(this, securityListener);
        // The flag marks commands that non-op players may only use with the power permission.
        essentialsGateway.register("spawn", false);
        essentialsGateway.register("home", false);
        essentialsGateway.register("sethome", false);
        essentialsGateway.register("delhome", false);
        essentialsGateway.register("tpa", false);
        essentialsGateway.register("tpaccept", false);
        essentialsGateway.register("tpdeny", false);
        essentialsGateway.register("msg", false);
        essentialsGateway.register("reply", false);
        essentialsGateway.register("back", false);
        essentialsGateway.register("warp", false);
        // setwarp and delwarp are the only flagged entries in this first group; every other label
        // in it needs only the safe permission for non-ops.
        essentialsGateway.register("setwarp", true);
        essentialsGateway.register("delwarp", true);
        essentialsGateway.register("help", false);
        essentialsGateway.register("rules", false);

        // Every label from here through reload is flagged, so non-op players need
        // torvatec.commands.power for them; alias pairs such as gamemode and gm or tp and teleport
        // are flagged alike.
        essentialsGateway.register("heal", true);
        essentialsGateway.register("feed", true);
        essentialsGateway.register("fly", true);
        essentialsGateway.register("god", true);
        essentialsGateway.register("gamemode", true);
        essentialsGateway.register("gm", true);
        essentialsGateway.register("tp", true);
        essentialsGateway.register("teleport", true);
        essentialsGateway.register("time", true);
        essentialsGateway.register("weather", true);
        essentialsGateway.register("clearinventory", true);
        essentialsGateway.register("ci", true);
        essentialsGateway.register("clear", true);
        essentialsGateway.register("enderchest", true);
        essentialsGateway.register("ec", true);
        essentialsGateway.register("invsee", true);
        essentialsGateway.register("kick", true);
        essentialsGateway.register("ban", true);
        essentialsGateway.register("tempban", true);
        essentialsGateway.register("unban", true);
        essentialsGateway.register("pardon", true);
        essentialsGateway.register("mute", true);
        essentialsGateway.register("unmute", true);
        essentialsGateway.register("give", true);
        essentialsGateway.register("item", true);
        essentialsGateway.register("kill", true);
        essentialsGateway.register("op", true);
        essentialsGateway.register("deop", true);
        essentialsGateway.register("whitelist", true);
        essentialsGateway.register("difficulty", true);
        essentialsGateway.register("saveall", true);
        essentialsGateway.register("save-all", true);
        essentialsGateway.register("reload", true);

        // All labels in this group through powertool are unflagged; bal and money are separate
        // entries, and the gateway maps both onto balance when Essentials is present.
        essentialsGateway.register("afk", false);
        essentialsGateway.register("balance", false);
        essentialsGateway.register("bal", false);
        essentialsGateway.register("money", false);
        essentialsGateway.register("baltop", false);
        essentialsGateway.register("buy", false);
        essentialsGateway.register("sell", false);
        essentialsGateway.register("pay", false);
        essentialsGateway.register("worth", false);
        essentialsGateway.register("kit", false);
        essentialsGateway.register("kits", false);
        essentialsGateway.register("nick", false);
        essentialsGateway.register("realname", false);
        essentialsGateway.register("near", false);
        essentialsGateway.register("list", false);
        essentialsGateway.register("seen", false);
        essentialsGateway.register("whois", false);
        essentialsGateway.register("mail", false);
        essentialsGateway.register("mailread", false);
        essentialsGateway.register("mailclear", false);
        essentialsGateway.register("powertool", false);

        // homes is the only unflagged label in this group, so sethomeother and delhomeother need
        // the power permission while homes needs only the safe one.
        essentialsGateway.register("socialspy", true);
        essentialsGateway.register("vanish", true);
        essentialsGateway.register("jail", true);
        essentialsGateway.register("setjail", true);
        essentialsGateway.register("deljail", true);
        essentialsGateway.register("setspawn", true);
        essentialsGateway.register("setworth", true);
        essentialsGateway.register("setkit", true);
        essentialsGateway.register("delkit", true);
        essentialsGateway.register("sethomeother", true);
        essentialsGateway.register("homes", false);
        essentialsGateway.register("delhomeother", true);
        essentialsGateway.register("mutechat", true);
        essentialsGateway.register("togglejail", true);
        essentialsGateway.register("banip", true);
        essentialsGateway.register("tempbanip", true);
        essentialsGateway.register("unbanip", true);

        // EssentialsX moderation, building, world and player-management commands.
        essentialsGateway.register("about", false);
        essentialsGateway.register("antioch", true);
        essentialsGateway.register("book", false);
        essentialsGateway.register("break", true);
        essentialsGateway.register("broadcast", true);
        essentialsGateway.register("burn", true);
        essentialsGateway.register("condense", false);
        essentialsGateway.register("customtext", false);
        essentialsGateway.register("exp", true);
        essentialsGateway.register("ext", true);
        essentialsGateway.register("fireball", true);
        essentialsGateway.register("firework", false);
        essentialsGateway.register("gc", true);
        essentialsGateway.register("getpos", false);
        essentialsGateway.register("hat", false);
        essentialsGateway.register("info", false);
        essentialsGateway.register("itemdb", false);
        essentialsGateway.register("jump", false);
        essentialsGateway.register("lag", true);
        essentialsGateway.register("lightning", true);
        essentialsGateway.register("man", false);
        essentialsGateway.register("more", false);
        essentialsGateway.register("motd", false);
        essentialsGateway.register("pweather", false);
        essentialsGateway.register("ptime", false);
        essentialsGateway.register("remove", true);
        essentialsGateway.register("repair", true);
        essentialsGateway.register("rest", false);
        essentialsGateway.register("servertime", false);
        essentialsGateway.register("skull", false);
        essentialsGateway.register("smite", true);
        essentialsGateway.register("speed", true);
        essentialsGateway.register("suicide", false);
        essentialsGateway.register("sudo", true);
        essentialsGateway.register("thunder", true);
        essentialsGateway.register("top", false);
        essentialsGateway.register("tree", false);
        essentialsGateway.register("unlimited", true);
        essentialsGateway.register("user", false);
        essentialsGateway.register("version", false);
        essentialsGateway.register("workbench", false);
        essentialsGateway.register("world", true);
        // A label with no entry in the gateway's map is treated as unflagged when checked.
        essentialsGateway.register("spawnmob", true);

        getLogger().info("LB Mystic enabled with defensive command and cheat punishment controls.");
    }

    /**
     * Binds a plugin.yml command to its executor and fails with a NullPointerException naming the
     * label when plugin.yml lacks it; an executor that also implements TabCompleter, as LBCommand
     * does, is wired for tab completion too.
     */
    private void register(String name, CommandExecutor executor) {
        PluginCommand command = Objects.requireNonNull(getCommand(name), "Missing command in plugin.yml: " + name);
        command.setExecutor(executor);
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    @Override
    public void onDisable() {
        // Skips shutdown when the listener was never built, as when onEnable failed before
        // constructing it, avoiding a NullPointerException during disable.
        if (securityListener != null) {
            securityListener.shutdown();
        }
    }
}
