// Stand-in of the Bukkit API, for building and running here.
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BanList {
    public enum Type { NAME, IP }

    /** A null expiration means permanent. */
    public record Entry(String reason, Date expiration, String source) {
    }

    private final Map<String, Entry> entries = new HashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        entries.put(target.toLowerCase(Locale.ROOT), new Entry(reason, expires, source));
    }

    public void pardon(String target) {
        entries.remove(target.toLowerCase(Locale.ROOT));
    }

    /** Returns null when the target is not banned or its ban has expired. */
    public Entry getBanEntry(String target) {
        Entry entry = entries.get(target.toLowerCase(Locale.ROOT));
        return entry == null || entry.expiration() != null && entry.expiration().before(new Date()) ? null : entry;
    }
}
