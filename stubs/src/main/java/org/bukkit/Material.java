// Stand-in for the Bukkit API: the materials the plug-in names.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, ENCHANTED_BOOK, ENDER_PEARL, AMETHYST_SHARD, BOOK, REDSTONE, LAPIS_LAZULI;

    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
