// Stand-in of the Bukkit API, for building and running here.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private final Map<String, List<PluginMessageListener>> listeners = new HashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        listeners.computeIfAbsent(channel, ignored -> new ArrayList<>()).add(listener);
    }

    /** Hands a message that a player's client sent on a channel to that channel's listeners. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener listener : listeners.getOrDefault(channel, List.of())) {
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
