/*
 * Turns a marked item into a location bookmark. The first right-click records the player's
 * position in the item's persistent data. A later right-click runs cooldown, combat, ground, world
 * and experience checks, plays a charge animation, and then teleports the player to the recorded
 * spot, after which the book is spent or wiped. Damage events stamp one per-player time map that
 * the combat check reads, and accepted uses stamp a second map that drives the cooldown. The
 * teleport runs as two scheduled tasks: a repeating particle task that can flag the attempt as
 * canceled, and a delayed task that reads that flag and either finishes or drops the teleport.
 * Crafting the plugin's recipe is also gated by a configurable permission.
 */
package dev.dalnonex.teleportbook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class TeleportBookListener implements Listener {

    private final TeleportBookPlugin plugin;
    /**
     * Milliseconds of each player's last accepted book use. It is stamped as soon as the cooldown
     * check passes, so a use refused later (combat, world, XP) still starts the cooldown. Nothing
     * in this class ever removes entries.
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();
    /**
     * Milliseconds of each player's last damage of any cause. Because the handler does not ignore
     * cancelled events, it also stamps damage that another listener has cancelled.
     */
    private final Map<UUID, Long> lastDamage = new ConcurrentHashMap<>();

    public TeleportBookListener(TeleportBookPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCraft(CraftItemEvent e) {
        // Only keyed recipes can carry the plugin's key, so every other recipe passes through
        // untouched.
        if (!(e.getRecipe() instanceof Keyed keyed)) return;
        if (!keyed.getKey().equals(plugin.recipeKey())) return;

        HumanEntity human = e.getWhoClicked();
        String perm = plugin.getConfig().getString("recipe.permission", "teleportbook.craft");

        // A null or blank permission in the config turns the check off, so anyone may craft.
        if (perm != null && !perm.isBlank() && !human.hasPermission(perm)) {
            // A clicker who is not a Player is passed to translate as null.
            human.sendMessage(plugin.translate(human instanceof Player ? (Player) human : null, "no_permission_craft"));
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (e.getEntity() instanceof Player p) {
            lastDamage.put(p.getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        // Without a hand there is no slot to read the book from or write it back to, so such
        // events are ignored.
        if (e.getHand() == null) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // The item comes from the hand that fired this event, so a book held in the off hand works
        // too.
        ItemStack inHand = getItemInHand(e.getPlayer(), e.getHand());
        if (inHand == null || inHand.getType() == Material.AIR) return;
        if (!isTeleportBook(inHand)) return;
        if (!e.getPlayer().hasPermission("teleportbook.use")) return;

        Player player = e.getPlayer();

        // Cooldown
        int cooldownSeconds = plugin.getConfig().getInt("settings.cooldown_seconds", 5);
        if (cooldownSeconds > 0) {
            long now = System.currentTimeMillis();
            long last = lastUse.getOrDefault(player.getUniqueId(), 0L);
            // Worked example: a 5 s cooldown with the last use 3,200 ms ago gives 1,800 ms
            // remaining, shown as ceil(1.8) = 2 seconds. A player with no entry defaults to 0,
            // which makes the elapsed time huge and passes the check.
            long remaining = (cooldownSeconds * 1000L) - (now - last);
            if (remaining > 0) {
                // Unlike translate, this reads the fixed messages.en text, and the prefix is glued
                // on before formatting. Math.max keeps the displayed count at 1 or more.
                player.sendMessage(plugin.color(String.format(plugin.getConfig().getString("messages.prefix", "") + plugin.getConfig().getString("messages.en.on_cooldown", "&cPlease wait %s &cmore seconds."), Math.max(1, (int) Math.ceil(remaining / 1000.0)))));
                return;
            }
            lastUse.put(player.getUniqueId(), now);
        }

        // Анти-комбат
        int combatTag = plugin.getConfig().getInt("settings.combat_tag_seconds", 10);
        if (combatTag > 0) {
            long now = System.currentTimeMillis();
            long last = lastDamage.getOrDefault(player.getUniqueId(), 0L);
            // Same arithmetic as the cooldown. With a 10 s tag and a hit 4,500 ms ago, 5,500 ms
            // remain, shown as 6 s.
            long remaining = (combatTag * 1000L) - (now - last);
            if (remaining > 0) {
                player.sendMessage(plugin.color(String.format(plugin.getConfig().getString("messages.prefix", "") + plugin.getConfig().getString("messages.en.combat_tagged", "&cYou cannot teleport during combat (%s s)."), Math.max(1, (int) Math.ceil(remaining / 1000.0)))));
                return;
            }
        }

        // Требовать твердую почву
        boolean requireGround = plugin.getConfig().getBoolean("settings.require_ground", false);
        // The player passes only when standing on the ground, not gliding, not flying and not
        // riding anything.
        if (requireGround && !(player.isOnGround() && !player.isGliding() && !player.isFlying() && player.getVehicle() == null)) {
            player.sendMessage(plugin.translate(player, "not_grounded"));
            return;
        }

        // Empty also covers a book whose saved flag is set but whose world or coordinate data is
        // missing. Such a book is simply recorded again.
        Optional<Location> saved = readSavedLocation(inHand);
        if (saved.isEmpty()) {
            Location loc = player.getLocation();
            writeSavedLocation(inHand, loc);
            // writeSavedLocation changed the stack's meta, and writing the stack back puts the
            // updated item into the slot.
            setItemInHand(e.getPlayer(), e.getHand(), inHand);

            // Анимация записи
            Location feet = player.getLocation();
            player.playSound(feet, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1.2f);
            // feet comes from a separate getLocation call, so adding one block to it for the
            // particles leaves loc unchanged.
            player.spawnParticle(resolveParticle("ENCHANTMENT_TABLE", "ENCHANT", "SPELL_WITCH"), feet.add(0, 1, 0), 20, 0.4, 0.6, 0.4, 0.02);

            player.sendMessage(plugin.translateWithLoc(player, "copied", loc));
            return;
        }

        // Телепортируем
        Location target = saved.get();
        World tw = target.getWorld();
        // The world is null when it was not loaded while the book was read, so the stored world
        // UUID is looked up once more before giving up.
        if (tw == null) {
            String worldUUID = getString(inHand, plugin.keyWorld());
            if (worldUUID != null) {
                try {
                    tw = Bukkit.getWorld(UUID.fromString(worldUUID));
                } catch (IllegalArgumentException ignored) {}
            }
            if (tw == null) {
                player.sendMessage(plugin.translate(player, "world_not_loaded"));
                return;
            }
            target.setWorld(tw);
        }

        boolean allowCrossWorld = plugin.getConfig().getBoolean("settings.allow_cross_world", true);
        if (!allowCrossWorld && !player.getWorld().equals(tw)) {
            player.sendMessage(plugin.translate(player, "cross_world_blocked"));
            return;
        }

        List<String> blocked = plugin.getConfig().getStringList("settings.blocked_worlds");
        // The teleport is refused if either the current world or the destination world is listed.
        if (blocked != null && (blocked.contains(player.getWorld().getName()) || blocked.contains(tw.getName()))) {
            player.sendMessage(plugin.translate(player, "world_blocked"));
            return;
        }

        // Проверка XP
        int costLevels = plugin.getConfig().getInt("settings.exp_cost_levels", 5);
        // This only checks the level. The levels are taken only after a teleport succeeds.
        if (costLevels > 0 && player.getLevel() < costLevels) {
            player.sendMessage(plugin.color(String.format(plugin.getConfig().getString("messages.prefix", "") + plugin.getConfig().getString("messages.en.xp_missing", "&cYou need at least %s experience levels."),
                costLevels)));
            return;
        }

        // Безопасная точка
        Location safe = ensureSafe(target.clone());
        if (!safe.equals(target)) player.sendMessage(plugin.translate(player, "unsafe_location"));

        // Анимация и телепорт
        startTeleportWithAnimation(player, inHand, e.getHand(), safe, costLevels);
    }

    private void startTeleportWithAnimation(Player player, ItemStack inHand, EquipmentSlot hand, Location safe, int costLevels) {
        // A missing animation section falls back to the listed defaults. The spinner and the
        // delayed finisher share the canceled flag; only the spinner sets it, and only the
        // finisher reads it.
        ConfigurationSection anim = plugin.getConfig().getConfigurationSection("settings.animation");
        int charge = anim != null ? anim.getInt("charge_ticks", 40) : 40;
        double radius = anim != null ? anim.getDouble("circle_radius", 1.2) : 1.2;
        int perTick = anim != null ? anim.getInt("particles_per_tick", 14) : 14;
        boolean cancelOnMove = anim != null && anim.getBoolean("cancel_on_move", false);

        final Location start = player.getLocation().clone();
        final World startWorld = start.getWorld();

        // Частицы кругом
        final Particle circleParticle = resolveParticle("ENCHANTMENT_TABLE", "ENCHANT", "SPELL_WITCH");
        final Particle trailParticle = resolveParticle("REVERSE_PORTAL", "PORTAL");

        AtomicBoolean canceled = new AtomicBoolean(false);

        // Анимация заряда
        BukkitRunnable spinner = new BukkitRunnable() {
            int tick = 0;
            @Override public void run() {
                if (!player.isOnline()) {
                    canceled.set(true);
                    cancel();
                    return;
                }
                Location cur = player.getLocation();
                World cw = cur.getWorld();
                // Worlds are compared by reference, so any world other than the starting one
                // cancels the charge.
                if (startWorld == null || cw == null || startWorld != cw) {
                    canceled.set(true);
                    player.sendMessage(plugin.translate(player, "anim_canceled_move"));
                    cancel();
                    return;
                }
                if (cancelOnMove) {
                    // Only horizontal movement counts
                    double dx = cur.getX() - start.getX();
                    double dz = cur.getZ() - start.getZ();
                    // A squared distance of 0.25 allows 0.5 blocks of drift. For example, dx 0.4
                    // and dz 0.3 give exactly 0.25, which does not cancel.
                    if (dx * dx + dz * dz > 0.25) {
                        canceled.set(true);
                        player.sendMessage(plugin.translate(player, "anim_canceled_move"));
                        cancel();
                        return;
                    }
                }

                // tick advances by 2 per run, so the ring turns 0.5 rad each run. With 14
                // particles they sit 2π/14 ≈ 0.45 rad apart, and a perTick of 0 or less skips the
                // loop entirely.
                double a = tick * 0.25;
                for (int i = 0; i < perTick; i++) {
                    double angle = a + (Math.PI * 2.0 * i / perTick);
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    startWorld.spawnParticle(circleParticle, start.clone().add(x, 0.2, z), 1, 0, 0, 0, 0);
                }

                // tick only takes even values, so the trail height cycles through 1.0, 1.06, 1.12,
                // 1.18 and 1.24 above the start.
                startWorld.spawnParticle(trailParticle, start.clone().add(0, 1.0 + (tick % 10) * 0.03, 0), 8, 0.25, 0.25, 0.25, 0.01);

                // Fires at ticks 0, 10, 20 and so on, which is once every 10 game ticks.
                if (tick % 10 == 0) startWorld.playSound(start, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.7f, 1.2f);

                tick += 2;
            }
        };
        spinner.runTaskTimer(plugin, 0L, 2L);

        // A charge of zero or less still waits one tick.
        final long delay = Math.max(1, charge);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The charge ends here, whether the teleport then happens or not.
            spinner.cancel();
            if (canceled.get() || !player.isOnline()) return;
            // The book must still be in that hand, or writing it back below would replace another item.
            if (!inHand.equals(getItemInHand(player, hand))) {
                player.sendMessage(plugin.translate(player, "anim_canceled_move"));
                return;
            }

            if (startWorld != null) {
                startWorld.playSound(start, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.1f);
                startWorld.spawnParticle(Particle.PORTAL, start.clone().add(0, 1, 0), 80, 0.6, 1.0, 0.6, 0.15);
            }

            boolean success = player.teleport(safe, PlayerTeleportEvent.TeleportCause.PLUGIN);
            // teleport returns false when the teleport is refused, for example when another
            // listener cancels it. The player then keeps both levels and book.
            if (!success) return;

            // The level is floored at 0, although the earlier check already ensured the player had
            // enough.
            if (costLevels > 0) player.setLevel(Math.max(0, player.getLevel() - costLevels));

            World wd = safe.getWorld();
            if (wd != null) {
                wd.playSound(safe, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
                wd.spawnParticle(Particle.PORTAL, safe.clone().add(0, 1, 0), 120, 0.8, 1.2, 0.8, 0.2);
                wd.spawnParticle(Particle.END_ROD, safe.clone().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
            }

            boolean consume = plugin.getConfig().getBoolean("settings.consume_on_teleport", true);
            if (consume) {
                // All books in a stack share the same meta, so the books left after one is spent
                // still hold the same destination.
                inHand.setAmount(inHand.getAmount() - 1);
                setItemInHand(player, hand, inHand);
            } else {
                // With consumption off, the whole stack stays but loses its destination, so the
                // next right-click records a new spot.
                clearSavedLocation(inHand);
                setItemInHand(player, hand, inHand);
            }

            player.sendMessage(plugin.translateWithLoc(player, "teleported", safe));
        }, delay);
    }

    // ===== Helpers =====

    private boolean isTeleportBook(ItemStack stack) {
        // The marker must be a byte equal to exactly 1; any other value or a missing entry means
        // the item is not a book.
        if (stack == null || stack.getType() == Material.AIR) return false;
        if (!stack.hasItemMeta()) return false;
        ItemMeta meta = stack.getItemMeta();
        Byte flag = meta.getPersistentDataContainer().get(plugin.keyIsBook(), PersistentDataType.BYTE);
        return flag != null && flag == 1;
    }

    private Optional<Location> readSavedLocation(ItemStack stack) {
        if (!stack.hasItemMeta()) return Optional.empty();
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        Byte saved = pdc.get(plugin.keySaved(), PersistentDataType.BYTE);
        // A flag of 0 counts the same as no flag.
        if (saved == null || saved == 0) return Optional.empty();

        String worldUUID = pdc.get(plugin.keyWorld(), PersistentDataType.STRING);
        Double x = pdc.get(plugin.keyX(), PersistentDataType.DOUBLE);
        Double y = pdc.get(plugin.keyY(), PersistentDataType.DOUBLE);
        Double z = pdc.get(plugin.keyZ(), PersistentDataType.DOUBLE);
        Float yaw = pdc.get(plugin.keyYaw(), PersistentDataType.FLOAT);
        Float pitch = pdc.get(plugin.keyPitch(), PersistentDataType.FLOAT);

        // Yaw and pitch are optional and default to 0, but the world UUID and all three
        // coordinates are required.
        if (worldUUID == null || x == null || y == null || z == null) return Optional.empty();

        World world = null;
        try {
            // An unparsable UUID or an unloaded world leaves world null. The Location is still
            // returned, and the caller retries the lookup.
            world = Bukkit.getWorld(UUID.fromString(worldUUID));
        } catch (IllegalArgumentException ignored) {}

        Location loc = new Location(world, x, y, z, yaw != null ? yaw : 0f, pitch != null ? pitch : 0f);
        return Optional.of(loc);
    }

    private void writeSavedLocation(ItemStack stack, Location loc) {
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // The saved flag is set before the data it guards, all in the same meta, which is applied
        // to the stack at the end.
        pdc.set(plugin.keySaved(), PersistentDataType.BYTE, (byte) 1);
        pdc.set(plugin.keyWorld(), PersistentDataType.STRING, loc.getWorld().getUID().toString());
        pdc.set(plugin.keyX(), PersistentDataType.DOUBLE, loc.getX());
        pdc.set(plugin.keyY(), PersistentDataType.DOUBLE, loc.getY());
        pdc.set(plugin.keyZ(), PersistentDataType.DOUBLE, loc.getZ());
        pdc.set(plugin.keyYaw(), PersistentDataType.FLOAT, loc.getYaw());
        pdc.set(plugin.keyPitch(), PersistentDataType.FLOAT, loc.getPitch());

        ConfigurationSection bc = plugin.getConfig().getConfigurationSection("book");
        List<String> tmpl = bc.getStringList("lore_template");
        // The lore is replaced only when a template exists; otherwise the item keeps its current
        // lore. For example, %x% for 12.345 becomes 12.3, and yaw and pitch also get one decimal.
        if (tmpl != null && !tmpl.isEmpty()) {
            List<String> lore = new ArrayList<>();
            String w = loc.getWorld().getName();
            for (String line : tmpl) {
                String repl = line
                    .replace("%world%", w)
                    .replace("%x%", fmt(loc.getX()))
                    .replace("%y%", fmt(loc.getY()))
                    .replace("%z%", fmt(loc.getZ()))
                    .replace("%yaw%", String.format("%.1f", loc.getYaw()))
                    .replace("%pitch%", String.format("%.1f", loc.getPitch()));
                lore.add(plugin.color(repl));
            }
            meta.setLore(lore);
        }

        stack.setItemMeta(meta);
    }

    private void clearSavedLocation(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Only the seven location keys are removed. The book marker stays, so the item is still
        // treated as a book, and the lore written at save time is left as it is.
        pdc.remove(plugin.keySaved());
        pdc.remove(plugin.keyWorld());
        pdc.remove(plugin.keyX());
        pdc.remove(plugin.keyY());
        pdc.remove(plugin.keyZ());
        pdc.remove(plugin.keyYaw());
        pdc.remove(plugin.keyPitch());
        stack.setItemMeta(meta);
    }

    private String fmt(double v) {
        return String.format("%.1f", v);
    }

    private ItemStack getItemInHand(Player p, EquipmentSlot hand) {
        // Any slot other than HAND is treated as the off hand.
        return hand == EquipmentSlot.HAND ? p.getInventory().getItemInMainHand()
                                          : p.getInventory().getItemInOffHand();
    }

    private void setItemInHand(Player p, EquipmentSlot hand, ItemStack stack) {
        if (hand == EquipmentSlot.HAND) p.getInventory().setItemInMainHand(stack);
        else p.getInventory().setItemInOffHand(stack);
    }

    // ===== Безопасность точки =====
    private Location ensureSafe(Location loc) {
        // Checks run in this order: no world, or checking turned off, keeps the spot as is, and so
        // does a spot that already has clearance. Otherwise it tries the column's surface or, when
        // surface search is off, a nearby scan. If neither finds a spot, it returns the original
        // location even though it failed the check.
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("settings.safe_teleport");
        boolean check = s.getBoolean("check_clearance", true);
        int clearanceY = s.getInt("clearance_y", 2);
        boolean findSurface = s.getBoolean("find_surface_if_unsafe", true);

        World world = loc.getWorld();
        if (world == null) return loc;

        if (!check) return loc;
        if (hasClearance(loc, clearanceY)) return loc;

        if (findSurface) {
            Location alt = findSurface(loc);
            return alt != null ? alt : loc;
        }
        Location scan = scanNearby(loc, 2, clearanceY);
        return scan != null ? scan : loc;
    }

    private boolean hasClearance(Location base, int up) {
        World w = base.getWorld();
        if (w == null) return true;
        Location cur = base.clone();
        // The check is inclusive, so up = 2 tests three blocks: the feet block and the two above
        // it.
        for (int i = 0; i <= up; i++) {
            if (!w.getBlockAt(cur).isPassable()) return false;
            cur.add(0, 1, 0);
        }
        Location feetBelow = base.clone().add(0, -1, 0);
        // The block below the feet must not be passable, so a clear spot over air still fails.
        return !w.getBlockAt(feetBelow).isPassable();
    }

    private Location findSurface(Location around) {
        World w = around.getWorld();
        if (w == null) return null;
        int x = around.getBlockX();
        int z = around.getBlockZ();
        // One above the highest block in the column, centred on the block. The surface is tested
        // with a fixed clearance of 2 rather than the configured value.
        int y = w.getHighestBlockYAt(x, z) + 1;
        Location at = new Location(w, x + 0.5, y, z + 0.5, around.getYaw(), around.getPitch());
        return hasClearance(at, 2) ? at : null;
    }

    private Location scanNearby(Location center, int radius, int clearanceY) {
        World w = center.getWorld();
        if (w == null) return null;
        // A radius of 2 gives 25 candidates, tried row by row from dx = -2, all at the original
        // height.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Offsets are added to the exact centre coordinates rather than the block corner.
                // For example, x 10.3 with dx -2 gives 8.8.
                Location cand = center.clone().add(new Vector(dx + 0.5, 0, dz + 0.5));
                if (hasClearance(cand, clearanceY)) return cand;
            }
        }
        return null;
    }

    private String getString(ItemStack stack, NamespacedKey key) {
        if (!stack.hasItemMeta()) return null;
        // Returns null when the item has no meta or the key is absent.
        return stack.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private Particle resolveParticle(String... candidates) {
        // Tries the names in order and returns the first one the Particle enum defines, falling
        // back to PORTAL when none match.
        for (String name : candidates) {
            try {
                return Particle.valueOf(name);
            } catch (IllegalArgumentException ignored) {}
        }
        return Particle.PORTAL;
    }
}
