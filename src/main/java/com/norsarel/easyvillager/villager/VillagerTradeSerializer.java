package com.norsarel.easyvillager.villager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Turns a villager's trades into Base64 text and back. Each recipe is written in order: its result
 * and ingredients as whole items, then uses, max uses, experience reward, villager experience,
 * price multiplier, demand and special price.
 */
public final class VillagerTradeSerializer {

    public String serialize(List<MerchantRecipe> recipes) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(b)) {
                out.writeInt(recipes.size());
                for (MerchantRecipe r : recipes) {
                    writeItem(out, r.getResult());
                    List<ItemStack> ingredients = r.getIngredients();
                    out.writeInt(ingredients.size());
                    for (ItemStack ingredient : ingredients) writeItem(out, ingredient);
                    out.writeInt(r.getUses());
                    out.writeInt(r.getMaxUses());
                    out.writeBoolean(r.hasExperienceReward());
                    out.writeInt(r.getVillagerExperience());
                    out.writeFloat(r.getPriceMultiplier());
                    out.writeInt(r.getDemand());
                    out.writeInt(r.getSpecialPrice());
                }
            }
            return Base64.getEncoder().encodeToString(b.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws IllegalArgumentException on text that is not Base64, is cut short, or holds an item
     * that cannot be read.
     */
    public List<MerchantRecipe> deserialize(String data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            int count = in.readInt();
            if (count < 0) throw new IOException("Negative trade count");
            List<MerchantRecipe> recipes = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ItemStack result = readItem(in);
                int ingredientCount = in.readInt();
                List<ItemStack> ingredients = new ArrayList<>();
                for (int j = 0; j < ingredientCount; j++) ingredients.add(readItem(in));
                MerchantRecipe recipe = new MerchantRecipe(result, in.readInt(), in.readInt(), in.readBoolean(),
                        in.readInt(), in.readFloat(), in.readInt(), in.readInt());
                recipe.setIngredients(ingredients);
                recipes.add(recipe);
            }
            return recipes;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid trade data", e);
        }
    }

    private void writeItem(DataOutputStream out, ItemStack item) throws IOException {
        byte[] bytes = item.serializeAsBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private ItemStack readItem(DataInputStream in) throws IOException {
        int length = in.readInt();
        // The length is checked against what is left, so damaged data cannot ask for a huge array.
        if (length < 0 || length > in.available()) throw new IOException("Bad item length " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return ItemStack.deserializeBytes(bytes);
    }
}
