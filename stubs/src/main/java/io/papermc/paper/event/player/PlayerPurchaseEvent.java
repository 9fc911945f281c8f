// Stand-in for the Paper API: a player is buying a trade from a merchant.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

/**
 * Unlike Paper's event, this stub is final, cannot be cancelled and has no setTrade.
 */
public final class PlayerPurchaseEvent extends PlayerEvent {
    private final MerchantRecipe trade;
    private final Merchant merchant;
    private boolean rewardExp;
    private boolean increaseTradeUses;

    public PlayerPurchaseEvent(Player player, MerchantRecipe trade, Merchant merchant, boolean rewardExp, boolean increaseTradeUses) {
        super(player);
        this.trade = trade;
        this.merchant = merchant;
        this.rewardExp = rewardExp;
        this.increaseTradeUses = increaseTradeUses;
    }

    public MerchantRecipe getTrade() { return trade; }

    public Merchant getMerchant() { return merchant; }

    public boolean isRewardingExp() { return rewardExp; }

    public void setRewardExp(boolean value) { rewardExp = value; }

    public boolean willIncreaseTradeUses() { return increaseTradeUses; }

    public void setIncreaseTradeUses(boolean value) { increaseTradeUses = value; }
}
