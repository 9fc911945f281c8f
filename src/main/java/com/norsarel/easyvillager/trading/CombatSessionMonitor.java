/*
 * Runs a repeating scheduler task that sweeps the trading manager's sessions and closes any that
 * should not continue. `start` reads the enabled flag and interval from config.yml and stores the
 * Bukkit task id. `stop` cancels that task, and a task id of -1 means nothing is scheduled, so
 * calling either one twice does nothing. Each tick checks in turn that the player is online and
 * alive, then optionally whether the CombatLogX plugin reports combat, then whether a merchant
 * view that was opened is still the open inventory. The first check that fails closes the session
 * and restores the hidden hand.
 */
package com.norsarel.easyvillager.trading;

import com.norsarel.easyvillager.EasyVillagerPlugin;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.Plugin;

/**
 * Periodically closes trading sessions whose player is gone or dead, is in combat
 * (when CombatLogX is enabled), or no longer has the merchant view open.
 */
final class CombatSessionMonitor {
    private final EasyVillagerPlugin plugin;
    private final VillagerTradingManager manager;
    /**
     * Holds -1 when no task is scheduled, so `start` will not schedule a second timer and `stop`
     * will not cancel anything.
     */
    private int taskId = -1;
    /**
     * Set after the first reflection failure, so the warning is logged once per monitor instead of
     * on every tick.
     */
    private boolean combatLogXUnavailableLogged;

    CombatSessionMonitor(EasyVillagerPlugin plugin, VillagerTradingManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    void start() {
        if (taskId != -1) {
            return;
        }
        if (!manager.configManager().get("config.yml").getBoolean("trading.session-monitor.enabled", true)) {
            return;
        }
        // The interval is clamped to at least one tick and is used for both the first delay and
        // the period. For example, a configured 0 or -5 becomes 1.
        long period = Math.max(1L, manager.configManager().get("config.yml").getLong("trading.session-monitor.interval-ticks", 1L));
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, period, period).getTaskId();
    }

    void stop() {
        if (taskId == -1) {
            return;
        }
        Bukkit.getScheduler().cancelTask(taskId);
        taskId = -1;
    }

    private void tick() {
        // Loops over an immutable copy, so `closeSession` can remove entries from the live map
        // during the loop.
        for (Map.Entry<UUID, VillagerTradingManager.Session> entry : manager.sessionsSnapshot().entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            VillagerTradingManager.Session session = entry.getValue();

            // A player who is null, offline or dead is closed by map key, because there is no
            // Player to take the id from.
            if (player == null || !player.isOnline() || player.isDead()) {
                manager.closeSession(entry.getKey(), true);
                continue;
            }

            if (manager.configManager().get("config.yml").getBoolean("trading.session-monitor.close-on-combat", true) && isInCombat(player)) {
                manager.closeSession(player.getUniqueId(), true);
                continue;
            }

            // Only views that were actually opened are checked. Before the delayed open runs, the
            // open inventory is not MERCHANT, and without this guard a fresh session would be
            // closed at once.
            if (manager.hasOpenedMerchant(player.getUniqueId()) && player.getOpenInventory().getType() != InventoryType.MERCHANT) {
                manager.closeSession(player.getUniqueId(), true);
            }
        }
    }

    /**
     * Returns false when the plugin is missing or disabled, when its combat manager is null, when
     * the result is not a Boolean, or when any reflective or runtime error occurs.
     */
    private boolean isInCombat(Player player) {
        Plugin combat = Bukkit.getPluginManager().getPlugin("CombatLogX");
        if (combat == null || !combat.isEnabled()) {
            return false;
        }

        // CombatLogX's API is looked up through reflection, only while the plugin is enabled.
        try {
            Method getCombatManager = combat.getClass().getMethod("getCombatManager");
            Object combatManager = getCombatManager.invoke(combat);
            if (combatManager == null) {
                return false;
            }
            Method isInCombat = combatManager.getClass().getMethod("isInCombat", Player.class);
            Object result = isInCombat.invoke(combatManager, player);
            // A null or non-Boolean result counts as not in combat.
            return result instanceof Boolean b && b;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            if (!combatLogXUnavailableLogged) {
                combatLogXUnavailableLogged = true;
                plugin.getLogger().warning("CombatLogX was detected but its combat API could not be read. EasyVillager will still use inventory-state monitoring: " + ex.getMessage());
            }
            return false;
        }
    }
}
