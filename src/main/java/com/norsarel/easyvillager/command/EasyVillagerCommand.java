/*
 * Handles /easyvillager: onCommand picks a subcommand by the lower-cased first argument and hands
 * it to a private handler, each of which checks its own permission and replies through msg, which
 * reads messages.yml. give parses an optional profile and amount, builds one base capsule and
 * hands out clones in stack-sized chunks; admin opens a new AdminGui, inspect reads the held item,
 * and reload defers to ConfigManager behind a config switch. onTabComplete offers subcommands,
 * online player names and profile ids for the give arguments.
 */
package com.norsarel.easyvillager.command;

import com.norsarel.easyvillager.EasyVillagerPlugin;
import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.gui.AdminGui;
import com.norsarel.easyvillager.item.CapsuleItemManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Implements the administrative and inspection command surface for the plugin.
 */
public final class EasyVillagerCommand implements CommandExecutor, TabCompleter {
    
    private final ConfigManager configs;
    private final CapsuleItemManager items;
    private final EasyVillagerPlugin plugin;

    public EasyVillagerCommand(EasyVillagerPlugin plugin,
            ConfigManager configs, CapsuleItemManager items) {
        this.plugin = plugin;
        this.configs = configs;
        this.items = items;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no arguments a fixed usage line is sent without any permission check.
        if (args.length == 0) {
            sender.sendMessage("\u00A7dEasyVillager \u00A77/easyvillager <admin|reload|give|inspect|status>");
            return true;
        }
        // Delegate to the smallest focused handler for the requested subcommand
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // Lower-casing with Locale.ROOT makes "GIVE" and "give" match regardless of the
            // server's default locale.
            case "admin" -> admin(sender);
            case "reload" -> reload(sender);
            case "give" -> give(sender, label, args);
            case "inspect" -> inspect(sender);
            case "status" -> status(sender);
            default -> sender.sendMessage("\u00A7cUnknown subcommand.");
        }
        // Returning true in every case keeps Bukkit from printing the descriptor's usage text.
        return true;
    }

    private void admin(CommandSender sender) {
        // Opening the GUI is player-only because it is backed by a live inventory view
        if (sender instanceof Player player) {
            // Console senders get the player-only message without a permission check; players are
            // checked first.
            if (!sender.hasPermission("easyvillager.admin")) {
                msg(sender, "general.no-permission");
                return;
            }
            new AdminGui(configs, items).openMain(player);
            return;
        }
        msg(sender, "general.player-only");
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("easyvillager.reload")) {
            msg(sender, "general.no-permission");
            return;
        }
        // The switch is read from the currently loaded configuration and defaults to true when
        // absent.
        if (!configs.get("config.yml").getBoolean("hot-reload.enabled", true)) {
            msg(sender, "admin.reload-disabled");
            return;
        }
        // Reload is delegated to ConfigManager
        msg(sender, configs.reload() ? "admin.reload-success" : "admin.reload-failed");
    }

    private void give(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("easyvillager.give")) {
            msg(sender, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("\u00A7c/" + label + " give <player> [profile] [amount]");
            return;
        }
        // Matches only an online player whose name equals the argument exactly.
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            msg(sender, "admin.invalid-player");
            return;
        }
        // Support both /give <player> <amount> and /give <player> <profile> <amount>
        String profile = "default";
        int amount = 1;
        // An integer third argument is the amount, with the default profile and any fourth
        // argument ignored; otherwise it is a lower-cased profile that must exist, followed by an
        // optional amount. Amounts clamp to at least 1, so "give Steve 0" gives one default
        // capsule.
        if (args.length > 2) {
            if (isInteger(args[2])) {
                amount = Math.max(1, Integer.parseInt(args[2]));
            } else {
                profile = args[2].toLowerCase(Locale.ROOT);
                if (!items.getProfiles().contains(profile)) {
                    msg(sender, "admin.invalid-profile");
                    return;
                }
                if (args.length > 3) {
                    try {
                        amount = Math.max(1, Integer.parseInt(args[3]));
                    } catch (Exception ex) {
                        msg(sender, "admin.invalid-amount");
                        return;
                    }
                }
            }
        }
        ItemStack base;
        int requested;
        try {
            // The default profile is never checked against getProfiles, so a failure creating it
            // is reported here as invalid-profile.
            base = items.createEmpty(profile);
            // The original amount is kept for the success message because the loop below counts
            // amount down to zero.
            requested = amount;
        } catch (Exception ex) {
            msg(sender, "admin.invalid-profile");
            return;
        }
        // Split oversized requests into valid item stacks while preserving profile metadata
        while (amount > 0) {
            // With a maximum stack of 64, a request for 70 gives a stack of 64 then one of 6, and
            // whatever does not fit is dropped at the player's feet.
            int stackSize = Math.min(amount, base.getMaxStackSize());
            ItemStack stack = base.clone();
            stack.setAmount(stackSize);
            player.getInventory().addItem(stack).values().forEach(droppedItem ->
                player.getWorld().dropItemNaturally(player.getLocation(), droppedItem));
            amount -= stackSize;
        }
        msg(sender, "admin.give-success", Map.of("%player%", player.getName(),
            "%amount%", Integer.toString(requested), "%profile%", profile));
    }

    /**
     * Values outside the int range such as "99999999999" return false, so give treats them as
     * profile names.
     */
    private boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void inspect(CommandSender sender) {
        // Display the inspected capsule occupancy state and fingerprint when present
        if (sender instanceof Player player) {
            if (!sender.hasPermission("easyvillager.inspect")) {
                msg(sender, "general.no-permission");
                return;
            }
            ItemStack item = player.getInventory().getItemInMainHand();
            if (!items.isCapsule(item)) {
                msg(sender, "admin.not-capsule");
                return;
            }
            sender.sendMessage("\u00A7dEasyVillager \u00A77Stored: " + items.isStored(item)
                + " \u00A77Fingerprint: \u00A78" + items.getFingerprint(item));
            return;
        }
        msg(sender, "general.player-only");
    }

    private void status(CommandSender sender) {
        // The flags are read without a fallback, so absent keys show Bukkit's own default rather
        // than the true default the capture listener passes.
        if (!sender.hasPermission("easyvillager.status")) {
            msg(sender, "general.no-permission");
            return;
        }
        // Provide a compact runtime summary
        sender.sendMessage("\u00A7dEasyVillager " + plugin.getDescription().getVersion()
            + " \u00A77Capture=" + configs.get("config.yml").getBoolean("capture.enabled")
            + " Release=" + configs.get("config.yml").getBoolean("release.enabled")
            + " Verification=" + configs.get("config.yml").getBoolean("verification.enabled"));
    }

    private void msg(CommandSender sender, String path) {
        msg(sender, path, Map.of());
    }

    /**
     * Same formatting as the capture listener: the prefix is applied first, then placeholders,
     * then colour codes.
     */
    private void msg(CommandSender sender, String path, Map<String, String> replacements) {
        // Apply a shared prefix and optional placeholders before sending command feedback
        String message = configs.get("messages.yml").getString(path, path)
            .replace("%prefix%", configs.get("messages.yml").getString("prefix", ""));
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            message = message.replace(entry.getKey(), entry.getValue());
        }
        sender.sendMessage(message.replace('&', '\u00A7'));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Provide lightweight tab completion for subcommands, player names, and profile ids
        if (args.length == 1) {
            // Filters by prefix of the lower-cased input, so an empty argument lists all five
            // subcommands.
            return List.of("admin", "reload", "give", "inspect", "status").stream()
                .filter(option -> option.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            // Every online player name is returned without filtering by what has been typed.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }
        // Profile ids are offered only in the third position; the amount position and any other
        // argument get an empty list.
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            return items.getProfiles().stream().filter(profile ->
                profile.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        return List.of();
    }
}
