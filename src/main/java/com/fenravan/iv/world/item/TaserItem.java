/*
 * Makes a single-stack, 50-use item that puts slowness, weakness and a short blindness on a living
 * target, either through a melee hit or through a right-click on a target within 5 blocks. Both
 * paths apply the effects through applyTaserEffects on the server side only, and both then spend
 * one point of durability. Only the right-click path checks and sets the item's 5-second cooldown,
 * rejects targets that are too far away, and reports the outcome to the user. The tooltip adds
 * four fixed description lines, plus a red lock notice while the client-side research data says
 * the taser weapon is locked.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.client.data.ClientResearchData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Taser - Less-lethal weapon for suppressing enemies
 * 
 * Effects:
 * - Slowness - Reduces movement speed
 * - Weakness - Reduces attack damage
 * - Blindness (brief) - Disorients
 * 
 * Usage:
 * - Left-click to "tase" (melee attack with effects)
 * - Right-click on mob to tase at range
 * 
 * Cooldown: 5 seconds between uses
 * Effect Duration: 3 seconds
 * Range: 5 blocks
 */
public class TaserItem extends Item {
    
    /**
     * Durations are in game ticks at 20 per second, so 60 ticks is the 3 seconds quoted in the
     * success message (60 / 20 = 3).
     */
    private static final int EFFECT_DURATION_TICKS = 60;  // 3 seconds
    private static final int COOLDOWN_TICKS = 100;        // 5 seconds
    /**
     * Compared against distanceTo between the two entity positions, so a target exactly 5.0 blocks
     * away still passes and one at 5.01 is rejected.
     */
    private static final float MAX_RANGE = 5.0f;          // 5 blocks
    
    public TaserItem(Properties properties) {
        // One per stack, so each taser has its own durability bar; 50 durability means 50
        // successful uses before it breaks.
        super(properties.stacksTo(1).durability(50));
    }
    
    /**
     * When used to attack/tase an entity (left-click with item)
     */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Effects are applied only on the server so the client copy does not add them a second
        // time; the durability loss below runs on both sides.
        if (!attacker.level().isClientSide) {
            applyTaserEffects(attacker, target);
        }
        
        // Damage the taser
        stack.hurtAndBreak(1, attacker, LivingEntity.getSlotForHand(attacker.getUsedItemHand()));
        
        // Returning true tells the base item logic that the hit counted.
        return true;
    }
    
    /**
     * When right-clicked on an entity (at range)
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // The client just reports success so the hand animation plays; cooldown, range and effects
        // are all decided on the server.
        if (player.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        
        // Check cooldown
        if (player.getCooldowns().isOnCooldown(this)) {
            // Reached while an earlier successful right-click's 100-tick cooldown is still
            // running; because this check comes before the range check, a distant target also gets
            // this message during the cooldown.
            player.sendSystemMessage(
                Component.translatable("message.intelligentvillagers.taser.cooldown")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        
        // Check range
        if (player.distanceTo(target) > MAX_RANGE) {
            player.sendSystemMessage(
                Component.translatable("message.intelligentvillagers.taser.out_of_range")
                    .withStyle(ChatFormatting.RED));
            // Rejected attempts return before the cooldown and durability are touched, so a
            // refused click costs nothing.
            return InteractionResult.FAIL;
        }
        
        // Apply effects
        applyTaserEffects(player, target);
        
        // Apply cooldown
        player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
        
        // Damage the taser
        stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
        
        // Feedback
        player.sendSystemMessage(
            Component.translatable("message.intelligentvillagers.taser.target_tased", EFFECT_DURATION_TICKS / 20)
                .withStyle(ChatFormatting.GREEN));
        
        // Success is returned only after the effects, the 100-tick cooldown, one point of
        // durability and the confirmation message carrying the duration in seconds have all been
        // applied.
        return InteractionResult.SUCCESS;
    }
    
    /**
     * Apply taser debuff effects to target
     */
    private static void applyTaserEffects(LivingEntity attacker, LivingEntity target) {
        // Slowness V - 3 seconds
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, EFFECT_DURATION_TICKS, 4, false, true));
        
        // Weakness III - 3 seconds
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EFFECT_DURATION_TICKS, 2, false, true));
        
        // Brief blindness - 1 second
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0, false, true));
        
        // Only player targets get a chat notice naming the attacker; mobs just receive the
        // effects. MobEffectInstance amplifiers count from zero, so the 4 and 2 above give
        // Slowness V and Weakness III, and the blindness lasts 20 ticks, one second.
        if (target instanceof Player targetPlayer) {
            targetPlayer.sendSystemMessage(
                Component.translatable("message.intelligentvillagers.taser.you_were_tased", attacker.getName().getString())
                    .withStyle(ChatFormatting.RED));
        }
    }
    
    /**
     * Runs on the client when the tooltip is built, which is why it can read client-side research
     * data.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("item.intelligentvillagers.taser.desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.intelligentvillagers.taser.effects").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.intelligentvillagers.taser.cooldown_info").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.intelligentvillagers.taser.range_info").withStyle(ChatFormatting.GRAY));
        
        // Show lock status
        if (!ClientResearchData.isWeaponUnlocked("taser")) {
            // An empty literal line separates the red research notice from the gray description
            // lines.
            tooltip.add(Component.literal(""));
            tooltip.add(Component.translatable("item.intelligentvillagers.taser.requires_research").withStyle(ChatFormatting.RED));
        }
    }
}
