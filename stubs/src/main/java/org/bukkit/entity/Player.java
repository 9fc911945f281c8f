// Stand-in for the Paper API: an online player; also a command sender and an adventure Audience.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.PlayerPurchaseEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public final class Player extends HumanEntity implements CommandSender, Audience {
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> seenEquipment = new EnumMap<>(EquipmentSlot.class);
    private boolean online = true;
    private boolean op;
    private boolean sneaking;
    private Merchant openMerchant;
    private Dialog shownDialog;

    public Player(String name, Location location) {
        super(name, location);
    }

    @Override
    public void sendMessage(String message) { messages.add(message); }

    /** Host only: every message this player was sent, oldest first. */
    public List<String> getMessages() { return messages; }

    public boolean isOp() { return op; }

    public void setOp(boolean value) { op = value; }

    /** Host only: grants or denies a permission outright. */
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    /** A granted or denied permission wins; otherwise plugin.yml's default decides. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : Bukkit.getPluginManager().permissionDefault(permission, op);
    }

    public boolean isOnline() { return online; }

    /** Host only: set by the server when the player quits. */
    public void setOnline(boolean value) { online = value; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean value) { sneaking = value; }

    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    /** Host only: the player dies, firing PlayerDeathEvent. */
    public void kill() {
        setDead();
        Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(this));
    }

    public InventoryView openMerchant(Merchant merchant, boolean force) {
        InventoryView view = openView(new InventoryView(new Inventory(null, InventoryType.MERCHANT, 3, "Merchant"), getInventory(), this));
        openMerchant = merchant;
        return view;
    }

    /**
     * Host only: buys the recipe at the index from the open merchant. PlayerPurchaseEvent fires
     * first; unless it is cancelled, the trade gains a use and the villager its experience as the
     * event asks.
     */
    public PlayerPurchaseEvent purchase(int index) {
        if (getOpenInventory().getType() != InventoryType.MERCHANT) throw new IllegalStateException("No merchant open");
        MerchantRecipe recipe = openMerchant.getRecipes().get(index);
        PlayerPurchaseEvent event = new PlayerPurchaseEvent(this, recipe, openMerchant, true, true);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return event;
        if (event.willIncreaseTradeUses()) recipe.setUses(recipe.getUses() + 1);
        if (event.isRewardingExp() && openMerchant instanceof Villager villager) {
            villager.setVillagerExperience(villager.getVillagerExperience() + recipe.getVillagerExperience());
        }
        return event;
    }

    /** Changes only what this client sees in the entity's slot. */
    public void sendEquipmentChange(Entity entity, EquipmentSlot slot, ItemStack item) {
        seenEquipment.put(slot, item);
    }

    /** Host only: what this client was last told is in its own slot, or null. */
    public ItemStack getSeenEquipment(EquipmentSlot slot) { return seenEquipment.get(slot); }

    @Override
    public void showDialog(DialogLike dialog) { shownDialog = (Dialog) dialog; }

    /** Host only: the dialog shown last, kept until the host submits it. */
    public Dialog getShownDialog() { return shownDialog; }

    /** Host only: presses the shown dialog's confirmation button with the values; see Dialog#submit. */
    public void submitDialog(Map<String, Object> values) {
        Dialog dialog = shownDialog;
        shownDialog = null;
        dialog.submit(this, values);
    }
}
