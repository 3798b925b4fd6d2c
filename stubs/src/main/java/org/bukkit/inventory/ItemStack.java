// Stand-in for the Bukkit API: an item whose meta is copied in and out.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount = 1;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }
    /**
     * Gives blank meta even for AIR, where Bukkit returns null.
     */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }
    public void setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.type == type && s.amount == amount && Objects.equals(s.meta, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.amount = amount;
        copy.setItemMeta(meta);
        return copy;
    }
}
