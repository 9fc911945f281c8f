// Stand-in for the Paper API: a player sent a chat line.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }
}
