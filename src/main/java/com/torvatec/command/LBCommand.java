/*
 * Implements the /torvatec admin command: after an access check it switches on the first argument
 * to reload the config, print status, apply a cheat punishment through the shared
 * SecurityListener, or lift name and IP bans. Durations are kept in milliseconds with 0 meaning
 * permanent, both for values parsed from the command and for the configured default.
 * formatDuration turns them back into the largest whole unit for messages. Tab completion offers
 * the subcommands, online player names and sample durations.
 */
package com.torvatec.command;

import com.torvatec.TorvaTecPlugin;
import com.torvatec.security.SecurityListener;
import com.torvatec.util.Text;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /torvatec. Only the console, ops or holders of torvatec.admin may use it.
 */
public final class LBCommand implements CommandExecutor, TabCompleter {
    private final TorvaTecPlugin plugin;
    private final SecurityListener security;

    public LBCommand(TorvaTecPlugin plugin, SecurityListener security) {
        this.plugin = plugin;
        this.security = security;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isServerAuthority(sender) && !sender.hasPermission("torvatec.admin")) {
            Text.send(plugin, sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(Text.color("&bLB Mystic &7v" + plugin.getDescription().getVersion() + " &8- &f/torvatec <reload|status|cheatban|unban>"));
            return true;
        }

        // Every branch returns true, so Bukkit never prints the plugin.yml usage text; unknown
        // subcommands get this class's own usage line instead.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // Re-reads config.yml from disk, so later getConfig reads, such as the gateway's
                // command delay and the punishment defaults here, see the new values.
                plugin.reloadConfig();
                sender.sendMessage(Text.color("&aLB Mystic configuration reloaded."));
            }
            case "status" -> status(sender);
            case "cheatban" -> cheatBan(sender, args);
            case "unban" -> unban(sender, args);
            default -> sender.sendMessage(Text.color("&cUsage: /torvatec <reload|status|cheatban|unban>"));
        }
        return true;
    }

    /**
     * Any non-player sender counts, which covers command blocks as well as the console.
     */
    private boolean isServerAuthority(CommandSender sender) {
        return !(sender instanceof Player) || sender.isOp();
    }

    private void status(CommandSender sender) {
        sender.sendMessage(Text.color("&bLB Mystic status"));
        // A missing key prints false, the getBoolean default.
        sender.sendMessage(Text.color("&7DDoS protection: &f" + plugin.getConfig().getBoolean("settings.ddos-protection.enabled")));
        sender.sendMessage(Text.color("&7Anti-cheat: &f" + plugin.getConfig().getBoolean("settings.anti-cheat.enabled")));
        sender.sendMessage(Text.color("&7Cheat punishment: &f" + punishmentDescription()));
        sender.sendMessage(Text.color("&7Online players: &f" + Bukkit.getOnlinePlayers().size()));
    }

    private void cheatBan(CommandSender sender, String[] args) {
        // The reason is the single word args[3]; a reason with spaces pushes the count past 4 and
        // shows the usage line.
        if (args.length < 2 || args.length > 4) {
            sender.sendMessage(Text.color("&cUsage: /torvatec cheatban <player> [permanent|30m|2h|7d] [reason]"));
            return;
        }

        // Only online players can be punished this way; other names report player-not-found.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            Text.send(plugin, sender, "player-not-found");
            return;
        }

        // Long.valueOf keeps both branches boxed; with a bare long on the right the conditional
        // would be a primitive long, and a null from parseDuration would throw on unboxing instead
        // of reaching the check below.
        Long duration = args.length >= 3 ? parseDuration(args[2]) : Long.valueOf(configuredPunishmentDuration());
        if (duration == null) {
            sender.sendMessage(Text.color("&cInvalid duration. Use permanent, or a value such as 30m, 2h, or 7d."));
            return;
        }

        String reason = args.length == 4 ? args[3] : "manual cheat punishment";
        security.punishCheat(target, duration, reason);
        sender.sendMessage(Text.color("&aCheat punishment applied to &f" + target.getName() + "&a for &f"
                + (duration == 0L ? "permanently" : formatDuration(duration)) + "&a."));
    }

    private void unban(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(Text.color("&cUsage: /torvatec unban <player-or-ip>"));
            return;
        }
        Bukkit.getBanList(BanList.Type.NAME).pardon(args[1]);
        Bukkit.getBanList(BanList.Type.IP).pardon(args[1]);
        sender.sendMessage(Text.color("&aBan removed for &f" + args[1] + "&a."));
    }

    private long configuredPunishmentDuration() {
        String mode = plugin.getConfig().getString("settings.anti-cheat.punishment.mode", "permanent");
        if ("permanent".equalsIgnoreCase(mode)) {
            return 0L;
        }
        // Any mode other than permanent uses the minute count, e.g. 30 gives 1,800,000 ms; a
        // missing or zero count also yields 0, which callers then show and apply as permanent.
        return plugin.getConfig().getLong("settings.anti-cheat.punishment.duration-minutes", 0L) * 60_000L;
    }

    private String punishmentDescription() {
        long duration = configuredPunishmentDuration();
        return duration == 0L ? "permanent" : formatDuration(duration);
    }

    private Long parseDuration(String value) {
        // Checked before the null test; equalsIgnoreCase returns false for a null argument, so
        // null still reaches the length check.
        if ("permanent".equalsIgnoreCase(value) || "perm".equalsIgnoreCase(value)) {
            return 0L;
        }
        if (value == null || value.length() < 2) {
            return null;
        }
        try {
            // The last character is the unit and the rest the number, e.g. 30m gives 30 × 60,000 =
            // 1,800,000 ms; m means minutes, and zero or negative amounts are rejected.
            long amount = Long.parseLong(value.substring(0, value.length() - 1));
            if (amount <= 0L) {
                return null;
            }
            long multiplier = switch (value.substring(value.length() - 1).toLowerCase(Locale.ROOT)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                case "w" -> 604_800_000L;
                default -> -1L;
            };
            // Rejects unknown units and products that would overflow a long, e.g. more than about
            // 15.25 billion weeks.
            if (multiplier < 0L || amount > Long.MAX_VALUE / multiplier) {
                return null;
            }
            return amount * multiplier;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private String formatDuration(long durationMillis) {
        // Picks the largest unit that divides evenly: 7,200,000 ms is 120 minutes, not a whole
        // day, so 2h; 5,400,000 ms gives 90m; under a minute falls to seconds, and seconds beyond
        // whole minutes are dropped, so 90,000 ms shows 1m.
        long minutes = durationMillis / 60_000L;
        if (minutes >= 1_440L && minutes % 1_440L == 0L) {
            return (minutes / 1_440L) + "d";
        }
        if (minutes >= 60L && minutes % 60L == 0L) {
            return (minutes / 60L) + "h";
        }
        if (minutes > 0L) {
            return minutes + "m";
        }
        return (durationMillis / 1_000L) + "s";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return List.of("reload", "status", "cheatban", "unban");
        }
        if (args.length == 2 && "cheatban".equalsIgnoreCase(args[0])) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }
        // These suggestions are all forms that parseDuration accepts.
        if (args.length == 3 && "cheatban".equalsIgnoreCase(args[0])) {
            return List.of("permanent", "30m", "2h", "7d");
        }
        return Collections.emptyList();
    }
}
