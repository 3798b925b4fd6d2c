// Stand-in for the Bukkit API.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
    boolean hasPermission(String node);

    void sendMessage(String message);
}
