// Stand-in for the Paper API: a villager with profession, level, experience, trades and restocks.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public final class Villager extends Entity implements Merchant {
    public enum Profession {
        /**
         * This stub defines only NONE and FARMER, while the game has more professions, such as
         * LIBRARIAN and CLERIC.
         */
        NONE, FARMER;

        public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

        static Profession byKey(NamespacedKey key) { return valueOf(key.getKey().toUpperCase(Locale.ROOT)); }
    }

    private Profession profession = Profession.NONE;
    private int level = 1;
    private int experience;
    private int restocksToday;
    private List<MerchantRecipe> recipes = new ArrayList<>();

    public Villager(Location location) {
        super(location);
    }

    public Profession getProfession() { return profession; }

    public void setProfession(Profession value) { profession = value; }

    public int getVillagerLevel() { return level; }

    public void setVillagerLevel(int value) {
        if (value < 1 || value > 5) throw new IllegalArgumentException("Villager level must be 1-5: " + value);
        level = value;
    }

    public int getVillagerExperience() { return experience; }

    public void setVillagerExperience(int value) {
        if (value < 0) throw new IllegalArgumentException("Experience must be >= 0");
        experience = value;
    }

    /** Raises the level; false when that would pass level 5. */
    public boolean increaseLevel(int amount) {
        if (amount < 1 || level + amount > 5) return false;
        level += amount;
        return true;
    }

    public int getRestocksToday() { return restocksToday; }

    public void setRestocksToday(int value) { restocksToday = value; }

    /** Every trade's uses go back to 0, and today's restock count goes up by one. */
    public void restock() {
        recipes.forEach(recipe -> recipe.setUses(0));
        restocksToday++;
    }

    @Override
    public List<MerchantRecipe> getRecipes() { return Collections.unmodifiableList(recipes); }

    @Override
    public void setRecipes(List<MerchantRecipe> value) { recipes = new ArrayList<>(value); }

    @Override
    public EntitySnapshot createSnapshot() { return EntitySnapshot.of(this); }
}
