/*
 * Baton that stuns a target on its second hit within a short window. Hits are counted server-side
 * per target UUID in static maps shared by every baton, with the last hit tick kept alongside. A
 * hit more than 60 ticks after the previous one starts the count over, and reaching two hits
 * applies slowness, blindness and weakness for 100 ticks and resets the count. Each hit costs one
 * durability, and cleanupOldEntries drops targets not hit for over 120 ticks.
 */
package com.fenravan.iv.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class BatonItem extends Item {

    // Track consecutive hits per target
    private static final Map<UUID, Integer> hitCounts = new HashMap<>();
    /**
     * Count at which a hit stuns; a lower count only produces a progress message for a player
     * attacker.
     */
    private static final int HITS_REQUIRED = 2;
    private static final int STUN_DURATION_TICKS = 100; // 5 seconds
    private static final int HIT_RESET_TICKS = 60; // Reset hit count after 3 seconds
    private static final Map<UUID, Long> lastHitTime = new HashMap<>();

    public BatonItem(Item.Properties properties) {
        super(properties.stacksTo(1).durability(100));
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // On the client the hit is not counted, so only the server updates the shared maps.
        if (attacker.level().isClientSide) return true;

        UUID targetUUID = target.getUUID();
        long currentTime = attacker.level().getGameTime();

        // Check if we should reset hit count (too much time passed)
        Long lastHit = lastHitTime.get(targetUUID);
        // Only a gap strictly greater than 60 resets: last hit at tick 100, a hit at 160 continues
        // the count, one at 161 starts again at 1.
        if (lastHit != null && (currentTime - lastHit) > HIT_RESET_TICKS) {
            hitCounts.put(targetUUID, 0);
        }

        // Increment hit counter
        int hits = hitCounts.getOrDefault(targetUUID, 0) + 1;
        hitCounts.put(targetUUID, hits);
        // The timestamp is refreshed on every hit, including the one that stuns.
        lastHitTime.put(targetUUID, currentTime);

        // Check if target should be stunned
        if (hits >= HITS_REQUIRED) {
            stunTarget(attacker, target);
            // Resetting after a stun means a further stun needs two new hits.
            hitCounts.put(targetUUID, 0); // Reset counter
        } else if (attacker instanceof Player player) {
            // Notify progress
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.baton.hit_count",
                hits, HITS_REQUIRED
            ).withStyle(ChatFormatting.YELLOW));
        }

        // Damage the baton
        stack.hurtAndBreak(1, attacker, LivingEntity.getSlotForHand(attacker.getUsedItemHand()));

        // Returning true reports the hit as handled on both sides.
        return true;
    }

    private void stunTarget(LivingEntity attacker, LivingEntity target) {
        // Apply effects: slowness, blindness, and weakness
        target.addEffect(new MobEffectInstance(
            MobEffects.MOVEMENT_SLOWDOWN,
            STUN_DURATION_TICKS,
            6, // Amp 6 = Slowness VII
            false,
            true
        ));
        target.addEffect(new MobEffectInstance(
            MobEffects.BLINDNESS,
            STUN_DURATION_TICKS,
            0,
            false,
            true
        ));
        target.addEffect(new MobEffectInstance(
            MobEffects.WEAKNESS,
            STUN_DURATION_TICKS,
            2, // Amp 2 = Weakness III
            false,
            true
        ));

        // Notify attacker
        if (attacker instanceof Player player) {
            // STUN_DURATION_TICKS / 20 converts ticks to seconds for the message, giving 5.
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.baton.target_stunned",
                STUN_DURATION_TICKS / 20
            ).withStyle(ChatFormatting.GREEN));
        }

        // Notify target if it was a player
        if (target instanceof Player targetPlayer) {
            // The target's message names the attacker by its display name string.
            targetPlayer.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.baton.you_were_stunned",
                attacker.getName().getString()
            ).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Clean up old hit tracking data periodically
     */
    public static void cleanupOldEntries(long currentTick) {
        // Entries older than twice the reset window are dropped: at tick 1000, a last hit at 879
        // (gap 121) is removed and one at 880 is kept.
        lastHitTime.entrySet().removeIf(entry ->
            currentTick - entry.getValue() > HIT_RESET_TICKS * 2
        );
        // Counts whose timestamp was just removed are dropped too, so both maps keep the same set
        // of targets.
        hitCounts.keySet().removeIf(uuid -> !lastHitTime.containsKey(uuid));
    }
}
