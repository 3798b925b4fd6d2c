// Stand-in for the Bukkit API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent {
    private final Recipe recipe;
    private final HumanEntity whoClicked;
    private boolean cancelled;

    /**
     * Holds only the recipe and the clicker, with no inventory view or click.
     */
    public CraftItemEvent(Recipe recipe, HumanEntity whoClicked) {
        this.recipe = recipe;
        this.whoClicked = whoClicked;
    }

    public Recipe getRecipe() { return recipe; }
    public HumanEntity getWhoClicked() { return whoClicked; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
