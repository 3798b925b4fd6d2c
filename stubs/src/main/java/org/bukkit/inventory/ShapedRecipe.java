// Stand-in for the Bukkit API: a 3x3 shaped recipe.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, Material> ingredients = new HashMap<>();
    private String[] rows = {};

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public ItemStack getResult() { return result.clone(); }

    /**
     * Bukkit rejects a shape of no rows or over three rows or columns, but this stub takes any
     * rows and keeps earlier ingredients.
     */
    public void shape(String... rows) { this.rows = rows; }

    public void setIngredient(char symbol, Material material) {
        if (String.join("", rows).indexOf(symbol) < 0) throw new IllegalArgumentException("symbol not in the shape: " + symbol);
        ingredients.put(symbol, material);
    }

    public boolean matches(Material[][] grid) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                char symbol = r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : ' ';
                if (grid[r][c] != ingredients.getOrDefault(symbol, Material.AIR)) return false;
            }
        }
        return true;
    }
}
