/*
 * Runs temporary trading sessions for villagers stored in capsule items. `open` restores a
 * villager from the capsule payload at the player's location and makes it hidden, protected and
 * non-persistent. It then applies the stored trades, restock and progression, records a Session
 * and opens the native merchant view after a delay. While a session exists, the event handlers
 * block damage to its villager, pin the held slot and offhand, and keep the capsule from being
 * dropped or moved. A closed view, a death, a quit, the monitor sweep or shutdown removes the
 * session, writes trades, restock state and progress back into the capsule, and despawns the
 * villager. `sessions` and `openedMerchantSessions` are both keyed by player UUID and are cleared
 * together.
 */
package com.norsarel.easyvillager.trading;

import com.norsarel.easyvillager.EasyVillagerPlugin;
import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.geyser.GeyserCompatibility;
import com.norsarel.easyvillager.item.CapsuleItemManager;
import com.norsarel.easyvillager.villager.VillagerSerializer;

import io.papermc.paper.event.player.PlayerPurchaseEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

public final class VillagerTradingManager implements Listener {
    private final EasyVillagerPlugin plugin;
    private final ConfigManager configs;
    private final CapsuleItemManager items;
    private final VillagerSerializer serializer;
    private final GeyserCompatibility geyser;
    /**
     * Holds one active session per player. `open` refuses to start another while an entry exists.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Records players whose merchant view has really opened. This lets the monitor tell a pending
     * delayed open apart from a view that was closed.
     */
    private final Set<UUID> openedMerchantSessions = ConcurrentHashMap.newKeySet();
    private final CombatSessionMonitor sessionMonitor;

    public VillagerTradingManager(EasyVillagerPlugin plugin, ConfigManager configs, CapsuleItemManager items, VillagerSerializer serializer, GeyserCompatibility geyser) {
        this.plugin = plugin;
        this.configs = configs;
        this.items = items;
        this.serializer = serializer;
        this.geyser = geyser;
        // The monitor starts here, so its timer runs as soon as the manager is built if it is
        // enabled in the config.
        this.sessionMonitor = new CombatSessionMonitor(plugin, this);
        this.sessionMonitor.start();
    }

    /**
     * Stops the monitor first so its tick cannot close sessions during this loop. Sessions whose
     * player is still known are saved into the capsule; otherwise only the villager is removed.
     */
    public void shutdown() {
        sessionMonitor.stop();
        for (Session session : sessions.values()) {
            Player player = Bukkit.getPlayer(session.playerId());
            if (player != null) {
                saveAndRemove(player, session);
            } else if (!session.villager().isDead()) {
                session.villager().remove();
            }
        }
        sessions.clear();
        openedMerchantSessions.clear();
    }

    ConfigManager configManager() {
        return configs;
    }

    Map<UUID, Session> sessionsSnapshot() {
        return Map.copyOf(sessions);
    }

    boolean hasOpenedMerchant(UUID playerId) {
        return openedMerchantSessions.contains(playerId);
    }

    void markMerchantOpened(UUID playerId) {
        openedMerchantSessions.add(playerId);
    }

    /**
     * Clears both maps before doing any work. If closing the view raises a close event, `onClose`
     * then finds no session and returns without saving a second time.
     */
    void closeSession(UUID playerId, boolean restoreHand) {
        openedMerchantSessions.remove(playerId);
        Session session = sessions.remove(playerId);
        if (session == null) {
            return;
        }

        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            if (player.isOnline()) {
                if (player.getOpenInventory().getType() == InventoryType.MERCHANT) {
                    player.closeInventory();
                }
                saveAndRemove(player, session);
                if (restoreHand) {
                    restoreHiddenHand(player, session);
                }
            } else if (!session.villager().isDead()) {
                session.villager().remove();
            }
        } else if (!session.villager().isDead()) {
            session.villager().remove();
        }
    }

    /**
     * Checks the capsule, the claim, the trading flags and for an existing session before spawning
     * anything. Each refusal except the last two silent returns sends a configured message.
     */
    public void open(Player player, ItemStack capsule) {
        if (!items.isStored(capsule) || !items.allows(capsule, "trade")) {
            return;
        }
        if (!plugin.getClaimProtection().canTrade(player, player.getLocation())) {
            message(player, "protection.claim-blocked");
            return;
        }
        FileConfiguration cfg = configs.get("config.yml");
        if (!cfg.getBoolean("trading.enabled", true) || !cfg.getBoolean("trading.sneak-right-click.enabled", true)) {
            message(player, "trading.disabled");
            return;
        }
        if (!cfg.getBoolean("trading.native-villager-gui.enabled", true)) {
            message(player, "trading.disabled");
            return;
        }
        if (sessions.containsKey(player.getUniqueId())) {
            return;
        }
        String snapshot = items.getPayload(capsule);
        if (snapshot == null) {
            message(player, "trading.no-trades");
            return;
        }

        // Kept outside the try block so the catch can despawn a villager that was spawned before a
        // later step threw.
        Villager restored = null;
        try {
            Location temporaryLocation = player.getLocation().clone();
            Villager villager = serializer.restore(snapshot, temporaryLocation);
            restored = villager;
            ConfigurationSection nativeCfg = cfg.getConfigurationSection("trading.native-villager-gui");
            boolean bedrock = geyser != null && geyser.isBedrockPlayer(player);
            // When the config section is missing, invisible, bedrock-visible-villager and
            // temporary-protection all default to true.
            boolean invisible = nativeCfg == null || nativeCfg.getBoolean("invisible", true);
            boolean bedrockVisible = nativeCfg == null || nativeCfg.getBoolean("bedrock-visible-villager", true);
            boolean protectedDuringTrade = nativeCfg == null || nativeCfg.getBoolean("temporary-protection.enabled", true);

            // With protection on, a Bedrock player and bedrock-visible-villager true, the villager
            // is visible; otherwise it follows `invisible`. With defaults, a Bedrock player sees
            // it and a Java player does not.
            villager.setInvisible(protectedDuringTrade && bedrock && bedrockVisible ? false : invisible);
            // Protection alone makes the villager invulnerable, whatever the `invulnerable` key
            // says.
            villager.setInvulnerable(protectedDuringTrade || (nativeCfg == null || nativeCfg.getBoolean("invulnerable", true)));
            villager.setSilent(nativeCfg == null || nativeCfg.getBoolean("silent", true));
            // AI and gravity default to off, unlike the flags above, and stay off when the section
            // is missing.
            villager.setAI(nativeCfg != null && nativeCfg.getBoolean("ai", false));
            villager.setGravity(nativeCfg != null && nativeCfg.getBoolean("gravity", false));
            villager.setCollidable(false);
            // Non-persistent means the world does not save the villager when its chunk unloads.
            villager.setPersistent(false);

            String tradeData = items.getTradeData(capsule);
            if (tradeData != null) {
                List<MerchantRecipe> recipes = serializer.deserializeTrades(tradeData);
                villager.setRecipes(recipes);

                // Restock the captured trades if a restock is due and store the refreshed trade data.
                if (applyCapturedRestockIfDue(capsule, villager)) {
                    tradeData = serializer.trades().serialize(villager.getRecipes());
                    items.updateTradeData(capsule, tradeData);
                }
            }
            // Level, experience and restocks are set after the trades. Normalizing may then raise
            // the level if the stored experience passes the configured thresholds.
            villager.setVillagerLevel(items.getVillagerLevel(capsule));
            villager.setVillagerExperience(items.getVillagerExperience(capsule));
            villager.setRestocksToday(items.getRestocksToday(capsule));
            normalizeVillagerProgression(villager);

            // Stores the held slot and the capsule fingerprint so `saveAndRemove` and the move
            // guards can find this capsule later.
            Session session = new Session(player.getUniqueId(), player.getInventory().getHeldItemSlot(), items.getFingerprint(capsule), villager);
            sessions.put(player.getUniqueId(), session);

            // Bedrock players get at least one tick of delay before the merchant view opens.
            int openDelay = bedrock
                ? Math.max(1, cfg.getInt("trading.native-villager-gui.bedrock-open-delay-ticks", 2))
                : Math.max(0, cfg.getInt("trading.native-villager-gui.java-open-delay-ticks", 0));
            // Java delay is clamped to at least 0 ticks and Bedrock delay to at least 1. For
            // example, a Bedrock delay configured as 0 runs after 1 tick.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The identity check drops the open if the session was closed or replaced
                    // during the delay. The two-argument remove only removes the entry while it
                    // still maps to this session.
                    if (!player.isOnline() || player.isDead() || sessions.get(player.getUniqueId()) != session || villager.isDead()) {
                        sessions.remove(player.getUniqueId(), session);
                        if (!villager.isDead()) {
                            villager.remove();
                        }
                        return;
                    }
                    try {
                        player.openMerchant(villager, true);
                        // Marked only after `openMerchant` succeeds, so the monitor starts
                        // enforcing the MERCHANT view only from this point.
                        markMerchantOpened(player.getUniqueId());
                        if (!bedrock && cfg.getBoolean("trading.native-villager-gui.hide-capsule-in-hand", true)) {
                            // Hides the capsule one tick later, after checking again that the same
                            // session is still live. Bedrock players skip this step.
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                if (sessions.get(player.getUniqueId()) == session && !player.isDead() && player.isOnline()) {
                                    hideCapsuleInHand(player);
                                }
                            });
                        }
                    } catch (Throwable openError) {
                        sessions.remove(player.getUniqueId(), session);
                        if (!villager.isDead()) {
                            villager.remove();
                        }
                        plugin.getLogger().warning("Could not open Villager trade UI for " + player.getName() + ": " + openError.getMessage());
                        message(player, "trading.open-failed");
                    }
            }, openDelay);
        } catch (Exception ex) {
            if (restored != null) restored.remove();
            plugin.getLogger().warning("Could not open stored Villager trades: " + ex.getMessage());
            message(player, "release.failed");
        }
    }

    /**
     * Runs at HIGHEST and also receives events already cancelled by other listeners. It only acts
     * on a main-hand, sneaking right-click with a tradable stored capsule and the trade
     * permission, and cancels the vanilla interaction.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onSneakRightClick(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!event.getAction().isRightClick()) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.isSneaking()) {
            return;
        }
        FileConfiguration cfg = configs.get("config.yml");
        if (!cfg.getBoolean("trading.enabled", true) || !cfg.getBoolean("trading.sneak-right-click.enabled", true)) {
            // Leave the vanilla right-click untouched when trading is disabled.
            return;
        }
        ItemStack capsule = player.getInventory().getItemInMainHand();
        if (!items.isStored(capsule)) {
            return;
        }
        if (!items.allows(capsule, "trade")) {
            return;
        }
        if (!player.hasPermission("easyvillager.trade")) {
            return;
        }
        event.setCancelled(true);
        open(player, capsule);
    }

    /**
     * Cancels all damage to any session villager, found by identity across every session, and
     * makes it invulnerable again if that flag was cleared.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onTemporaryVillagerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        for (Session session : sessions.values()) {
            if (session.villager() == villager) {
                event.setCancelled(true);
                if (!villager.isInvulnerable()) {
                    villager.setInvulnerable(true);
                }
                return;
            }
        }
    }

    /**
     * Acts only on purchases from this player's own session villager. Other merchants pass through
     * untouched.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onPurchase(PlayerPurchaseEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session == null || event.getMerchant() != session.villager()) {
            return;
        }
        FileConfiguration cfg = configs.get("config.yml");
        // With allow-trading off, the view still opens but every purchase is cancelled.
        if (!cfg.getBoolean("trading.allow-trading", true)) {
            event.setCancelled(true);
            return;
        }
        event.setIncreaseTradeUses(cfg.getBoolean("trading.increase-trade-uses", true));
        event.setRewardExp(cfg.getBoolean("trading.reward-experience", true));
        // Normalization waits one tick so it runs after the purchase has been handled. The
        // villager may be gone by then.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!session.villager().isDead()) {
                normalizeVillagerProgression(session.villager());
            }
        });
    }

    /**
     * Any inventory close by a player with a session ends that session. The `remove` call makes
     * the save happen once even if close events repeat.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        Session session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return;
        }
        openedMerchantSessions.remove(player.getUniqueId());
        saveAndRemove(player, session);
        restoreHiddenHand(player, session);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        Session session = sessions.remove(event.getEntity().getUniqueId());
        if (session == null) {
            return;
        }
        openedMerchantSessions.remove(event.getEntity().getUniqueId());
        // The session is removed before the inventory closes, so the close event this raises finds
        // nothing to save.
        event.getEntity().closeInventory();
        saveAndRemove(event.getEntity(), session);
        restoreHiddenHand(event.getEntity(), session);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Session session = sessions.remove(event.getPlayer().getUniqueId());
        if (session != null) {
            openedMerchantSessions.remove(event.getPlayer().getUniqueId());
            saveAndRemove(event.getPlayer(), session);
            restoreHiddenHand(event.getPlayer(), session);
        }
    }

    /**
     * Keeping the slot fixed means `session.slot` still points at the capsule. The hide is sent
     * again because the client may have redrawn its hand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onHeldItemChange(PlayerItemHeldEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            // Keep the held slot fixed while trading and re-send the hidden hand.
            event.setCancelled(true);
            hideCapsuleInHand(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        Session session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            event.setCancelled(true);
            hideCapsuleInHand(event.getPlayer());
        }
    }

    /**
     * Only the item whose fingerprint matches this session is protected; other items drop
     * normally.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCapsuleDrop(PlayerDropItemEvent event) {
        if (!configs.get("config.yml").getBoolean("trading.prevent-capsule-move-while-open", true)) {
            return;
        }
        Player player = event.getPlayer();
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (isSessionCapsule(event.getItemDrop().getItemStack(), session)) {
            event.setCancelled(true);
        }
    }

    /**
     * Raw slots below `topSize` belong to the merchant view and higher ones to the player's
     * inventory. A merchant view has 3 top slots, so raw 0 to 2 are trade slots and 3 and up are
     * the player's.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCapsuleMove(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!configs.get("config.yml").getBoolean("trading.prevent-capsule-move-while-open", true)) {
            return;
        }
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        ItemStack clicked = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        if (event.getRawSlot() >= 0 && event.getRawSlot() < topSize
            && (isSessionCapsule(clicked, session) || isSessionCapsule(cursor, session))) {
            event.setCancelled(true);
            return;
        }
        // Any click on the capsule in the player's own inventory is cancelled, so it cannot even
        // be picked up.
        if (event.getRawSlot() >= topSize && isSessionCapsule(clicked, session)) {
            event.setCancelled(true);
            return;
        }
        if (event.isShiftClick() && isSessionCapsule(clicked, session)) {
            event.setCancelled(true);
            return;
        }
        if (event.getClick().isKeyboardClick()) {
            // The hotbar button is -1 for clicks that are not number keys, so those skip this
            // check.
            int hotbar = event.getHotbarButton();
            if (hotbar >= 0 && isSessionCapsule(player.getInventory().getItem(hotbar), session)) {
                event.setCancelled(true);
                return;
            }
        }
        if (event.getClick() == ClickType.SWAP_OFFHAND && isSessionCapsule(player.getInventory().getItemInOffHand(), session)) {
            event.setCancelled(true);
        }
    }

    /**
     * Cancels the whole drag if the capsule is on the cursor and any dragged slot is in the top
     * inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCapsuleDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!configs.get("config.yml").getBoolean("trading.prevent-capsule-move-while-open", true)) {
            return;
        }
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        if (!isSessionCapsule(event.getOldCursor(), session)) {
            return;
        }
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Works from world time. Example: fullTime 50500 gives day 2 and time 2500, inside the default
     * window of 2000 to 9000. A stored day of 1 resets the count to 0, which is below the default
     * of 2 per day. If any trade has uses and the last restock was never or at least 2400 ticks
     * ago, the villager restocks and the count becomes 1.
     */
    private boolean applyCapturedRestockIfDue(ItemStack capsule, Villager villager) {
        FileConfiguration cfg = configs.get("config.yml");
        if (!cfg.getBoolean("trading.restock.enabled", true)) {
            return false;
        }
        long fullTime = villager.getWorld().getFullTime();
        long day = fullTime / 24000L;
        long time = fullTime % 24000L;
        // The window is clamped to the 0 to 24000 day range. Both ends are inclusive in the check
        // below.
        long workStart = Math.max(0L, cfg.getLong("trading.restock.work-start-tick", 2000L));
        long workEnd = Math.min(24000L, cfg.getLong("trading.restock.work-end-tick", 9000L));
        long minInterval = Math.max(1L, cfg.getLong("trading.restock.minimum-interval-ticks", 2400L));

        long storedDay = items.getRestockDay(capsule);
        int count = items.getRestocksToday(capsule);
        long last = items.getLastRestockGameTime(capsule);
        // A new day resets the count and saves it, keeping the last restock time.
        if (storedDay != day) {
            count = 0;
            items.setRestockState(capsule, last, day, 0);
        }

        int maxPerDay = Math.max(0, cfg.getInt("trading.restock.max-per-day", 2));
        // A max-per-day of 0 turns restocking off completely.
        if (maxPerDay == 0 || time < workStart || time > workEnd || count >= maxPerDay) {
            return false;
        }
        boolean needsRestock = villager.getRecipes().stream().anyMatch(r -> r.getUses() > 0);
        if (!needsRestock) {
            return false;
        }
        // A last time of 0 means no restock was ever recorded, so the minimum interval is skipped.
        if (last > 0L && fullTime - last < minInterval) {
            return false;
        }

        // Only restock when at least one captured trade has been used.
        int before = villager.getRecipes().stream().mapToInt(MerchantRecipe::getUses).sum();
        if (before <= 0) {
            return false;
        }
        villager.restock();
        // Records the current full time as the last restock and increases today's count.
        items.setRestockState(capsule, fullTime, day, count + 1);
        return true;
    }

    /**
     * `thresholds.get(level)` is the experience needed to move from `level` to `level + 1`.
     * Example: thresholds [0,10,70,150,250], level 1, xp 80: 10 ≤ 80 gives level 2, 70 ≤ 80 gives
     * 3, 150 > 80 stops. An empty list or a failed `increaseLevel` leaves the level as it is.
     */
    private void normalizeVillagerProgression(Villager villager) {
        FileConfiguration cfg = configs.get("config.yml");
        if (!cfg.getBoolean("trading.progression.enabled", true)) {
            return;
        }
        int maxLevel = Math.max(1, cfg.getInt("trading.progression.max-level", 5));
        int xp = Math.max(0, villager.getVillagerExperience());
        int level = Math.max(1, Math.min(maxLevel, villager.getVillagerLevel()));
        // Raise the level while the experience reaches the configured threshold for the next level.
        List<Integer> thresholds = cfg.getIntegerList("trading.progression.level-thresholds");
        while (level < maxLevel && level < thresholds.size() && xp >= thresholds.get(level) && villager.increaseLevel(1)) {
            level = villager.getVillagerLevel();
        }
        // Writes back the experience clamped at zero. The clamped level is only used for the loop
        // bounds.
        villager.setVillagerExperience(xp);
    }

    /**
     * Looks at the remembered slot first and scans by fingerprint if that slot holds no stored
     * item. The finally block always despawns the villager, even when saving fails or is turned
     * off.
     */
    private void saveAndRemove(Player player, Session session) {
        try {
            ItemStack capsule = player.getInventory().getItem(session.slot());
            if (!items.isStored(capsule)) {
                capsule = findSessionCapsule(player, session.fingerprint());
            }
            if (capsule != null && items.isStored(capsule) && configs.get("config.yml").getBoolean("trading.update-stored-villager", true)) {
                String tradeData = serializer.trades().serialize(session.villager().getRecipes());
                items.updateTradeData(capsule, tradeData);
                long fullTime = session.villager().getWorld().getFullTime();
                long day = fullTime / 24000L;
                // Keep the last restock time and store the villager's current restock count for today.
                items.setRestockState(capsule, items.getLastRestockGameTime(capsule), day, session.villager().getRestocksToday());
                items.updateProgress(capsule, session.villager().getVillagerLevel(), session.villager().getVillagerExperience());
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not save stored Villager after trading: " + ex.getMessage());
        } finally {
            if (!session.villager().isDead()) {
                session.villager().remove();
            }
        }
    }

    private void hideCapsuleInHand(Player player) {
        // Only the player's own client is told the hand is empty; the real inventory is unchanged.
        player.sendEquipmentChange(player, EquipmentSlot.HAND, new ItemStack(Material.AIR));
    }

    /**
     * Waits one tick, then sends the real main-hand item again. Nothing is sent if the player is
     * offline or dead at either point.
     */
    private void restoreHiddenHand(Player player, Session session) {
        if (player == null || !player.isOnline() || player.isDead()) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || player.isDead()) {
                return;
            }
            ItemStack current = player.getInventory().getItemInMainHand();
            player.sendEquipmentChange(player, EquipmentSlot.HAND, current == null ? new ItemStack(Material.AIR) : current.clone());
        });
    }

    /**
     * Returns the first stored item with a matching fingerprint, or null when there is none or the
     * fingerprint is null.
     */
    private ItemStack findSessionCapsule(Player player, String fingerprint) {
        if (fingerprint == null) {
            return null;
        }
        for (ItemStack item : player.getInventory().getContents()) {
            if (items.isStored(item) && fingerprint.equals(items.getFingerprint(item))) {
                return item;
            }
        }
        return null;
    }

    /**
     * An item without a fingerprint never matches.
     */
    private boolean isSessionCapsule(ItemStack item, Session session) {
        if (item == null || !items.isStored(item)) {
            return false;
        }
        String fingerprint = items.getFingerprint(item);
        return fingerprint != null && fingerprint.equals(session.fingerprint());
    }

    private void message(Player player, String path) {
        // A missing key falls back to the path text itself. `%prefix%` is filled from
        // messages.yml, and `&` is turned into the section-sign color code.
        String message = configs.get("messages.yml").getString(path, path).replace("%prefix%", configs.get("messages.yml").getString("prefix", ""));
        player.sendMessage(message.replace('&', '§'));
    }

    /**
     * `slot` is the hotbar slot that was held when the session opened.
     */
    record Session(UUID playerId, int slot, String fingerprint, Villager villager) {
    }
}
