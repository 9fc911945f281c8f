// Stand-in for the Paper API: a player swaps the items in the two hands.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerSwapHandItemsEvent extends PlayerEvent {
    public PlayerSwapHandItemsEvent(Player player) {
        super(player);
    }
}
