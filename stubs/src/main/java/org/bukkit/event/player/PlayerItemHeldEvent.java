// Stand-in for the Paper API: a player changes the held hotbar slot.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerItemHeldEvent extends PlayerEvent {
    private final int previousSlot;
    private final int newSlot;

    public PlayerItemHeldEvent(Player player, int previousSlot, int newSlot) {
        super(player);
        this.previousSlot = previousSlot;
        this.newSlot = newSlot;
    }

    public int getPreviousSlot() { return previousSlot; }

    public int getNewSlot() { return newSlot; }
}
