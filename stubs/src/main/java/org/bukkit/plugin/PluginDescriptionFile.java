// Stand-in of the Bukkit API, for building and running here.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plug-in's plugin.yml. */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(String text) {
        this.yaml = new Yaml().load(text);
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    public Map<String, Map<String, Object>> getCommands() {
        return section("commands");
    }

    public Map<String, Map<String, Object>> getPermissions() {
        return section("permissions");
    }

    /** Each entry's attributes by its name; an entry written with no attributes gets an empty map. */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        ((Map<String, Object>) yaml.getOrDefault(key, Map.of())).forEach((name, attributes) ->
                entries.put(name, attributes instanceof Map ? (Map<String, Object>) attributes : Map.of()));
        return entries;
    }
}
