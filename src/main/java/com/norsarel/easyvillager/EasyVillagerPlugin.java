/*
 * Starts the plugin by creating the config manager and claim protection, loading configuration,
 * then building the capsule item manager, villager serializer and Geyser bridge and passing them
 * into the admin GUI, the gameplay listeners, the trading manager and the command handler. The
 * order matters: configuration must load before anything else is built, and either a failed load
 * or a missing "easyvillager" command disables the plugin and ends enabling early. The getters let
 * code holding the plugin reference reach the config manager and claim protection, as the capture
 * listener does for its claim check. On disable only the trading manager is shut down.
 */
package com.norsarel.easyvillager;

import com.norsarel.easyvillager.capture.VillagerCaptureListener;
import com.norsarel.easyvillager.command.EasyVillagerCommand;
import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.geyser.GeyserCompatibility;
import com.norsarel.easyvillager.gui.AdminGui;
import com.norsarel.easyvillager.gui.AdminGuiKeys;
import com.norsarel.easyvillager.gui.AdminGuiListener;
import com.norsarel.easyvillager.item.CapsuleItemManager;
import com.norsarel.easyvillager.item.CraftingProtectionListener;
import com.norsarel.easyvillager.item.VanillaItemProtectionListener;
import com.norsarel.easyvillager.protection.ClaimProtection;
import com.norsarel.easyvillager.release.VillagerReleaseListener;
import com.norsarel.easyvillager.trading.VillagerTradingManager;
import com.norsarel.easyvillager.villager.VillagerSerializer;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bootstraps the EasyVillager runtime and wires the focused services that make
 * up the plugin.
 */
public final class EasyVillagerPlugin extends JavaPlugin {
    
    private ConfigManager configs;
    private ClaimProtection claimProtection;
    /**
     * These stay null when configuration fails to load, because onEnable returns before creating
     * them.
     */
    private CapsuleItemManager items;
    private VillagerSerializer serializer;
    private VillagerTradingManager trading;
    private GeyserCompatibility geyser;
    
    @Override
    public void onEnable() {
        // Initialize configuration management first because every other service depends on it
        configs = new ConfigManager(this);
        // Created before the load check, so getClaimProtection returns an instance even when
        // enabling stops on a bad configuration.
        claimProtection = new ClaimProtection(this);
        // A false result disables the plugin and returns, so no listener or command is registered
        // without a loaded configuration.
        if (!configs.load()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Preload long-lived services and cross-plugin bridges
        items = new CapsuleItemManager(this, configs);
        serializer = new VillagerSerializer();
        geyser = new GeyserCompatibility();
        
        // Runs before the admin GUI and its listener are created, and before the command that
        // builds new GUIs on demand is registered.
        AdminGuiKeys.init(this);
        
        AdminGui adminGui = new AdminGui(configs, items);
        getServer().getPluginManager().registerEvents(new AdminGuiListener(adminGui, configs, items), this);
        
        // Register normal Bukkit listeners used across gameplay services
        getServer().getPluginManager().registerEvents(new VanillaItemProtectionListener(items, configs), this);
        getServer().getPluginManager().registerEvents(new VillagerCaptureListener(this, configs, items, serializer), this);
        getServer().getPluginManager().registerEvents(new CraftingProtectionListener(items, configs), this);
        getServer().getPluginManager().registerEvents(new VillagerReleaseListener(this, configs, items, serializer), this);
        
        // The trading manager is both a service and a listener; it is kept in a field so onDisable
        // can shut it down.
        trading = new VillagerTradingManager(this, configs, items, serializer, geyser);
        getServer().getPluginManager().registerEvents(trading, this);
        
        EasyVillagerCommand cmd = new EasyVillagerCommand(this, configs, items);
        // Bukkit returns null here when the plugin descriptor does not declare the command, and
        // the plugin then disables itself.
        PluginCommand pluginCmd = getCommand("easyvillager");
        if (pluginCmd == null) {
            getLogger().severe("Command easyvillager is not registered.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // One object serves as both executor and tab completer.
        pluginCmd.setExecutor(cmd);
        pluginCmd.setTabCompleter(cmd);
        
        getLogger().info("EasyVillager " + getDescription().getVersion() + " enabled.");
        if (geyser.isAvailable()) {
            getLogger().info("Geyser compatibility detected; Bedrock-safe interaction paths enabled.");
        }
    }

    public ConfigManager getConfigManager() {
        return configs;
    }

    public ClaimProtection getClaimProtection() {
        return claimProtection;
    }
    
    @Override
    public void onDisable() {
        // Flush owned resources created by runtime services before shutdown finishes.
        if (trading != null) {
            // The null check covers the early returns in onEnable, which leave this field unset.
            trading.shutdown();
        }
    }
}
