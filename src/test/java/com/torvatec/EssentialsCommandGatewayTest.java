/*
 * Checks how the plug-in gates and delays commands typed by players and the console. A gated
 * command first needs its permission, then runs 60 ticks later as the namespaced vanilla command.
 * The second test loads a plug-in named Essentials from an inline plugin.yml and binds executors
 * to its msg and heal commands. There the same player command reaches Essentials' namespace
 * instead.
 */
package com.torvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class EssentialsCommandGatewayTest extends PluginTest {
    private static final String INVALID = "That command is not available on this server.";

    /**
     * Stands for the Essentials plug-in, whose commands the test binds.
     */
    public static class Essentials extends JavaPlugin {
    }

    @Test
    void playerCommandsNeedTheirPermissionAndRunAsVanillaAfterTheDelay() throws Throwable {
        Player steve = join("Steve");
        steve.chat("/gamemode creative");
        assertEquals("You do not have permission to do that.", last(steve));
        steve.addPermission("torvatec.commands.power");
        steve.chat("/gamemode creative");
        assertEquals("Your command runs in 3 seconds.", last(steve));
        // After 59 ticks nothing has been printed, and the 60th tick runs the command, so the 3
        // seconds in the message are 60 ticks at 20 a second.
        assertEquals("", printed(() -> server.getScheduler().tick(59)));
        assertEquals("Steve ran vanilla command: minecraft:gamemode creative",
                printed(() -> server.getScheduler().tick(1)).trim());

        // /spawn is first accepted with the delay notice, but once the 60 ticks pass it ends in
        // the invalid-command message.
        steve.chat("/spawn");
        server.getScheduler().tick(60);
        assertEquals(INVALID, last(steve));
        steve.chat("/spawn");
        // Steve quits before the delay ends, and his last message is still the delay notice, so
        // nothing reaches him after the quit.
        server.quit(steve);
        server.getScheduler().tick(60);
        assertEquals("Your command runs in 3 seconds.", last(steve));

        // A console command is not held back, and tp runs at once as minecraft:teleport.
        assertTrue(printed(() -> console("tp Steve 0 64 0")).contains("CONSOLE ran vanilla command: minecraft:teleport Steve 0 64 0"));
    }

    @Test
    void withEssentialsLoadedCommandsGoToItsNamespace() throws Exception {
        JavaPlugin essentials = server.loadPlugin("name: Essentials\nmain: " + Essentials.class.getName()
                + "\ncommands:\n  msg: {}\n  heal: {}\n", getClass().getClassLoader());
        List<String> received = new ArrayList<>();
        essentials.getCommand("msg").setExecutor((sender, command, label, args) ->
                received.add(sender.getName() + " " + label + " " + String.join(" ", args)));
        essentials.getCommand("heal").setExecutor((sender, command, label, args) -> {
            throw new IllegalStateException("broken");
        });
        Player steve = join("Steve");
        // /w reaches Essentials' msg executor with the label essentials:msg, so the command goes
        // through Essentials' namespace.
        steve.chat("/w Alex hi");
        server.getScheduler().tick(60);
        assertEquals(List.of("Steve essentials:msg Alex hi"), received);

        // The heal executor throws, and the console gets the failed-command message rather than
        // the exception.
        console("heal Steve");
        assertEquals("That command failed; please tell an administrator.", last(server.getConsoleSender()));
        console("spawn");
        assertEquals(INVALID, last(server.getConsoleSender()));
    }
}
