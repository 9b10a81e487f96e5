package com.fenravan.iv.world.item;

import com.fenravan.iv.world.level.block.entity.ResearchCheckHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detonator Item.
 *
 * Usage:
 * - Right-click (on a block or in the air) to open the frequency screen
 *
 * The frequency is stored in the ItemStack's CustomData component as "DetonatorFrequency"
 */
public class DetonatorItem extends Item {
    private static final Logger LOGGER = LoggerFactory.getLogger(DetonatorItem.class);

    public static final String FREQUENCY_TAG = "DetonatorFrequency";
    public static final int DEFAULT_FREQUENCY = 0;
    public static final int MAX_FREQUENCY = 9999;

    public DetonatorItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    // ===== STAT HELPER METHODS =====

    /**
     * Get the frequency stored on a Detonator item
     * @param stack The Detonator ItemStack
     * @return The frequency (0 if not set)
     */
    public static int getFrequency(ItemStack stack) {
        // A wrong-type or empty stack reads as frequency 0, the same as an unset one, so callers
        // cannot tell them apart.
        if (stack.isEmpty() || !(stack.getItem() instanceof DetonatorItem)) {
            return DEFAULT_FREQUENCY;
        }

        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        // getInt yields 0 when the key is absent, which matches DEFAULT_FREQUENCY.
        return tag.getInt(FREQUENCY_TAG);
    }

    /**
     * Set the frequency on a Detonator item
     * @param stack The Detonator ItemStack
     * @param frequency The frequency to set (clamped to 0-9999)
     */
    public static void setFrequency(ItemStack stack, int frequency) {
        if (stack.isEmpty() || !(stack.getItem() instanceof DetonatorItem)) {
            return;
        }

        // Clamps into 0..MAX_FREQUENCY; for example 12000 becomes 9999 and -5 becomes 0.
        frequency = Math.max(0, Math.min(MAX_FREQUENCY, frequency)); // Clamp to valid range

        CustomData existingData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Works on a copy and writes a new CustomData back, so other keys in the stack's custom
        // data are kept and the stored component is replaced rather than mutated.
        CompoundTag tag = existingData.copyTag();
        tag.putInt(FREQUENCY_TAG, frequency);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

    }

    // ===== RIGHT-CLICK HANDLING =====

    /**
     * Right-clicking on a block opens the frequency selection screen
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();

        // Without a player, such as a dispenser-driven use, there is no one to show a screen to.
        if (player == null) {
            return InteractionResult.FAIL;
        }

        // Check research - detonator requires 'detonator' research to unlock
        if (!ResearchCheckHelper.isWeaponUnlocked(player, "detonator")) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                    Component.translatable("item.intelligentvillagers.detonator.requires_research")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }

        // Only the client opens the screen; the server side still reports success so the hand
        // swing syncs.
        if (level.isClientSide) {
            // Open the frequency selection screen
            openFrequencyScreen(context.getItemInHand());
        }

        // The block-click path applies the same research check as the air-click path.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Right-clicking in the air opens the frequency screen once the detonator research is unlocked
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Check research - detonator requires 'detonator' research to unlock
        if (!ResearchCheckHelper.isWeaponUnlocked(player, "detonator")) {
            if (!level.isClientSide) {
                player.displayClientMessage(
                    Component.translatable("item.intelligentvillagers.detonator.requires_research")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
            }
            return InteractionResultHolder.fail(stack);
        }

        if (level.isClientSide) {
            // Open the frequency selection screen
            openFrequencyScreen(stack);
        }

        // Success on both sides so the client and the server agree on the result of the use.
        return InteractionResultHolder.success(stack);
    }

    /**
     * Opens the DetonatorScreen through the client-only helper
     */
    private void openFrequencyScreen(ItemStack stack) {
        // Use FMLEnvironment to check if we're on the client side
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Goes through a separate class so the Screen classes are referenced only on the
            // physical client.
            DetonatorItemClient.openFrequencyScreen(stack);
        }
    }

    // ===== TOOLTIP =====

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);

        int frequency = getFrequency(stack);

        // Zero is treated as "no frequency set", so a frequency of 0 cannot be shown as chosen.
        if (frequency > 0) {
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.detonator.frequency",
                frequency).withStyle(net.minecraft.ChatFormatting.GRAY));
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.detonator.click_to_detonate")
                .withStyle(net.minecraft.ChatFormatting.GREEN));
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.detonator.click_to_set")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        } else {
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.detonator.no_frequency")
                .withStyle(net.minecraft.ChatFormatting.RED));
            tooltipComponents.add(Component.translatable("item.intelligentvillagers.detonator.click_to_set_freq")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }
}
