// Stand-in for the Bukkit API: server state in static fields.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static PluginManager pluginManager;
    static BukkitScheduler scheduler;
    static final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    static final Map<UUID, World> worlds = new LinkedHashMap<>();

    /**
     * Gives null until the package-private field is set, whereas real Bukkit returns the running
     * server's plugin manager.
     */
    public static PluginManager getPluginManager() { return pluginManager; }

    public static BukkitScheduler getScheduler() { return scheduler; }

    public static World getWorld(UUID uid) { return worlds.get(uid); }

    public static boolean addRecipe(Recipe recipe) {
        return recipes.putIfAbsent(((Keyed) recipe).getKey(), recipe) == null;
    }

    public static boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
}
