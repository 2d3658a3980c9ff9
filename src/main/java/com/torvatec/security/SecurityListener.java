/*
 * Guards the server against connection floods, command spam, fast movement and listed client
 * brands, and bans and kicks offenders through the shared punishCheat path. Bukkit calls the event
 * handlers and onPluginMessageReceived; movement and violation state per player is kept in
 * concurrent maps that teleport, quit and shutdown clear. Each setting is read from the plugin
 * configuration when it is needed rather than cached, so the first fast move after a reset is
 * judged against the current values.
 */
package com.torvatec.security;

import com.torvatec.TorvaTecPlugin;
import com.torvatec.util.Text;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.util.Vector;

/**
 * Server-side anti-cheat and connection hardening.
 *
 * <p>Checks movement speed against configurable thresholds and matches client brands against
 * configured signatures.</p>
 */
public final class SecurityListener implements Listener, PluginMessageListener {
    private final TorvaTecPlugin plugin;
    /**
     * Keyed by player UUID and cleared on quit, while the connection limiter is keyed by address
     * string and nothing here clears it.
     */
    private final RateLimiter<UUID> commandLimiter = new RateLimiter<>();
    private final RateLimiter<String> connectionLimiter = new RateLimiter<>();
    /**
     * Holds the last accepted position and its System.nanoTime stamp per player, the baseline for
     * the next speed measurement.
     */
    private final Map<UUID, MovementState> movement = new ConcurrentHashMap<>();
    /**
     * Rises by one for each move over the limits and falls by one for each move under them, so
     * sporadic spikes decay instead of adding up.
     */
    private final Map<UUID, Integer> violations = new ConcurrentHashMap<>();
    /**
     * Holds a wall-clock deadline in epoch milliseconds until which movement checks are skipped.
     */
    private final Map<UUID, Long> bypassUntil = new ConcurrentHashMap<>();

    public SecurityListener(TorvaTecPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Rate-limits repeated connections from the same remote address to blunt simple flood behavior.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        if (!plugin.getConfig().getBoolean("settings.ddos-protection.enabled", true)) return;
        String ip = event.getAddress().getHostAddress();
        int max = plugin.getConfig().getInt("settings.ddos-protection.max-connections-per-ip", 8);
        // With the defaults, 8 logins are allowed per 60,000 ms window that begins at the first
        // attempt; the 9th is refused. Refused attempts still raise the count, which only resets
        // once the window has passed.
        long window = plugin.getConfig().getLong("settings.ddos-protection.connection-window-seconds", 60) * 1000L;
        if (!connectionLimiter.allow(ip, max, window)) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Text.color(Text.message(plugin, "too-many-attempts")));
        }
    }

    /**
     * Rate-limits command execution per player and cancels commands over the limit.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        int max = plugin.getConfig().getInt("settings.ddos-protection.max-commands-per-window", 12);
        // With the defaults, 12 commands fit in a 5,000 ms window and the 13th is cancelled;
        // commands that another listener already cancelled are not counted because of
        // ignoreCancelled.
        long window = plugin.getConfig().getLong("settings.ddos-protection.window-seconds", 5) * 1000L;
        if (!commandLimiter.allow(player.getUniqueId(), max, window)) {
            event.setCancelled(true);
            player.sendMessage(Text.color("&cCommand rate limit exceeded. Please slow down."));
        }
    }

    /**
     * Detects movement whose horizontal or vertical speed exceeds the configured limits.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getConfig().getBoolean("settings.anti-cheat.enabled", true)
                || !plugin.getConfig().getBoolean("settings.anti-cheat.movement-checks", true)
                || isStaffOrAuthorizedFlight(player)
                || player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || player.isInsideVehicle()
                || player.isGliding()
                || player.isRiptiding()
                || isBypassed(player)) return;
        // Positions from different worlds cannot be compared, so dropping the baseline makes the
        // first move in the new world only record a position.
        if (event.getTo() == null || !event.getFrom().getWorld().equals(event.getTo().getWorld())) {
            movement.remove(player.getUniqueId());
            return;
        }

        long now = System.nanoTime();
        // put returns the old state while storing the new one, so with no baseline the move is
        // stored and not judged.
        MovementState previous = movement.put(player.getUniqueId(), new MovementState(event.getTo().toVector(), now));
        if (previous == null) return;

        // A floor of one server tick (0.05 s) keeps moves handled within the same tick from
        // counting as near-instant. For example, 0.6 blocks over 0.05 s gives 12 blocks per second.
        double seconds = Math.max((now - previous.nanoTime) / 1_000_000_000D, 0.05D);
        Vector delta = event.getTo().toVector().subtract(previous.position);
        // Horizontal speed uses only X and Z. Y is judged separately against its own limit, and
        // only upwards, since falling legitimately speeds up without limit.
        double horizontal = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ()) / seconds;
        double vertical = Math.max(delta.getY(), 0D) / seconds;
        double maxHorizontal = plugin.getConfig().getDouble("settings.anti-cheat.max-horizontal-blocks-per-second", 12.0D);
        double maxVertical = plugin.getConfig().getDouble("settings.anti-cheat.max-vertical-blocks-per-second", 8.0D);

        // For example, 0.7 blocks sideways over 0.05 s is 14 blocks per second, above the default
        // 12, so it counts as one violation.
        if (horizontal > maxHorizontal || vertical > maxVertical) {
            int count = violations.merge(player.getUniqueId(), 1, Integer::sum);
            int alertAt = plugin.getConfig().getInt("settings.anti-cheat.movement-violations-before-alert", 8);
            int punishmentAt = plugin.getConfig().getInt("settings.anti-cheat.movement-violations-before-punishment", 18);
            // Equality makes the alert fire once on reaching the threshold; it fires again only if
            // the count decays below it and climbs back.
            if (count == alertAt) {
                notifyOperators(player, "abnormal movement (" + count + " violations)", configuredPunishmentDuration());
            }
            // Clearing the count after punishment keeps a further move, if one is still delivered,
            // from triggering a second ban at once.
            if (count >= punishmentAt) {
                punishCheat(player, "abnormal movement");
                violations.remove(player.getUniqueId());
            }
        } else {
            // The entry is floored at zero rather than removed, and players with no entry are left
            // without one.
            violations.computeIfPresent(player.getUniqueId(), (ignored, count) -> Math.max(0, count - 1));
        }
    }

    /**
     * Clears movement history on teleport and skips movement checks briefly afterwards.
     */
    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        movement.remove(event.getPlayer().getUniqueId());
        // Grants a 1,500 ms grace period so the first moves after a teleport, which may still be
        // measured against stale positions, are not judged.
        bypassUntil.put(event.getPlayer().getUniqueId(), System.currentTimeMillis() + 1500L);
    }

    /**
     * Drops all per-player state so a returning player starts with no baseline, violations,
     * command count or grace period.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        movement.remove(uuid);
        violations.remove(uuid);
        commandLimiter.clear(uuid);
        bypassUntil.remove(uuid);
    }

    /**
     * Punishes players whose client brand contains one of the configured signatures.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Only the brand channel is inspected, and both the anti-cheat switch and the signature
        // switch must be on.
        if (!"minecraft:brand".equals(channel)
                || !plugin.getConfig().getBoolean("settings.anti-cheat.enabled", true)
                || !plugin.getConfig().getBoolean("settings.anti-cheat.auto-punish-client-signatures", true)) return;
        // The payload is decoded as UTF-8, characters outside the printable class are removed and
        // the rest lower-cased with the root locale so matching does not depend on the server's
        // language.
        String brand = new String(message, StandardCharsets.UTF_8).replaceAll("[^\\p{Print}]", "").toLowerCase(Locale.ROOT);
        List<String> signatures = plugin.getConfig().getStringList("settings.anti-cheat.custom-client-signatures");
        for (String signature : signatures) {
            // Blank signatures are skipped because an empty string is contained in every brand and
            // would ban everyone. Matching is a case-insensitive substring test, and the first
            // match ends the loop.
            if (!signature.isBlank() && brand.contains(signature.toLowerCase(Locale.ROOT))) {
                punishCheat(player, "client signature: " + signature);
                return;
            }
        }
    }

    /**
     * Applies the configured security punishment and, if enabled, an IP ban for a detected cheat.
     */
    public void punishCheat(Player player, String evidence) {
        punishCheat(player, configuredPunishmentDuration(), evidence);
    }

    /**
     * Applies security punishment for a specific number of milliseconds. Non-positive values are permanent.
     */
    public void punishCheat(Player player, long durationMillis, String evidence) {
        // When no address is available the IP stays empty, which later skips the IP ban but still
        // applies the name ban.
        String ip = player.getAddress() != null && player.getAddress().getAddress() != null
                ? player.getAddress().getAddress().getHostAddress() : "";
        // A null expiry is how Bukkit's ban list records a permanent ban, matching the rule that
        // zero or negative durations are permanent.
        Date expiry = durationMillis <= 0L ? null : new Date(System.currentTimeMillis() + durationMillis);
        String reason = "LB Mystic cheat detection: " + evidence;
        Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), reason, expiry, "LB Mystic");
        if (plugin.getConfig().getBoolean("settings.anti-cheat.punishment.ban-ip", true) && !ip.isBlank()) {
            Bukkit.getBanList(BanList.Type.IP).addBan(ip, reason, expiry, "LB Mystic");
        }
        // Operators are told and the player is kicked only after both bans are recorded, so the
        // player cannot simply rejoin.
        notifyOperators(player, evidence, durationMillis);
        player.kickPlayer(Text.color(plugin.getConfig().getString("messages.cheat-ban-kick", "&cYou have been banned by LB Mystic for cheating.")));
    }

    /**
     * Sends alerts to operators and admins and logs the detection to the console.
     */
    private void notifyOperators(Player player, String evidence, long durationMillis) {
        // Turning notifications off also suppresses the console warning, since the method returns
        // before logging.
        if (!plugin.getConfig().getBoolean("settings.notifications.notify-operators", true)) return;
        // The evidence text fills the signature placeholder, whether it is a client signature or a
        // movement description.
        String message = Text.message(plugin, "security-alert")
                .replace("%player%", player.getName())
                .replace("%signature%", evidence)
                .replace("%duration%", durationMillis <= 0L ? "permanently" : formatDuration(durationMillis));
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isOp() || online.hasPermission("torvatec.admin")) online.sendMessage(message);
        }
        plugin.getLogger().warning("Security detection: " + player.getName() + " / " + evidence);
    }

    /**
     * Resolves the configured cheat-ban duration. The default is permanent.
     */
    private long configuredPunishmentDuration() {
        String mode = plugin.getConfig().getString("settings.anti-cheat.punishment.mode", "permanent");
        long durationMinutes = plugin.getConfig().getLong("settings.anti-cheat.punishment.duration-minutes", 0L);
        // For example, mode "timed" with 60 minutes gives 3,600,000 ms, while mode "permanent" or
        // a duration of 0 gives 0, which callers treat as permanent.
        return "permanent".equalsIgnoreCase(mode) || durationMinutes <= 0L ? 0L : Duration.ofMinutes(durationMinutes).toMillis();
    }

    private boolean isBypassed(Player player) {
        // Absent players default to 0, which is never in the future; expired entries are not
        // removed here and remain until quit.
        return bypassUntil.getOrDefault(player.getUniqueId(), 0L) > System.currentTimeMillis();
    }

    private boolean isStaffOrAuthorizedFlight(Player player) {
        // Flight alone does not exempt a player; it also needs the power permission, so players
        // allowed to fly without it are still checked.
        return player.isOp() || player.hasPermission("torvatec.anticheat.bypass")
                || (player.getAllowFlight() && player.hasPermission("torvatec.commands.power"));
    }

    /**
     * Reports the current decaying count, or 0 for players with no entry.
     */
    public int violationCount(Player player) {
        return violations.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * Only movement baselines and violation counts are cleared; grace periods and rate-limiter
     * windows are left in place.
     */
    public void shutdown() {
        movement.clear();
        violations.clear();
    }

    private String formatDuration(long durationMillis) {
        // Sub-minute parts are truncated, and a ban under a minute is given in seconds. For example,
        // 2880 minutes gives "2d", 120 gives "2h" and 90 gives "90m".
        long minutes = Duration.ofMillis(durationMillis).toMinutes();
        // Sub-minute parts are truncated, so 90,000 ms gives 1 minute and is shown as "1m".
        if (minutes == 0L) return Duration.ofMillis(durationMillis).toSeconds() + "s";
        if (minutes % 1_440L == 0L) return (minutes / 1_440L) + "d";
        if (minutes % 60L == 0L) return (minutes / 60L) + "h";
        return minutes + "m";
    }

    /**
     * The nanosecond stamp is meaningful only as a difference between two readings from the same
     * JVM, which is how onMove uses it.
     */
    private record MovementState(Vector position, long nanoTime) {}
}
