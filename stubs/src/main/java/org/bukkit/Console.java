// Stand-in for a server: loads the plug-in jar as a server does and takes one player action a line.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Console {
    public static long tickMillis = 50;

    private final Map<String, Player> players = new HashMap<>();
    private final List<String> defaultPermissions = new ArrayList<>();

    public Console(ClassLoader loader, File pluginsFolder) throws Exception {
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.recipes.clear();
        Bukkit.worlds.clear();

        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, p) -> {
                // Only nodes declared with default true are granted at join; Bukkit also honours
                // op and not op defaults, and undeclared nodes stay false through Player.
                if (p instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("default"))) defaultPermissions.add((String) node);
            });
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        URL jar = new File(args[0]).toURI().toURL();
        Console console = new Console(new URLClassLoader(new URL[]{jar}, Console.class.getClassLoader()), new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                console.exec(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    public void exec(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "" -> { }
            case "world" -> {
                World w = new World(a[1]);
                Bukkit.worlds.put(w.getUID(), w);
            }
            case "unload" -> Bukkit.worlds.remove(world(a[1]).getUID());
            case "block" -> world(a[1]).setType(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), material(a[5]));
            case "join" -> {
                Player p = new Player(a[1], a[2], location(a, 3));
                defaultPermissions.forEach(node -> p.setPermission(node, true));
                players.put(a[1], p);
            }
            case "move" -> player(a[1]).setLocation(location(a, 2));
            case "quit" -> player(a[1]).quit();
            case "xp" -> player(a[1]).setLevel(Integer.parseInt(a[2]));
            case "perm" -> {
                if (!a[3].matches("true|false")) throw new IllegalArgumentException("true or false: " + a[3]);
                player(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3]));
            }
            case "give" -> player(a[1]).getInventory().setItemInMainHand(new ItemStack(material(a[2])));
            case "swap" -> {
                PlayerInventory inv = player(a[1]).getInventory();
                ItemStack main = inv.getItemInMainHand();
                inv.setItemInMainHand(inv.getItemInOffHand());
                inv.setItemInOffHand(main);
            }
            case "craft" -> craft(player(a[1]), a);
            case "click" -> Bukkit.pluginManager.callEvent(new PlayerInteractEvent(player(a[1]), Action.valueOf(a[2]), EquipmentSlot.valueOf(a[3])));
            case "damage" -> Bukkit.pluginManager.callEvent(new EntityDamageEvent(player(a[1])));
            case "tick" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    // Ticks run only on a tick line, each after a sleep of tickMillis; there is no
                    // server loop ticking on its own.
                    Thread.sleep(tickMillis);
                    Bukkit.scheduler.tick();
                }
            }
            case "inv" -> {
                Player p = player(a[1]);
                ItemStack item = p.getInventory().getItemInMainHand();
                ItemMeta meta = item.getItemMeta();
                System.out.println(a[1] + " holds " + item.getType() + " x" + item.getAmount()
                        + (item.hasItemMeta() ? " \"" + meta.getDisplayName() + "\" lore " + meta.getLore() + " data " + meta.getPersistentDataContainer() : "")
                        + ", level " + p.getLevel() + ", at " + p.getLocation());
            }
            default -> throw new IllegalArgumentException("unknown command: " + a[0]);
        }
    }

    private void craft(Player p, String[] a) throws Exception {
        Material[][] grid = new Material[3][3];
        for (int r = 0; r < 3; r++) {
            String[] row = a[2 + r].split(",");
            if (row.length != 3) throw new IllegalArgumentException("a row takes three materials: " + a[2 + r]);
            for (int c = 0; c < 3; c++) grid[r][c] = material(row[c]);
        }
        for (Recipe recipe : Bukkit.recipes.values()) {
            if (!(recipe instanceof ShapedRecipe shaped) || !shaped.matches(grid)) continue;
            CraftItemEvent event = new CraftItemEvent(recipe, p);
            Bukkit.pluginManager.callEvent(event);
            if (event.isCancelled()) {
                System.out.println(a[1] + ": craft of " + shaped.getKey() + " cancelled");
            } else {
                // A successful craft only puts the result in the main hand; no ingredients or
                // crafting grid are used up.
                p.getInventory().setItemInMainHand(recipe.getResult());
                System.out.println(a[1] + " crafted " + shaped.getKey());
            }
            return;
        }
        System.out.println(a[1] + ": no recipe matches");
    }

    private Player player(String name) {
        Player p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private static World world(String name) {
        for (World w : Bukkit.worlds.values()) if (w.getName().equals(name)) return w;
        throw new IllegalArgumentException("no world " + name);
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private static Location location(String[] a, int i) {
        return new Location(world(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]), Double.parseDouble(a[i + 3]), 0f, 0f);
    }
}
