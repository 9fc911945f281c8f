/*
 * Cancels ordinary right-click, entity-interaction and consume events whenever
 * CapsuleItemManager.isCapsule recognises the item involved, so a capsule never behaves as its
 * underlying vanilla item. All three handlers share the config switch read by enabled().
 */
package com.norsarel.easyvillager.item;

import com.norsarel.easyvillager.config.ConfigManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Keeps real storage vessels from being normally consumed or placed by ordinary item interactions. */
public final class VanillaItemProtectionListener implements Listener {
    private final CapsuleItemManager items; private final ConfigManager configs;
    public VanillaItemProtectionListener(CapsuleItemManager items, ConfigManager configs) { this.items=items; this.configs=configs; }
    /**
     * Runs at LOWEST so the cancellation is in place before later handlers see the event;
     * ignoreCancelled=false means it still checks events that another plugin has already
     * cancelled.
     */
    @EventHandler(priority=EventPriority.LOWEST, ignoreCancelled=false) public void onInteract(PlayerInteractEvent event) {
        // Interactions with no hand, such as physical actions, have no held item to inspect.
        if (!enabled() || event.getHand()==null) return;
        if (items.isCapsule(held(event.getPlayer(), event.getHand()))) event.setCancelled(true);
    }
    @EventHandler(priority=EventPriority.LOWEST, ignoreCancelled=false) public void onEntityInteract(PlayerInteractEntityEvent event) {
        if (!enabled() || event.getHand()==null) return;
        if (items.isCapsule(held(event.getPlayer(), event.getHand()))) event.setCancelled(true);
    }
    @EventHandler(priority=EventPriority.LOWEST, ignoreCancelled=false) public void onConsume(PlayerItemConsumeEvent event) {
        if (enabled() && items.isCapsule(event.getItem())) event.setCancelled(true);
    }
    /**
     * Any slot other than HAND is treated as the off hand.
     */
    private ItemStack held(Player player, EquipmentSlot hand){ return hand==EquipmentSlot.HAND ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInOffHand(); }
    /**
     * A missing key defaults to true, so protection stays on unless it is explicitly disabled.
     */
    private boolean enabled(){ return configs.get("config.yml").getBoolean("vanilla-item-protection.enabled", true); }
}
