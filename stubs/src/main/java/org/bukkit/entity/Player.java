// Stand-in for the Bukkit API: a player driven by the console; messages print with the name.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity {
    private final String name;
    private final String locale;
    private final UUID uid = UUID.randomUUID();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private Location location;
    private int level;
    private boolean online = true;

    public Player(String name, String locale, Location location) {
        this.name = name;
        this.locale = locale;
        this.location = location;
    }

    public String getLocale() { return locale; }
    public UUID getUniqueId() { return uid; }
    public PlayerInventory getInventory() { return inventory; }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location; }
    public World getWorld() { return location.getWorld(); }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public boolean isOnline() { return online; }
    public void quit() { online = false; }
    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    @Override
    public boolean hasPermission(String node) { return permissions.getOrDefault(node, false); }

    @Override
    public void sendMessage(String message) { System.out.println("[" + name + "] " + message); }

    /**
     * Worked out from the block 0.01 below the feet; Bukkit instead reports the ground flag the
     * client sends.
     */
    public boolean isOnGround() { return !getWorld().getBlockAt(getLocation().add(0, -0.01, 0)).isPassable(); }
    /**
     * Always false here, like isFlying.
     */
    public boolean isGliding() { return false; }
    public boolean isFlying() { return false; }
    public Entity getVehicle() { return null; }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        // Fires no teleport event and ignores cause; only a player who quit is refused.
        if (!online) return false;
        location = to.clone();
        return true;
    }

    public void playSound(Location l, Sound sound, float volume, float pitch) {
        System.out.println(name + " hears " + sound + " at " + l);
    }

    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double speed) {
        System.out.println(name + " sees particle " + p + " x" + count + " at " + l);
    }
}
