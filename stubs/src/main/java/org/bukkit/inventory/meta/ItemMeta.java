// Stand-in for the Paper API: an item's name, lore, enchantments, flags, unbreakable and data.
package org.bukkit.inventory.meta;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Paper's ItemMeta is an interface, while this stub is a final class with no getters for
 * enchantments, flags or unbreakable.
 */
public final class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored, so any level is stored, whereas Paper stores nothing
        // and returns false for a level outside the enchantment's range unless that flag is true.
        // The result is false only when the same level was already there, so putting 3 over 3
        // gives false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public void addItemFlags(ItemFlag... added) { flags.addAll(List.of(added)); }

    public void setUnbreakable(boolean value) { unbreakable = value; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** A deep copy: changing it leaves this meta alone. */
    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.enchants = new LinkedHashMap<>(enchants);
        copy.flags = EnumSet.copyOf(flags);
        copy.unbreakable = unbreakable;
        copy.data = data.copy();
        return copy;
    }

    /** Host side: the byte form used by ItemStack#serializeAsBytes. */
    public void write(DataOutput out) throws IOException {
        out.writeBoolean(displayName != null);
        if (displayName != null) out.writeUTF(displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (String line : lore) out.writeUTF(line);
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            out.writeUTF(entry.getKey().getKey().asString());
            out.writeInt(entry.getValue());
        }
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) out.writeUTF(flag.name());
        out.writeBoolean(unbreakable);
        data.write(out);
    }

    /** Host side: reads what write wrote. */
    public static ItemMeta read(DataInput in) throws IOException {
        ItemMeta meta = new ItemMeta();
        if (in.readBoolean()) meta.displayName = in.readUTF();
        int lines = in.readInt();
        if (lines >= 0) {
            meta.lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) meta.lore.add(in.readUTF());
        }
        int enchantCount = in.readInt();
        for (int i = 0; i < enchantCount; i++) {
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.fromString(in.readUTF()));
            if (enchantment == null) throw new IOException("Unknown enchantment");
            meta.enchants.put(enchantment, in.readInt());
        }
        int flagCount = in.readInt();
        for (int i = 0; i < flagCount; i++) meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        meta.unbreakable = in.readBoolean();
        meta.data = PersistentDataContainer.read(in);
        return meta;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
            && m.enchants.equals(enchants) && m.flags.equals(flags) && m.unbreakable == unbreakable && m.data.equals(data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags, unbreakable, data); }
}
