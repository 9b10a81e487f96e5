/*
 * Decides, each time a living entity looks up ammunition for a weapon, whether a Hanging Bridge
 * Bolt may stay as the chosen projectile. The bolt is kept only when a player carrying the hanging
 * bridge kit fires a crossbow. In every other case the bolt is swapped for other ammo the weapon
 * accepts: held ammo first, then the first matching inventory slot, then creative default ammo,
 * else an empty stack. A server player on a crossbow without the kit also gets an action-bar hint,
 * throttled per player through a weak map of last-hint game times.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.registry.ModItems;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;

/** Assembly players may draw Hanging Bridge Bolts; everyone else keeps normal Crossbow behaviour. */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class BridgeAmmunitionHandler {
    /**
     * Minimum gap, in game ticks, between two missing-kit hints sent to the same player.
     */
    private static final long MISSING_KIT_HINT_INTERVAL_TICKS = 100;
    /**
     * Weak keys let an entry go once nothing else references that player object; the value is the
     * game time of the last hint sent.
     */
    private static final Map<ServerPlayer, Long> LAST_MISSING_KIT_HINT = new WeakHashMap<>();

    private BridgeAmmunitionHandler() {
        // Utility class, not instantiable
    }

    @SubscribeEvent
    public static void requireAssemblyEquipment(LivingGetProjectileEvent event) {
        // Every other projectile returns here untouched, so ordinary ammunition keeps its normal
        // behaviour.
        if (!event.getProjectileItemStack().is(ModItems.BRIDGE_BOLT.get())) return;
        boolean usingCrossbow = event.getProjectileWeaponItemStack().is(Items.CROSSBOW);
        // Non-player shooters never count as kit holders, so they always receive a fallback
        // projectile.
        Player player = event.getEntity() instanceof Player candidate ? candidate : null;
        boolean hasKit = player != null && hasKit(player);
        // Only a kitless player on a crossbow is told why; a kit holder using another weapon
        // silently loses the bolt.
        if (usingCrossbow && !hasKit && event.getEntity() instanceof ServerPlayer sp) hintMissingKit(sp);
        // Only a kit holder firing a crossbow keeps the bridge bolt; everyone else gets regular ammunition.
        if (!usingCrossbow || !hasKit) {
            // The fallback can be an empty stack, which leaves the weapon with no ammunition for
            // this shot.
            event.setProjectileItemStack(findFallbackProjectile(event.getEntity(), event.getProjectileWeaponItemStack()));
        }
    }

    private static void hintMissingKit(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = LAST_MISSING_KIT_HINT.get(player);
        // Example: last hint at 1000, now 1050 gives 50 < 100, so no hint; at 1100 the gap reaches
        // 100 and the hint is sent. If the game time is below the stored value, the entry counts
        // as expired.
        if (last != null && now >= last && now - last < MISSING_KIT_HINT_INTERVAL_TICKS) return;
        LAST_MISSING_KIT_HINT.put(player, now);
        // Passing true puts the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable("iv.bridge.materials_missing"), true);
    }

    private static ItemStack findFallbackProjectile(LivingEntity entity, ItemStack weapon) {
        if (!(weapon.getItem() instanceof ProjectileWeaponItem projectileWeapon)) return ItemStack.EMPTY;
        Predicate<ItemStack> heldAmmo = projectileWeapon.getSupportedHeldProjectiles(weapon);
        // Bridge bolts are excluded here and in every later step, so the fallback can never hand
        // the bolt back.
        ItemStack held = ProjectileWeaponItem.getHeldProjectile(entity, stack -> !stack.is(ModItems.BRIDGE_BOLT.get()) && heldAmmo.test(stack));
        if (!held.isEmpty()) return held;
        if (entity instanceof Player player) {
            Predicate<ItemStack> supported = projectileWeapon.getAllSupportedProjectiles(weapon);
            // Slots are scanned in index order and the first supported non-bolt stack wins; this
            // uses the weapon's full supported set rather than only its held set.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack candidate = player.getInventory().getItem(i);
                if (!candidate.isEmpty() && !candidate.is(ModItems.BRIDGE_BOLT.get()) && supported.test(candidate))
                    return candidate;
            }
            // Creative default ammo is reached only when no inventory slot matched, and it is
            // refused if it is itself a bridge bolt.
            if (player.getAbilities().instabuild) {
                ItemStack creative = projectileWeapon.getDefaultCreativeAmmo(player, weapon);
                return creative.is(ModItems.BRIDGE_BOLT.get()) ? ItemStack.EMPTY : creative;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Scans every inventory slot and stops at the first kit stack; it runs on each bridge bolt
     * draw.
     */
    private static boolean hasKit(Player player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(ModItems.HANGING_BRIDGE_KIT.get())) return true;
        return false;
    }
}
