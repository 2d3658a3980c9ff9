// Stand-in of the Bukkit API, for building and running here.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** The console, or a player through its subclass. What it is sent is printed and kept. */
public class CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message.replaceAll("\u00A7.", ""));
    }

    public List<String> getMessages() {
        return messages;
    }
}
