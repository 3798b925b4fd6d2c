/*
 * Sets up a plugin whose configurable crafted item records a position in its persistent data. On
 * enable it writes the default config, builds the data keys and the recipe key, registers the
 * listener and then the recipe, in that order, because the listener and recipe read those keys.
 * The recipe's result comes from createNewBookItem, which tags the item so it can be recognised
 * later. The translate helpers pick a language per player, read the message from the config, and
 * fill in location placeholders for messages that report a position.
 */
package dev.dalnonex.teleportbook;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class TeleportBookPlugin extends JavaPlugin {
    /**
     * These keys stay null until onEnable assigns them, so nothing may read them, directly or
     * through the getters below, before the plugin is enabled.
     */
    NamespacedKey KEY_IS_BOOK;
    NamespacedKey KEY_SAVED;
    NamespacedKey KEY_WORLD_UUID;
    NamespacedKey KEY_X;
    NamespacedKey KEY_Y;
    NamespacedKey KEY_Z;
    NamespacedKey KEY_YAW;
    NamespacedKey KEY_PITCH;
    NamespacedKey RECIPE_KEY;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        KEY_IS_BOOK = new NamespacedKey(this, "teleport_book");
        KEY_SAVED = new NamespacedKey(this, "saved");
        KEY_WORLD_UUID = new NamespacedKey(this, "world_uuid");
        KEY_X = new NamespacedKey(this, "x");
        KEY_Y = new NamespacedKey(this, "y");
        KEY_Z = new NamespacedKey(this, "z");
        KEY_YAW = new NamespacedKey(this, "yaw");
        KEY_PITCH = new NamespacedKey(this, "pitch");

        ConfigurationSection rc = getConfig().getConfigurationSection("recipe");
        // A missing recipe section or missing key falls back to the name "teleport_book", so the
        // recipe key always exists even when the recipe itself is disabled.
        String key = rc != null ? rc.getString("key", "teleport_book") : "teleport_book";
        RECIPE_KEY = new NamespacedKey(this, key);

        // Registration comes after every key is assigned, so the listener built here never sees a
        // null key.
        Bukkit.getPluginManager().registerEvents(new TeleportBookListener(this), this);
        registerRecipe();

        getLogger().info("TeleportBook enabled.");
    }

    /** Twórz nowy przedmiot z oznaczeniem identyfikującym (PDC). */
    public ItemStack createNewBookItem() {
        // An unknown or misspelled material name makes matchMaterial return null, and the next
        // line replaces it with an enchanted book.
        Material mat = Material.matchMaterial(getConfig().getString("book.material", "ENCHANTED_BOOK"));
        if (mat == null) mat = Material.ENCHANTED_BOOK;
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        String display = color(getConfig().getString("book.display_name", "&dKsięga Teleportacji"));
        meta.setDisplayName(display);

        List<String> lore = new ArrayList<>();
        lore.add("§7Prawy przycisk: §fzapisz koordynaty");
        lore.add("§7Kolejny prawy: §fteleport i zużycie");
        meta.setLore(lore);

        // Tag: jest to nasza księga
        meta.getPersistentDataContainer().set(KEY_IS_BOOK, PersistentDataType.BYTE, (byte) 1);
        // The display name, lore and tag only reach the item once the edited meta is written back
        // here.
        item.setItemMeta(meta);
        return item;
    }

    /** Rejestrowanie przepisu wg konfiguracji. */
    public void registerRecipe() {
        ConfigurationSection rc = getConfig().getConfigurationSection("recipe");
        if (rc == null || !rc.getBoolean("enabled", true)) {
            getLogger().info("Recipe disabled in config.");
            return;
        }
        // Removing any recipe under the same key first lets this method run again without adding a
        // second recipe under that key.
        Bukkit.removeRecipe(RECIPE_KEY);

        List<String> shapeList = rc.getStringList("shape");
        String[] shape = shapeList.toArray(new String[0]);
        // Only the row count is checked: a two-row list falls back to the default grid, while
        // three rows of another width are passed on as they are.
        if (shape.length != 3) {
            getLogger().warning("Recipe shape must have 3 rows. Falling back to default.");
            shape = new String[]{"EAE", "ABA", "RLR"};
        }

        ShapedRecipe recipe = new ShapedRecipe(RECIPE_KEY, createNewBookItem());
        recipe.shape(shape[0], shape[1], shape[2]);

        ConfigurationSection ing = rc.getConfigurationSection("ingredients");
        if (ing != null) {
            // For example, an entry with key "E" and value "ender_pearl", used with the default
            // grid, sets every E cell to an ender pearl.
            for (String key : ing.getKeys(false)) {
                // Multi-character keys, letters not in the shape and unknown materials are skipped
                // silently.
                if (key.length() != 1 || !String.join("", shape).contains(key)) continue;
                char c = key.charAt(0);
                Material m = Material.matchMaterial(ing.getString(key, ""));
                if (m != null) recipe.setIngredient(c, m);
            }
        } else {
            // These defaults use the same five letters as the fallback grid above.
            recipe.setIngredient('E', Material.ENDER_PEARL);
            recipe.setIngredient('A', Material.AMETHYST_SHARD);
            recipe.setIngredient('B', Material.BOOK);
            recipe.setIngredient('R', Material.REDSTONE);
            recipe.setIngredient('L', Material.LAPIS_LAZULI);
        }

        Bukkit.addRecipe(recipe);
    }

    // ===== Util / i18n =====

    public String color(String s) {
        // Every ampersand is replaced, so "&dName" becomes "§dName", and an ampersand not followed
        // by a colour code is converted too.
        return s == null ? null : s.replace("&", "§");
    }

    public String langFor(Player p) {
        String def = getConfig().getString("language.default", "pl").toLowerCase();
        boolean autodetect = getConfig().getBoolean("language.auto_detect_client_locale", true);
        // With no player, or with auto-detection turned off, the configured default is used
        // unchanged.
        if (p == null || !autodetect) return def;

        String client = detectClientLocale(p);
        if (client != null) {
            // Only the language prefix matters: "en-us" gives "en", "pl-pl" gives "pl", and a
            // value such as "de-de" falls through to the default.
            if (client.startsWith("en")) return "en";
            if (client.startsWith("pl")) return "pl";
        }
        return def;
    }

    private String detectClientLocale(Player p) {
        try {
            try {
                // The locale() method is tried first, then getLocale(); either result is
                // lowercased before prefix matching.
                Method m = p.getClass().getMethod("locale");
                Object val = m.invoke(p);
                if (val instanceof Locale) return ((Locale) val).toLanguageTag().toLowerCase();
                return String.valueOf(val).toLowerCase();
            } catch (NoSuchMethodException ex) {
                Method m = p.getClass().getMethod("getLocale");
                Object val = m.invoke(p);
                return String.valueOf(val).toLowerCase();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    public String translate(Player p, String key) {
        String lang = langFor(p);
        String prefix = color(getConfig().getString("messages.prefix", ""));
        String path = "messages." + lang + "." + key;
        String msg = getConfig().getString(path);
        // The lookup order is the chosen language, then English, then Polish, then an empty
        // string, and the prefix is added even when the message is empty.
        if (msg == null) msg = getConfig().getString("messages.en." + key, getConfig().getString("messages.pl." + key, ""));
        return prefix + color(msg);
    }

    public String translateWithLoc(Player p, String key, Location l) {
        String raw = translate(p, key);
        if (l == null) return raw;
        World w = l.getWorld();
        String worldName = (w != null ? w.getName() : "unknown");
        // Each coordinate is shown with one decimal place, so an x of 12.345 becomes "12.3", and a
        // location without a world is shown as "unknown".
        return raw
                .replace("%world%", worldName)
                .replace("%x%", String.format("%.1f", l.getX()))
                .replace("%y%", String.format("%.1f", l.getY()))
                .replace("%z%", String.format("%.1f", l.getZ()))
                .replace("%yaw%", String.format("%.1f", l.getYaw()))
                .replace("%pitch%", String.format("%.1f", l.getPitch()));
    }

    // Gettery pomocnicze
    public NamespacedKey keyIsBook() { return KEY_IS_BOOK; }
    public NamespacedKey keySaved() { return KEY_SAVED; }
    public NamespacedKey keyWorld() { return KEY_WORLD_UUID; }
    public NamespacedKey keyX() { return KEY_X; }
    public NamespacedKey keyY() { return KEY_Y; }
    public NamespacedKey keyZ() { return KEY_Z; }
    public NamespacedKey keyYaw() { return KEY_YAW; }
    public NamespacedKey keyPitch() { return KEY_PITCH; }
    public NamespacedKey recipeKey() { return RECIPE_KEY; }
}
