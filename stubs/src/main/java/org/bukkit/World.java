// Stand-in for the Bukkit API: a flat world (solid below y 64) whose sounds and particles print a line.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<String, Material> blocks = new HashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public UUID getUID() { return uid; }

    public void setType(int x, int y, int z, Material type) { blocks.put(x + "," + y + "," + z, type); }

    private Material type(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, y < 64 ? Material.STONE : Material.AIR);
    }

    public Block getBlockAt(Location l) { return new Block(type(l.getBlockX(), l.getBlockY(), l.getBlockZ())); }

    public int getHighestBlockYAt(int x, int z) {
        int y = 319;
        while (y > -64 && type(x, y, z) == Material.AIR) y--;
        return y;
    }

    public void playSound(Location l, Sound sound, float volume, float pitch) {
        // Only prints a line, so the sound reaches no player; spawnParticle likewise prints
        // instead of spawning anything.
        System.out.println(name + ": sound " + sound + " at " + l);
    }

    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double speed) {
        System.out.println(name + ": particle " + p + " x" + count + " at " + l);
    }
}
