// Stand-in of a server's console, for running a plug-in here: java -jar bukkit-standin-1.0.jar <plugin.jar>
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;

/** Loads the plug-in jars it is given, then runs the lines typed on standard input until "stop". */
public final class ServerConsole {
    private ServerConsole() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        // Loading, typed lines and ticks all run on this one server thread.
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        for (String jar : args) {
            URL url = new File(jar).toURI().toURL();
            run(thread, () -> server.loadPlugin(new URLClassLoader(new URL[] {url}, ServerConsole.class.getClassLoader())));
        }
        thread.scheduleAtFixedRate(() -> server.getScheduler().tick(1), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // As on a Bukkit console, stop ends the run, but here it only disables the plug-ins,
        // without kicking players or saving worlds.
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            String typed = line;
            run(thread, () -> handle(server, typed));
        }
        run(thread, () -> {
            server.shutdown();
            return null;
        });
        thread.shutdownNow();
    }

    private static void run(ScheduledExecutorService thread, Callable<?> task) throws InterruptedException {
        try {
            thread.submit(task).get();
        } catch (ExecutionException exception) {
            System.out.println("Error: " + exception.getCause());
        }
    }

    private static Object handle(Server server, String line) throws Exception {
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+");
        // The text after the player's name, kept as typed.
        String[] parts = trimmed.split(" ", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> server.join(words[1], InetAddress.getByName(words[2]));
            case "op" -> player(server, words[1]).setOp(true);
            case "perm" -> player(server, words[1]).addPermission(words[2]);
            case "gamemode" -> player(server, words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            case "flight" -> player(server, words[1]).setAllowFlight(Boolean.parseBoolean(words[2]));
            case "as" -> player(server, words[1]).chat(rest);
            case "tab" -> System.out.println(server.tabComplete(words[1].equals("console")
                    ? server.getConsoleSender() : player(server, words[1]), line.substring(line.indexOf('/') + 1)));
            case "move", "tp" -> {
                Location to = new Location(new World(words.length > 5 ? words[5] : "world"),
                        Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                if (words[0].equals("tp")) {
                    player(server, words[1]).teleport(to);
                } else {
                    player(server, words[1]).move(to);
                }
            }
            case "brand" -> server.getMessenger().dispatchIncomingMessage(player(server, words[1]), "minecraft:brand",
                    rest.getBytes(StandardCharsets.UTF_8));
            case "quit" -> server.quit(player(server, words[1]));
            default -> {
                if (!trimmed.startsWith("/")) {
                    throw new IllegalArgumentException("Unknown line: " + line);
                }
                server.dispatchCommand(server.getConsoleSender(), trimmed.substring(1));
            }
        }
        return null;
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
