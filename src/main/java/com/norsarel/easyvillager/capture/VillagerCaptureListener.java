/*
 * Turns a right-click with a blank capture capsule on a villager into a filled capsule and removes
 * the villager. onInteract runs a fixed chain of gates: capsule state and permission return
 * silently, then, once the event is cancelled, the global switch, target type, claim protection,
 * world and region filter, distance, a per-villager lock, a per-player cooldown, payload size and
 * remaining uses each refuse with a message key. The cooldown map and the active set are
 * concurrent and shared by all events; the lock is released in finally and onQuit drops a leaving
 * player's cooldown. Messages come from messages.yml with prefix and placeholder substitution.
 */
package com.norsarel.easyvillager.capture;

import com.norsarel.easyvillager.EasyVillagerPlugin;
import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.filter.CaptureLocationFilter;
import com.norsarel.easyvillager.item.CapsuleItemManager;
import com.norsarel.easyvillager.villager.VillagerSerializer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Handles capture capsule usage on living villagers and converts a live entity
 * into persisted item data.
 */
public final class VillagerCaptureListener implements Listener {
    
    private final EasyVillagerPlugin plugin;
    private final ConfigManager configs;
    private final CapsuleItemManager items;
    private final VillagerSerializer serializer;
    private final CaptureLocationFilter locationFilter;
    /**
     * Player id to the time in milliseconds of the last attempt that passed the cooldown check.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Ids of villagers currently being captured; add returns false for an id already present, so a
     * second interaction on the same villager during a capture returns silently.
     */
    private final Set<UUID> active = ConcurrentHashMap.newKeySet();

    public VillagerCaptureListener(EasyVillagerPlugin plugin, ConfigManager configs,
            CapsuleItemManager items, VillagerSerializer serializer) {
        this.plugin = plugin;
        this.configs = configs;
        this.items = items;
        this.serializer = serializer;
        locationFilter = new CaptureLocationFilter(configs);
    }

    /**
     * With ignoreCancelled false the handler still runs for events other listeners cancelled, and
     * at HIGHEST priority its own cancel comes after theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInteract(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        
        // Only blank capsules can be used to capture a villager
        if (!items.isCapsule(held) || items.isStored(held) || !items.allows(held, "capture")) {
            return;
        }
        if (!player.hasPermission("easyvillager.capture")) {
            return;
        }
        // Cancelled only after a blank, capture-allowed capsule and the permission are confirmed,
        // so interactions with other items stay untouched while every later refusal still blocks
        // the default interaction.
        event.setCancelled(true);
        
        if (!configs.get("config.yml").getBoolean("capture.enabled", true)) {
            msg(player, "capture.disabled");
            return;
        }
        if (!(event.getRightClicked() instanceof Villager villager)) {
            msg(player, "capture.invalid-target");
            return;
        }

        if (!plugin.getClaimProtection().canCapture(player, villager.getLocation())) {
            msg(player, "protection.claim-blocked");
            return;
        }

        // Enforce world and region restrictions before reading the villager state
        CaptureLocationFilter.Decision locationDecision = locationFilter.check(villager.getLocation());
        // Any other non-allowed decision falls to the empty default branch and refuses without a
        // message.
        if (locationDecision != CaptureLocationFilter.Decision.ALLOWED) {
            switch (locationDecision) {
                case WORLD_BLOCKED -> msg(player, "capture.world-blocked");
                case REGION_BLOCKED -> msg(player, "capture.region-blocked");
                case REGION_PROVIDER_UNAVAILABLE ->
                        msg(player, "capture.region-provider-unavailable");
                default -> {
                }
            }
            return;
        }
        
        // Validate range, cooldown, and concurrent capture state
        double distance = player.getLocation().distance(villager.getLocation());
        // Measured between the two entity locations in blocks; with the default of 6.0 a player
        // standing 7 blocks away is refused.
        if (distance > configs.get("config.yml").getDouble("capture.max-distance", 6.0)) {
            msg(player, "capture.too-far");
            return;
        }
        // Taken after the cheap checks and before any state is read; the finally block releases it
        // on every exit from the try, including early returns.
        if (!active.add(villager.getUniqueId())) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            long cooldownMs = configs.get("config.yml").getLong("capture.cooldown-ms", 500L);
            long last = cooldowns.getOrDefault(player.getUniqueId(), 0L);
            // A player with no entry gets 0, so the first attempt always passes; with a 500 ms
            // cooldown, last at 1000 and now at 1300, the gap of 300 refuses and the message shows
            // 200.
            if (now - last < cooldownMs) {
                msg(player, "capture.cooldown", Map.of("%time%", Long.toString(cooldownMs - (now - last))));
                return;
            }
            // Stamped before serializing, so an attempt that later fails on size, use limit or an
            // exception still starts the cooldown.
            cooldowns.put(player.getUniqueId(), now);
            
            // Pack the existing entity into an item payload with a fingerprint
            VillagerSerializer.Data data = serializer.capture(villager);
            // The limit is kilobytes times 1024 compared against the payload's character count;
            // the default 128 allows 131072 characters.
            int max = configs.get("config.yml").getInt("storage.max-data-size-kb", 128) * 1024;
            if (data.payload().length() > max) {
                msg(player, "capture.failed");
                return;
            }
            
            // Create the stored capsule while preserving remaining capture uses
            String profile = items.getProfile(held);
            // Checked after the villager is read but before any item or entity changes, so a
            // refusal leaves both as they were.
            if (items.isUseLimited(held) && items.getRemainingUses(held) <= 0) {
                msg(player, "capture.limit-reached");
                return;
            }
            ItemStack stored = items.createEmpty(profile);
            items.setStored(stored, profile, data.payload(), data.fingerprint(),
                data.tradeData(), data.name(), data.profession(), data.level(),
                data.experience(), data.trades());
            // Only a positive count is written to the new capsule; it is copied unchanged, not
            // decremented.
            int remaining = items.getRemainingUses(held);
            if (remaining > 0) {
                items.setRemainingUses(stored, remaining);
            }
            items.refreshPreview(stored);
            // Full world time is in ticks and a day is 24000 ticks, so a time of 50000 stores day
            // 2 along with the villager's restocks today.
            long gameTime = villager.getWorld().getFullTime();
            items.setRestockState(stored, gameTime, gameTime / 24000L,
                villager.getRestocksToday());
            
            // Replace the consumed capsule and return the stored capsule to the player
            int amount = held.getAmount();
            boolean consume = configs.get("config.yml").getBoolean("capture.consume-on-capture", true);
            // A single consumed capsule is replaced in the hand slot; otherwise the stack shrinks
            // by one when consuming, or stays when not, and the filled capsule goes into the
            // inventory with any overflow dropped at the player's feet.
            if (consume && amount <= 1) {
                player.getInventory().setItemInMainHand(stored);
            } else {
                if (consume) {
                    held.setAmount(amount - 1);
                }
                player.getInventory().addItem(stored).values().forEach(droppedItem ->
                    player.getWorld().dropItemNaturally(player.getLocation(), droppedItem));
            }
            
            // Remove the captured entity only after the item retrieval path succeeds
            villager.remove();
            // A blank villager name is shown as "Villager".
            msg(player, "capture.success", Map.of("%name%", data.name().isBlank() ? "Villager" : data.name()));
        } catch (Exception ex) {
            // Any exception in the try is logged by its message and reported to the player as
            // capture.failed.
            plugin.getLogger().warning("Capture failed: " + ex.getMessage());
            msg(player, "capture.failed");
        } finally {
            active.remove(villager.getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Keep the in-memory cooldown table from retaining offline players.
        cooldowns.remove(event.getPlayer().getUniqueId());
    }

    private void msg(Player player, String path) {
        msg(player, path, Map.of());
    }

    /**
     * A key missing from messages.yml is sent as its own path; colour codes are converted after
     * substitution, so placeholder values containing '&' also become colour codes.
     */
    private void msg(Player player, String path, Map<String, String> replacements) {
        // Apply the shared plugin prefix before ad hoc placeholder substitutions
        String message = configs.get("messages.yml").getString(path, path)
            .replace("%prefix%", configs.get("messages.yml").getString("prefix", ""));
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            message = message.replace(entry.getKey(), entry.getValue());
        }
        player.sendMessage(message.replace('&', '\u00A7'));
    }
}
