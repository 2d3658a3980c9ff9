package com.torvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvatec.security.RateLimiter;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.BanList;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SecurityListenerTest extends PluginTest {
    /**
     * Where the last sprint move ended. JUnit makes a new instance for each test, so it starts at
     * 0 every time, and later sprints in one test carry on from there.
     */
    private double x;

    private static Location at(World world, double x) {
        return new Location(world, x, 64, 0);
    }

    /**
     * Moves 10 blocks at once, each move far over the speed limit.
     */
    private void sprint(Player player, int moves) {
        for (int i = 0; i < moves; i++) {
            player.move(at(new World("world"), x += 10));
        }
    }

    private void brand(Player player, String brand) {
        // Sends the brand as a minecraft:brand plug-in message, the channel a client uses to name
        // itself.
        server.getMessenger().dispatchIncomingMessage(player, "minecraft:brand", brand.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void connectionFloodFromOneAddressIsRefused() throws Throwable {
        InetAddress address = InetAddress.getByName("127.0.0.9");
        for (int i = 0; i < 8; i++) {
            assertNotNull(server.join("Bot" + i, address));
        }
        assertTrue(printed(() -> assertNull(server.join("Bot8", address)))
                .contains("Too many connection attempts. Please wait and try again."));
        assertNotNull(join("Steve"));
        // Once ddos-protection is switched off and reloaded, the same address can log in again at
        // once.
        configure("ddos-protection:\n    enabled: true", "ddos-protection:\n    enabled: false");
        assertNotNull(server.join("Bot9", address));
    }

    @Test
    void commandsOverTheRateLimitAreCancelled() throws Exception {
        Player steve = join("Steve");
        // Each of the 13 commands gets exactly one reply, and the last reply is the rate-limit
        // notice.
        for (int i = 0; i < 13; i++) {
            steve.chat("/torvatec");
        }
        assertEquals(13, steve.getMessages().size());
        assertEquals("Command rate limit exceeded. Please slow down.", last(steve));
    }

    @Test
    void rateLimiterWindowRestartsAndClears() throws InterruptedException {
        RateLimiter<String> limiter = new RateLimiter<>();
        // With a limit of 1 per 200 ms, a second call inside the window is refused. A call after
        // 250 ms starts a new window, and clear forgets the key, so the next call passes again.
        assertTrue(limiter.allow("a", 1, 200L));
        assertFalse(limiter.allow("a", 1, 200L));
        Thread.sleep(250L);
        assertTrue(limiter.allow("a", 1, 200L));
        limiter.clear("a");
        assertTrue(limiter.allow("a", 1, 200L));
    }

    @Test
    void fastMovesAlertThenPunishAndLegalMovesDecay() throws Exception {
        // A fall and a walk whose moves are all handled within one tick stay legal; a rise does not.
        Player bob = join("Bob");
        for (int i = 1; i <= 20; i++) {
            bob.move(new Location(new World("world"), 0, 64 - i, 0));
        }
        for (int i = 1; i <= 20; i++) {
            bob.move(new Location(new World("world"), i * 0.3, 44, 0));
        }
        assertEquals(0, securityListener().violationCount(bob));
        // Rising 10 blocks in one move, from (6, 44) to (6, 54), counts one violation.
        bob.move(new Location(new World("world"), 6, 54, 0));
        assertEquals(1, securityListener().violationCount(bob));
        Player alex = join("Alex");
        // Alex is an op, and he is the one who gets the staff alert checked below.
        alex.setOp(true);
        Player steve = join("Steve");
        // Eight fast moves followed by one move that stays in place leave a count of 6, below the
        // number of fast moves.
        sprint(steve, 8);
        steve.move(at(new World("world"), x));
        assertEquals(6, securityListener().violationCount(steve));
        sprint(steve, 2);
        // Two more fast moves bring the op the alert at 8 violations, naming the configured
        // permanent cheat ban.
        assertEquals("[TorvaTec] Steve flagged for abnormal movement (8 violations); cheat ban: permanently", last(alex));
        // Ten further fast moves reach the punishment: Steve is kicked and his name is on the ban
        // list.
        sprint(steve, 10);
        assertFalse(steve.isOnline());
        assertNotNull(server.getBanList(BanList.Type.NAME).getBanEntry("Steve"));
    }

    @Test
    void exemptPlayersWorldChangesTeleportsAndQuitsResetTheChecks() throws Exception {
        configure("ddos-protection:\n    enabled: true", "ddos-protection:\n    enabled: false");
        Map<String, Consumer<Player>> exemptions = Map.of(
                "Op", player -> player.setOp(true),
                "Bypass", player -> player.addPermission("torvatec.anticheat.bypass"),
                "Flyer", player -> {
                    player.setAllowFlight(true);
                    // Steve below shows that allowed flight alone is still checked, so this player
                    // also holds torvatec.commands.power.
                    player.addPermission("torvatec.commands.power");
                },
                "Creative", player -> player.setGameMode(GameMode.CREATIVE),
                "Spectator", player -> player.setGameMode(GameMode.SPECTATOR),
                "Rider", player -> player.setInsideVehicle(true),
                "Glider", player -> player.setGliding(true),
                "Riptider", player -> player.setRiptiding(true));
        for (Map.Entry<String, Consumer<Player>> exemption : exemptions.entrySet()) {
            Player player = join(exemption.getKey());
            exemption.getValue().accept(player);
            sprint(player, 3);
            // The key is the assertion message, so a failure names the exemption.
            assertEquals(0, securityListener().violationCount(player), exemption.getKey());
        }

        Player steve = join("Steve");
        steve.setAllowFlight(true);
        // Three fast moves with flight allowed and no exemption give 2 violations.
        sprint(steve, 3);
        assertEquals(2, securityListener().violationCount(steve));
        // After going into another world, back again and a teleport, three more fast moves leave
        // the count at 2, the same as the first three gave.
        steve.move(at(new World("world_nether"), 500));
        steve.move(at(new World("world"), 0));
        steve.teleport(at(new World("world"), 1000));
        sprint(steve, 3);
        assertEquals(2, securityListener().violationCount(steve));
        server.quit(steve);
        // Quitting clears the player's count.
        assertEquals(0, securityListener().violationCount(steve));
    }

    @Test
    void cheatClientBrandsArePunished() throws Exception {
        Player steve = join("Steve");
        configure("      - wurst\n", "      - wurst\n      - ''\n");
        // Steve stays online through three brands: vanilla with the extra empty signature, wurst
        // with auto-punish off, and wurst with anti-cheat off.
        brand(steve, "vanilla");
        configure("auto-punish-client-signatures: true", "auto-punish-client-signatures: false");
        brand(steve, "wurst");
        configure("anti-cheat:\n    enabled: true", "anti-cheat:\n    enabled: false");
        configure("auto-punish-client-signatures: false", "auto-punish-client-signatures: true");
        brand(steve, "wurst");
        assertTrue(steve.isOnline());
        configure("anti-cheat:\n    enabled: false", "anti-cheat:\n    enabled: true");
        // With both settings back on, WURST Client is caught, so matching ignores case and finds
        // the signature inside a longer brand. The ban reason names the signature as it is listed.
        brand(steve, "WURST Client");
        assertFalse(steve.isOnline());
        assertEquals("LB Mystic cheat detection: client signature: wurst",
                server.getBanList(BanList.Type.NAME).getBanEntry("Steve").reason());
    }
}
