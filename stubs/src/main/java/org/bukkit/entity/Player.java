// Stand-in of the Bukkit API, for building and running here.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player extends CommandSender {
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private final Set<String> permissions = new HashSet<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location = new Location(new World("world"), 0, 64, 0);
    private boolean allowFlight;
    private boolean gliding;
    private boolean riptiding;
    private boolean insideVehicle;

    public Player(String name, InetSocketAddress address) {
        super(name, false);
        // As an offline-mode server does, the UUID follows from the name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOnline() {
        return Bukkit.getPlayerExact(getName()) == this;
    }

    /** A granted permission, else the default that a plug-in's plugin.yml gives it, else op only. */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || switch (Bukkit.getServer().getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !isOp();
            default -> isOp();
        };
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public boolean isRiptiding() {
        return riptiding;
    }

    public void setRiptiding(boolean riptiding) {
        this.riptiding = riptiding;
    }

    public boolean isInsideVehicle() {
        return insideVehicle;
    }

    public void setInsideVehicle(boolean insideVehicle) {
        this.insideVehicle = insideVehicle;
    }

    /** Walks to the location, unless a PlayerMoveEvent handler cancels the move. */
    public void move(Location to) {
        moveTo(new PlayerMoveEvent(this, location, to));
    }

    public void teleport(Location to) {
        moveTo(new PlayerTeleportEvent(this, location, to));
    }

    private void moveTo(PlayerMoveEvent event) {
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            location = event.getTo();
        }
    }

    /** Types a command line that starts with a slash. */
    public void chat(String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, message);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // Unlike Bukkit, where a message without a slash goes to chat, every message here is
            // dispatched as a command after its first character is dropped.
            Bukkit.dispatchCommand(this, event.getMessage().substring(1));
        }
    }

    public void kickPlayer(String message) {
        // The reason goes to the player as an ordinary message before it leaves, unlike Bukkit,
        // which shows it only on the disconnect screen.
        sendMessage(message);
        Bukkit.getServer().quit(this);
    }
}
