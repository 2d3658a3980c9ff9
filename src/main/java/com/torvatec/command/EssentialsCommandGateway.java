/*
 * Puts a set of command labels behind a permission check and, for players, a configurable delay,
 * then re-runs each one under an explicit namespace. The power map filled by register decides
 * whether a non-op player needs the power or the safe permission. onCommand checks that and
 * schedules dispatchOrExplain. That method resolves the label to an essentials: command when the
 * Essentials plugin is loaded, otherwise to a fixed set of minecraft: commands, and runs it
 * through Bukkit.dispatchCommand as the original sender.
 */
package com.torvatec.command;

import com.torvatec.TorvaTecPlugin;
import com.torvatec.security.SecurityListener;
import com.torvatec.util.Text;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class EssentialsCommandGateway implements CommandExecutor, TabCompleter {
    private final TorvaTecPlugin plugin;
    private final SecurityListener security;
    /**
     * Keys are lower-cased labels; a label absent from the map counts as unflagged and falls to
     * the safe permission.
     */
    private final Map<String, Boolean> powerful = new HashMap<>();

    public EssentialsCommandGateway(TorvaTecPlugin plugin, SecurityListener security) {
        this.plugin = plugin;
        this.security = security;
    }

    /**
     * The flag is stored even when plugin.yml does not declare the label, so the map can hold
     * entries that never receive commands.
     */
    public void register(String label, boolean isPowerful) {
        powerful.put(label.toLowerCase(Locale.ROOT), isPowerful);
        PluginCommand command = plugin.getCommand(label);
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The label is the alias as typed, less any "torvatec:" prefix. Lower-casing it keeps
        // lookups in the power map and alias tables case-insensitive.
        String normalized = label.substring(label.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        if (!hasPermission(sender, normalized)) {
            Text.send(plugin, sender, "no-permission");
            return true;
        }

        if (sender instanceof Player player) {
            // Read on every command, so /torvatec reload changes the delay without a restart; 3
            // seconds applies when the key is absent, and the scheduler counts ticks, so 3 seconds
            // becomes 60 ticks.
            int delay = plugin.getConfig().getInt("settings.command-delay-seconds", 3);
            Text.send(plugin, player, "command-delayed", "%seconds%", Integer.toString(delay));
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The player may have logged out during the wait, in which case the command is
                // dropped rather than dispatched.
                if (player.isOnline()) {
                    dispatchOrExplain(player, normalized, args);
                }
            }, delay * 20L);
            return true;
        }

        // Console and other non-player senders run the command at once, without the delay.
        dispatchOrExplain(sender, normalized, args);
        return true;
    }

    /**
     * An unresolvable label and a dispatch that Bukkit reports as unknown both end in
     * invalid-command; a runtime exception from the target command is logged with the label and
     * reported as command-error instead of propagating.
     */
    private void dispatchOrExplain(CommandSender sender, String label, String[] args) {
        String command = resolveNamespace(label);
        if (command == null) {
            Text.send(plugin, sender, "invalid-command");
            return;
        }

        try {
            if (!dispatch(sender, command, args)) {
                Text.send(plugin, sender, "invalid-command");
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Unable to dispatch /" + label + ": " + exception.getMessage());
            Text.send(plugin, sender, "command-error");
        }
    }

    private boolean dispatch(CommandSender sender, String label, String[] args) {
        // Rebuilds the command line with single spaces, e.g. essentials:home with args [base]
        // gives essentials:home base; arguments are not quoted, so the target splits them again on
        // spaces.
        StringBuilder input = new StringBuilder(label);
        for (String arg : args) {
            input.append(' ').append(arg);
        }
        return Bukkit.dispatchCommand(sender, input.toString());
    }

    private String resolveNamespace(String label) {
        // Essentials presence is checked on each call, not cached.
        if (Bukkit.getPluginManager().getPlugin("Essentials") != null) {
            return "essentials:" + essentialsAlias(label);
        }

        // Without Essentials only these vanilla commands have a fallback; any other label, such as
        // home, resolves to null and the sender gets invalid-command.
        return switch (label) {
            case "gamemode", "gm" -> "minecraft:gamemode";
            case "tp", "teleport" -> "minecraft:teleport";
            case "time" -> "minecraft:time";
            case "weather" -> "minecraft:weather";
            case "kill" -> "minecraft:kill";
            case "give" -> "minecraft:give";
            case "difficulty" -> "minecraft:difficulty";
            case "whitelist" -> "minecraft:whitelist";
            case "op" -> "minecraft:op";
            case "deop" -> "minecraft:deop";
            case "kick" -> "minecraft:kick";
            case "ban" -> "minecraft:ban";
            case "unban", "pardon" -> "minecraft:pardon";
            case "saveall", "save-all" -> "minecraft:save-all";
            case "reload" -> "minecraft:reload";
            default -> null;
        };
    }

    private String essentialsAlias(String label) {
        return switch (label) {
            case "gm" -> "gamemode";
            case "teleport" -> "tp";
            case "clear", "ci" -> "clearinventory";
            case "ec" -> "enderchest";
            case "whisper", "tell", "w" -> "msg";
            case "r" -> "reply";
            case "saveall" -> "save-all";
            case "pardon" -> "unban";
            case "money", "bal" -> "balance";
            case "mailread" -> "mail";
            // Expands to a label plus a sub-argument, so mailclear with no args dispatches
            // essentials:mail clear.
            case "mailclear" -> "mail clear";
            default -> label;
        };
    }

    private boolean hasPermission(CommandSender sender, String label) {
        // Non-players and ops pass every check; a player holding only the power permission is
        // still refused unflagged commands, since those test torvatec.commands.safe alone.
        if (!(sender instanceof Player player) || player.isOp()) {
            return true;
        }
        if (isPowerful(label)) {
            return player.hasPermission("torvatec.commands.power");
        }
        return player.hasPermission("torvatec.commands.safe");
    }

    private boolean isPowerful(String label) {
        return powerful.getOrDefault(label.toLowerCase(Locale.ROOT), false);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String label = alias.toLowerCase(Locale.ROOT);
        if (!hasPermission(sender, label)) {
            return Collections.emptyList();
        }

        return Collections.emptyList();
    }
}
