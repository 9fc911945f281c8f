// Stand-in for the Paper API: one trade, its ingredients and its counters.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public final class MerchantRecipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private int maxUses;
    private boolean experienceReward;
    private int villagerExperience;
    private float priceMultiplier;
    private int demand;
    private int specialPrice;

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
            float priceMultiplier, int demand, int specialPrice) {
        this.result = result.clone();
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
        this.specialPrice = specialPrice;
    }

    /**
     * Returns a copy here, while Paper hands back the stored stack itself.
     */
    public ItemStack getResult() { return result.clone(); }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : ingredients) copy.add(item.clone());
        return copy;
    }

    public void setIngredients(List<ItemStack> items) {
        ingredients.clear();
        for (ItemStack item : items) addIngredient(item);
    }

    /**
     * No limit here, while Paper's recipe refuses a third ingredient with an exception.
     */
    public void addIngredient(ItemStack item) { ingredients.add(item.clone()); }

    public int getUses() { return uses; }

    public void setUses(int value) { uses = value; }

    public int getMaxUses() { return maxUses; }

    public boolean hasExperienceReward() { return experienceReward; }

    public int getVillagerExperience() { return villagerExperience; }

    public float getPriceMultiplier() { return priceMultiplier; }

    public int getDemand() { return demand; }

    public int getSpecialPrice() { return specialPrice; }
}
