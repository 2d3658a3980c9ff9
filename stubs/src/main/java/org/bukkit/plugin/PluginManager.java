// Stand-in of the Bukkit API, for building and running here.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record RegisteredHandler(Class<?> eventType, EventHandler info, Method method, Listener listener) {
    }

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getDescription().getName(), plugin);
        plugin.onEnable();
    }

    public void disablePlugins() {
        plugins.values().forEach(JavaPlugin::onDisable);
        plugins.clear();
        handlers.clear();
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, unlike Bukkit, which also registers private handler
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(method.getParameterTypes()[0], info, method, listener));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Calls the handlers of exactly this event class by priority, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        for (RegisteredHandler handler : List.copyOf(handlers)) {
            if (handler.eventType() == event.getClass() && !(handler.info().ignoreCancelled() && event.isCancelled())) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException exception) {
                    // A failing handler stops the call and throws here, unlike Bukkit, which logs
                    // the error and goes on to the next handler.
                    throw new IllegalStateException("Event handler failed", exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }
}
