// Stand-in for the Bukkit API.
package org.bukkit;

public enum Particle { ENCHANT, REVERSE_PORTAL, PORTAL, END_ROD }
