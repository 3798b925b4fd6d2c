// Stand-in for the Bukkit API: the two hands; an empty one holds AIR.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack main = new ItemStack(Material.AIR);
    private ItemStack off = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() { return main; }
    public ItemStack getItemInOffHand() { return off; }
    public void setItemInMainHand(ItemStack stack) { main = orAir(stack); }
    public void setItemInOffHand(ItemStack stack) { off = orAir(stack); }

    private static ItemStack orAir(ItemStack stack) {
        return stack == null || stack.getAmount() <= 0 ? new ItemStack(Material.AIR) : stack;
    }
}
