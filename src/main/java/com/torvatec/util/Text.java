package com.torvatec.util;

import com.torvatec.TorvaTecPlugin;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Colours text and sends the messages configured under messages in config.yml.
 */
public final class Text {
    private Text() {
    }

    /**
     * Translates "&" colour codes, so "&cUsage" becomes red "Usage".
     */
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Returns the coloured text at messages.key. A key missing from config.yml gives the key
     * itself, so the gap shows.
     */
    public static String message(TorvaTecPlugin plugin, String key) {
        return color(plugin.getConfig().getString("messages." + key, key));
    }

    /**
     * Sends message(key). The replacements come in pairs of placeholder and value, as in
     * "%seconds%", "3".
     */
    public static void send(TorvaTecPlugin plugin, CommandSender sender, String key, String... replacements) {
        String message = message(plugin, key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        sender.sendMessage(message);
    }
}
