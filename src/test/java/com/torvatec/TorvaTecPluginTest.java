/*
 * Covers the plug-in's life and its /torvatec command. Enabling writes the bundled config.yml
 * once, and shutting down clears the movement counts. The reload, status, cheatban and unban
 * subcommands and tab completion give the messages, bans and lists asserted here. Each test starts
 * from PluginTest's fresh server with the default config and changes settings only through
 * configure, which also runs /torvatec reload.
 */
package com.torvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.BanList;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TorvaTecPluginTest extends PluginTest {
    private static final String CHEATBAN_USAGE = "Usage: /torvatec cheatban <player> [permanent|30m|2h|7d] [reason]";

    @Test
    void enableWritesConfigOnceAndBindsCommandsAndDisableShutsTheListenerDown() throws Throwable {
        Path config = pluginsFolder.toPath().resolve("TorvaTec/config.yml");
        byte[] bundled = getClass().getResourceAsStream("/config.yml").readAllBytes();
        // The written config.yml equals the bundled resource read as UTF-8 text.
        assertEquals(new String(bundled, StandardCharsets.UTF_8), Files.readString(config));
        Player steve = join("Steve");
        // Moves at x 0, 10 and 20 give 2 violations, and shutting the server down disables the
        // plug-in and brings the count to 0.
        for (int x = 0; x <= 20; x += 10) {
            steve.move(new Location(new World("world"), x, 64, 0));
        }
        assertEquals(2, securityListener().violationCount(steve));
        server.shutdown();
        assertEquals(0, securityListener().violationCount(steve));

        // The file now holds only one message and must be kept. /spawn answering with kept proves
        // that enabling again does not overwrite an existing config.yml.
        Files.writeString(config, "messages:\n  invalid-command: kept\n");
        // startServer builds a new Server over the same temporary folder, and that server also
        // becomes Bukkit's static server.
        String log = printed(this::startServer);
        assertTrue(log.contains("LB Mystic enabled with defensive command and cheat punishment controls."), log);
        console("spawn");
        assertEquals("kept", last(server.getConsoleSender()));
    }

    @Test
    void torvatecAnswersOnlyTheConsoleOpsAndAdmins() throws Exception {
        Player steve = join("Steve");
        // Without permission Steve is refused, and torvatec.admin lets him see the help line. An
        // op may also use the command, and an unknown subcommand gives the usage line.
        steve.chat("/torvatec");
        assertEquals("You do not have permission to do that.", last(steve));
        steve.addPermission("torvatec.admin");
        steve.chat("/torvatec");
        assertEquals("LB Mystic v1.0.0 - /torvatec <reload|status|cheatban|unban>", last(steve));
        Player alex = join("Alex");
        alex.setOp(true);
        alex.chat("/torvatec bogus");
        assertEquals("Usage: /torvatec <reload|status|cheatban|unban>", last(alex));
    }

    @Test
    void reloadPutsAChangedSettingInForce() throws Exception {
        Player steve = join("Steve");
        // Lowering command-delay-seconds from 3 to 1 and reloading changes the delay Steve is told
        // on his next command.
        configure("command-delay-seconds: 3", "command-delay-seconds: 1");
        assertEquals("LB Mystic configuration reloaded.", last(server.getConsoleSender()));
        steve.chat("/spawn");
        assertEquals("Your command runs in 1 seconds.", last(steve));
    }

    @Test
    void statusShowsProtectionPunishmentAndPlayers() throws Exception {
        // Timed mode for 120 minutes shows in status as 2h.
        configure("mode: permanent\n      duration-minutes: 0", "mode: timed\n      duration-minutes: 120");
        configure("ddos-protection:\n    enabled: true", "ddos-protection:\n    enabled: false");
        join("Steve");
        // The console's messages are cleared so the list holds only the five lines of the status
        // reply.
        server.getConsoleSender().getMessages().clear();
        console("torvatec status");
        assertEquals(List.of("LB Mystic status", "DDoS protection: false", "Anti-cheat: true", "Cheat punishment: 2h",
                "Online players: 1"), messages(server.getConsoleSender()));
    }

    @Test
    void cheatbanBansNameAndAddressAlertsAdminsAndKicks() throws Exception {
        Player alex = join("Alex");
        alex.addPermission("torvatec.admin");
        Player steve = join("Steve");
        // The lower-case steve still finds the online Steve, and the ban is stored under his name.
        console("torvatec cheatban steve 2h xray");
        BanList.Entry ban = server.getBanList(BanList.Type.NAME).getBanEntry("Steve");
        assertEquals("LB Mystic cheat detection: xray", ban.reason());
        // The expiry is now plus two hours, 7,200,000 ms, allowing 10 seconds of slack.
        assertEquals(System.currentTimeMillis() + 7_200_000L, ban.expiration().getTime(), 10_000L);
        assertEquals(ban.expiration(), server.getBanList(BanList.Type.IP).getBanEntry("127.0.0.5").expiration());
        // Alex, who holds torvatec.admin, gets the alert, Steve gets the ban message before the
        // kick, and the console gets the confirmation.
        assertEquals("[TorvaTec] Steve flagged for xray; cheat ban: 2h", last(alex));
        assertEquals("You have been banned for cheating.", last(steve));
        assertFalse(steve.isOnline());
        assertEquals("Cheat punishment applied to Steve for 2h.", last(server.getConsoleSender()));
    }

    @Test
    void cheatbanRejectsBadInputAndFollowsItsSettings() throws Exception {
        CommandSender console = server.getConsoleSender();
        Player steve = join("Steve");
        // Both too few and too many arguments give the usage line.
        for (String line : List.of("torvatec cheatban", "torvatec cheatban Steve 2h xray extra")) {
            console(line);
            assertEquals(CHEATBAN_USAGE, last(console));
        }
        console("torvatec cheatban Nobody");
        assertEquals("That player is not online.", last(console));
        // 0h is zero, 5x has an unknown unit, abc has no number and 7 has no unit. 99999999999999
        // weeks is about 6.0e22 ms, past a long's 9.2e18. Each is refused, and Steve stays online.
        for (String duration : List.of("0h", "5x", "abc", "7", "99999999999999w")) {
            console("torvatec cheatban Steve " + duration);
            assertEquals("Invalid duration. Use permanent, or a value such as 30m, 2h, or 7d.", last(console), duration);
        }
        assertTrue(steve.isOnline());

        // With ban-ip off, a 90m ban adds no entry for 127.0.0.5.
        configure("ban-ip: true", "ban-ip: false");
        console("torvatec cheatban Steve 90m");
        assertEquals("Cheat punishment applied to Steve for 90m.", last(console));
        assertNull(server.getBanList(BanList.Type.IP).getBanEntry("127.0.0.5"));
        Player alex = join("Alex");
        // Given no duration, the configured permanent mode applies: the reply says permanently and
        // the entry has no expiration.
        console("torvatec cheatban Alex");
        assertEquals("Cheat punishment applied to Alex for permanently.", last(console));
        assertNull(server.getBanList(BanList.Type.NAME).getBanEntry("Alex").expiration());
    }

    @Test
    void unbanPardonsTheNameOrTheAddress() throws Exception {
        join("Steve");
        console("torvatec cheatban Steve");
        console("torvatec unban Steve");
        assertNull(server.getBanList(BanList.Type.NAME).getBanEntry("Steve"));
        assertNull(join("Steve"));
        console("torvatec unban 127.0.0.5");
        assertEquals("Ban removed for 127.0.0.5.", last(server.getConsoleSender()));
        assertNotNull(join("Steve"));
        console("torvatec unban");
        assertEquals("Usage: /torvatec unban <player-or-ip>", last(server.getConsoleSender()));
    }

    @Test
    void tabCompletionOffersSubcommandsNamesAndDurations() throws Exception {
        join("Steve");
        CommandSender console = server.getConsoleSender();
        // A trailing space asks for completions of an empty next argument: subcommands first, then
        // online names, then durations.
        assertEquals(List.of("reload", "status", "cheatban", "unban"), server.tabComplete(console, "torvatec "));
        assertEquals(List.of("Steve"), server.tabComplete(console, "torvatec cheatban "));
        assertEquals(List.of("permanent", "30m", "2h", "7d"), server.tabComplete(console, "torvatec cheatban Steve "));
    }
}
