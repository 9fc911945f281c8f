/*
 * Releases a stored villager from the capsule in the main hand when the player right-clicks
 * without sneaking. The handler picks a target from the player's line of sight or position and
 * validates it with safe(), falling back to fallback() when enabled. It then checks claim
 * protection, restores the villager through VillagerSerializer, re-applies its trades, level,
 * experience and restock state, and optionally verifies the payload fingerprint before replacing
 * or consuming the capsule. If an exception occurs after spawning, the new villager is removed.
 */
package com.norsarel.easyvillager.release;

import com.norsarel.easyvillager.EasyVillagerPlugin;
import com.norsarel.easyvillager.config.ConfigManager;
import com.norsarel.easyvillager.item.CapsuleItemManager;
import com.norsarel.easyvillager.villager.VillagerSerializer;

import java.util.Map;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class VillagerReleaseListener implements Listener {
    private final EasyVillagerPlugin plugin; private final ConfigManager configs; private final CapsuleItemManager items; private final VillagerSerializer serializer;
    public VillagerReleaseListener(EasyVillagerPlugin plugin,ConfigManager configs,CapsuleItemManager items,VillagerSerializer serializer){this.plugin=plugin;this.configs=configs;this.items=items;this.serializer=serializer;}

    /**
     * Runs at HIGHEST with ignoreCancelled=false, so it still acts on events already cancelled
     * earlier, for example by the LOWEST-priority vanilla protection listener.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=false) public void onInteract(PlayerInteractEvent e){
        if(e.getHand()!=EquipmentSlot.HAND||!e.getAction().isRightClick())
            return;
        Player p=e.getPlayer();
        ItemStack item=p.getInventory().getItemInMainHand();
        if(!items.isStored(item))
            return;
        if(!items.allows(item,"release"))
            return;
        // Sneaking lets the click pass through untouched and leaves the event to other handlers.
        if(p.isSneaking())
            return;
        if(!p.hasPermission("easyvillager.release"))
            return;
        // A real storage vessel takes priority over ordinary block interactions; cancelling also stops placement.
        e.setCancelled(true);
        FileConfiguration cfg=configs.get("config.yml");
        if(!cfg.getBoolean("release.enabled",true)){msg(p,"release.disabled");return;}
        // Clicking a spawner while spawner.prevent-use is on aborts before any villager is
        // created.
        if(e.getClickedBlock()!=null&&e.getClickedBlock().getType()==Material.SPAWNER&&cfg.getBoolean("spawner.prevent-use",true)){msg(p,"spawner.blocked");return;}
        Location target=cfg.getBoolean("release.exact-look-location",true)
                ? lookAt(p,cfg.getDouble("release.look-distance",6.0),cfg.getDouble("release.look-face-offset",0.05))
                : p.getLocation().clone();
        boolean safe=safe(target,cfg);
        // When the search is disabled, an unsafe target is kept as it is. Because lookAt never
        // returns null, the null check below fires only when fallback finds nothing.
        if(!safe&&cfg.getBoolean("release.safe-location-search.enabled",true))
            target=fallback(target,cfg.getInt("release.safe-location-search.radius",3),cfg);
        if(target==null){msg(p,"release.unsafe");return;}
        if(!plugin.getClaimProtection().canRelease(p,target)){msg(p,"protection.claim-blocked");return;}
        Villager v=null;
        try {
            v=serializer.restore(items.getPayload(item),target);
            // Trades are replaced only when trade data was stored; otherwise the villager keeps
            // the recipes that restore produced.
            if(items.getTradeData(item)!=null)
                v.setRecipes(serializer.deserializeTrades(items.getTradeData(item)));
            v.setVillagerLevel(items.getVillagerLevel(item));
            v.setVillagerExperience(items.getVillagerExperience(item));
            // A day is 24000 ticks, so a full time of 50000 gives day 2; the stored restock count
            // is kept only if it was recorded on that same day, and otherwise it resets to 0.
            long releaseDay=v.getWorld().getFullTime()/24000L;
            v.setRestocksToday(items.getRestockDay(item)==releaseDay ? items.getRestocksToday(item) : 0);
            // Compare the stored fingerprint with one computed from the stored payload.
            boolean verified=true;
            if(cfg.getBoolean("verification.enabled",true)){
                String expected=items.getFingerprint(item);
                String payload=items.getPayload(item);
                String actual=payload==null?null:serializer.fingerprintPayload(payload);
                // Both fingerprints must be present and match case-insensitively; a missing one
                // counts as a mismatch.
                verified=expected!=null&&actual!=null&&expected.equalsIgnoreCase(actual);
                if(!verified&&cfg.getBoolean("verification.debug-differences",true))
                    plugin.getLogger().warning("Stored Villager snapshot fingerprint mismatch: expected="+expected+" actual="+actual);
            }
            // A mismatch blocks the release only when fail-release-on-mismatch is set, which
            // defaults to false; in that case the already-spawned villager is removed.
            if(!verified&&cfg.getBoolean("verification.fail-release-on-mismatch",false)){
                v.remove();
                msg(p,"release.verification-failed");
                return;
            }
            if(cfg.getBoolean("release.consume-on-success",true)) {
                // A use-limited capsule that reaches 0 remaining uses is used up; in every other
                // case, one capsule is swapped for a fresh empty one of the same profile.
                int remaining=items.consumeUse(item);int amount=item.getAmount();
                if(remaining==0&&items.isUseLimited(item)) {
                    if(amount<=1) p.getInventory().setItemInMainHand(null); else item.setAmount(amount-1);
                } else {
                    ItemStack empty=items.createEmpty(items.getProfile(item));
                    // Carry the remaining use count over to the emptied capsule.
                    if(items.isUseLimited(item))items.setRemainingUses(empty,remaining);
                    items.refreshPreview(empty);
                    // From a stack, one capsule is taken off and the empty one goes to the
                    // inventory; whatever does not fit drops at the player's feet.
                    if(amount<=1)p.getInventory().setItemInMainHand(empty);else{item.setAmount(amount-1);p.getInventory().addItem(empty).values().forEach(x->p.getWorld().dropItemNaturally(p.getLocation(),x));}
                }
            }
            msg(p,"release.success",Map.of("%name%",v.getCustomName()==null?"Villager":v.getCustomName()));
        } catch(Exception ex){if(v!=null)v.remove();plugin.getLogger().warning("Release failed: "+ex.getMessage());msg(p,"release.failed");}
    }

    /**
     * Ray-traces blocks while ignoring fluids and passable blocks. On a miss it returns the point
     * at full distance along the look direction; on a hit it returns the hit point nudged off the
     * hit face, so an offset of 0.05 on a top face raises it by 0.05.
     */
    private Location lookAt(Player p,double distance,double offset){Location eye=p.getEyeLocation();RayTraceResult r=p.getWorld().rayTraceBlocks(eye,eye.getDirection(),distance,FluidCollisionMode.NEVER,true);if(r==null||r.getHitPosition()==null)return eye.clone().add(eye.getDirection().normalize().multiply(distance));Location l=r.getHitPosition().toLocation(p.getWorld());if(r.getHitBlockFace()!=null){Vector d=r.getHitBlockFace().getDirection();l.add(d.getX()*offset,d.getY()*offset,d.getZ()*offset);}return l;}

    /**
     * A spot is safe when it is above the world's minimum height, the feet and head blocks are
     * passable, the block below is solid, and none of the three blocks is liquid or fire; each
     * rule can be switched off in config.
     */
    private boolean safe(Location l,FileConfiguration c){if(l==null||l.getWorld()==null)return false;Block f=l.getBlock(),h=l.clone().add(0,1,0).getBlock(),b=l.clone().subtract(0,1,0).getBlock();if(c.getBoolean("release.safe-location-search.avoid-void",true)&&l.getY()<=l.getWorld().getMinHeight())return false;if(c.getBoolean("release.safe-location-search.avoid-solid",true)&&(!f.isPassable()||!h.isPassable()||!b.getType().isSolid()))return false;if(c.getBoolean("release.safe-location-search.avoid-lava",true)&&(f.isLiquid()||h.isLiquid()||b.isLiquid()))return false;if(c.getBoolean("release.safe-location-search.avoid-fire",true)&&(fire(f)||fire(h)||fire(b)))return false;return true;}
    /**
     * Scans layers y 0 to 2 above the base, each a square of side 2r+1 in x and z, so radius 3
     * gives 147 candidates; it returns the first safe one, or null if none is safe.
     */
    private Location fallback(Location base,int r,FileConfiguration c){for(int y=0;y<=2;y++)for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++){Location l=base.clone().add(x,y,z);if(safe(l,c))return l;}return null;}
    private boolean fire(Block b){String n=b.getType().getKey().getKey();return n.contains("fire")||n.contains("campfire");}
    private void msg(Player p,String path){msg(p,path,Map.of());}
    /**
     * The message path doubles as its own default text. %prefix% is filled in first, then each
     * placeholder, and & becomes the § colour code.
     */
    private void msg(Player p,String path,Map<String,String>m){String s=configs.get("messages.yml").getString(path,path).replace("%prefix%",configs.get("messages.yml").getString("prefix",""));for(var x:m.entrySet())s=s.replace(x.getKey(),x.getValue());p.sendMessage(s.replace('&','§'));}
}
