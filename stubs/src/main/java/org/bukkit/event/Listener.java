// Stand-in of the Bukkit API, for building and running here.
package org.bukkit.event;

public interface Listener {
}
