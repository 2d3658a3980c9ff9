package com.torvatec;

import com.torvatec.security.SecurityListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with the plug-in loaded from its plugin.yml, as a server owner runs it.
 */
abstract class PluginTest {
    @TempDir
    File pluginsFolder;
    Server server;
    TorvaTecPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(pluginsFolder);
        plugin = (TorvaTecPlugin) server.loadPlugin(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    Player join(String name) throws IOException {
        return server.join(name, InetAddress.getByName("127.0.0.5"));
    }

    void console(String commandLine) {
        server.dispatchCommand(server.getConsoleSender(), commandLine);
    }

    /**
     * Edits config.yml in the data folder, then reloads it with /torvatec reload.
     */
    void configure(String text, String replacement) throws IOException {
        Path config = pluginsFolder.toPath().resolve("TorvaTec/config.yml");
        Files.writeString(config, Files.readString(config).replace(text, replacement));
        console("torvatec reload");
    }

    SecurityListener securityListener() throws ReflectiveOperationException {
        // The listener is a private field, so reflection reads it and the tests can ask it for
        // violation counts.
        Field field = TorvaTecPlugin.class.getDeclaredField("securityListener");
        field.setAccessible(true);
        return (SecurityListener) field.get(plugin);
    }

    /**
     * The messages a sender got, without colour codes.
     */
    static List<String> messages(CommandSender sender) {
        // Drops each section sign and the character after it, the form that ChatColor gives colour
        // codes.
        return sender.getMessages().stream().map(message -> message.replaceAll("\u00A7.", "")).toList();
    }

    static String last(CommandSender sender) {
        List<String> messages = messages(sender);
        // Throws when the sender has had no message.
        return messages.get(messages.size() - 1);
    }

    static String printed(Executable action) throws Throwable {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The autoflush stream sends each println into the buffer. The finally block restores
        // System.out even when the action throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.execute();
        } finally {
            System.setOut(original);
        }
        return buffer.toString();
    }
}
