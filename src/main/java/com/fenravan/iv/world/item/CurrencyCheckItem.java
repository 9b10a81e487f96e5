package com.fenravan.iv.world.item;

import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Currency Check - a signed IOU that can be passed between players. Stores in CustomData
 * component.
 * <p>
 * Features:
 * <ul>
 *   <li>Signed by the creator (UUID stored)</li>
 *   <li>Filled with a specific amount and public recipient flag</li>
 *   <li>Can be redeemed by the intended recipient</li>
 *   <li>Refunds to creator if the item is destroyed and was never redeemed</li>
 * </ul>
 */
public class CurrencyCheckItem extends Item {

    // NBT keys
    public static final String TAG_CREATOR_UUID = "CreatorUUID";
    public static final String TAG_CREATOR_NAME = "CreatorName";
    public static final String TAG_RECIPIENT_UUID = "RecipientUUID";
    public static final String TAG_RECIPIENT_NAME = "RecipientName";
    public static final String TAG_AMOUNT = "Amount";
    public static final String TAG_IS_PUBLIC = "IsPublic";
    public static final String TAG_IS_FILLED = "IsFilled";

    public CurrencyCheckItem(Properties properties) {
        // Each filled check has its own creator, amount and recipient data, so stacking would
        // merge distinct checks.
        super(properties.stacksTo(1));  // Checks can't stack - each is unique
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Open GUI on right-click
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;

        // Forward to use() method
        InteractionResultHolder<ItemStack> result = use(context.getLevel(), player, context.getHand());
        // Lets clicking on a block behave the same as clicking in the air.
        return result.getResult().consumesAction() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Currency Checks are disabled when Online Mode is enabled.
        if (level instanceof ServerLevel serverLevel && OnlineModeManager.isOnlineEconomyEnabled(serverLevel)) {
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.literal(
                    "§cOnline Mode: Currency Checks sind deaktiviert. Nutze serverseitige Transfers/Market-Funktionen."
                ), true);
            }
            return InteractionResultHolder.fail(stack);
        }

        boolean isFilled = isFilled(stack);

        if (isFilled) {
            // Filled check: redeem
            if (!level.isClientSide) {
                // The cast holds on a logical server, where players are ServerPlayer instances.
                return tryRedeem(stack, (ServerPlayer) player, hand);
            }
            return InteractionResultHolder.success(stack);
        } else {
            // Blank check: open the creation GUI
            if (level.isClientSide) {
                // The screen takes no stack argument; what it operates on is decided inside
                // CurrencyCheckScreen.
                openCheckScreen(player, stack);
            }
            return InteractionResultHolder.success(stack);
        }
    }

    /**
     * Opens the currency check creation screen. This is a client-only operation.
     */
    private static void openCheckScreen(Player player, ItemStack stack) {
        if (player == null) return;
        if (player.level().isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            // Use a helper class to isolate client-only code
            CurrencyCheckItemClient.openScreen();
        }
    }

    /**
     * Attempts to redeem a filled check. Server-side only.
     */
    private InteractionResultHolder<ItemStack> tryRedeem(ItemStack stack, ServerPlayer player, InteractionHand hand) {
        CompoundTag tag = getCheckData(stack);
        if (tag == null) return InteractionResultHolder.fail(stack);

        boolean isPublic = tag.getBoolean(TAG_IS_PUBLIC);
        String recipientUuidStr = tag.getString(TAG_RECIPIENT_UUID);
        long amount = tag.getLong(TAG_AMOUNT);
        tag.getString(TAG_CREATOR_UUID);

        // Rejects zero or negative amounts so redeeming can never lower a balance.
        if (amount <= 0) {
            player.displayClientMessage(Component.translatable("item.intelligentvillagers.currency_check.invalid"), true);
            return InteractionResultHolder.fail(stack);
        }

        boolean canRedeem = false;

        // Public wins over any stored recipient; a private check with no recipient UUID cannot be
        // redeemed by anyone.
        if (isPublic) {
            // Public check: anyone can redeem
            canRedeem = true;
        } else if (!recipientUuidStr.isEmpty()) {
            // Private check: only named recipient can redeem
            try {
                UUID recipientUuid = UUID.fromString(recipientUuidStr);
                canRedeem = player.getUUID().equals(recipientUuid);
            } catch (IllegalArgumentException e) {
                canRedeem = false;
            }
        }

        // Balance is credited before the item is removed; both happen on the server thread in one
        // call.
        if (canRedeem) {
            // Award the money
            OnlineSafeCurrencyV39.addBalance(player, amount);

            // Notify player
            player.displayClientMessage(Component.translatable(
                "item.intelligentvillagers.currency_check.redeemed",
                OnlineSafeCurrencyV39.format(amount)
            ), false);

            // Sync balance
            OnlineSafeCurrencyV39.sendBalanceUpdate(player);

            // Consume the check
            player.setItemInHand(hand, ItemStack.EMPTY);

            return InteractionResultHolder.consume(stack);
        } else {
            // Wrong recipient
            String recipientName = tag.getString(TAG_RECIPIENT_NAME);
            player.displayClientMessage(Component.translatable(
                "item.intelligentvillagers.currency_check.wrong_recipient",
                recipientName
            ), true);
            return InteractionResultHolder.fail(stack);
        }
    }

    // ==================== Data Helpers ====================
    /**
     * Check if the check has been filled (amount set).
     */
    public static boolean isFilled(ItemStack stack) {
        CompoundTag tag = getCheckData(stack);
        return tag != null && tag.getBoolean(TAG_IS_FILLED);
    }

    /**
     * Get the CompoundTag for the check data from NBT.
     */
    public static CompoundTag getCheckData(ItemStack stack) {
        // Returns null for stacks without custom data, so callers must null-check.
        if (!stack.has(DataComponents.CUSTOM_DATA)) return null;
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;
        return customData.copyTag();
    }

    /**
     * Set the check data in NBT.
     */
    public static void setCheckData(ItemStack stack, CompoundTag tag) {
        // Replaces the whole component; pass the full tag, not only changed keys.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Creates a filled currency check.
     *
     * @param creator           The player creating the check
     * @param recipientName     Display name of recipient (can be "Public")
     * @param recipientUuid     UUID of recipient (null for public)
     * @param amount            Amount in raw balance units
     * @param isPublic          Whether anyone can redeem it
     * @return The filled check ItemStack
     */
    public static ItemStack createFilledCheck(Player creator, String recipientName, UUID recipientUuid, long amount, boolean isPublic) {
        ItemStack stack = new ItemStack(ModItems.CURRENCY_CHECK.get());

        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_CREATOR_UUID, creator.getUUID().toString());
        tag.putString(TAG_CREATOR_NAME, creator.getName().getString());
        tag.putLong(TAG_AMOUNT, amount);
        tag.putBoolean(TAG_IS_PUBLIC, isPublic);
        tag.putBoolean(TAG_IS_FILLED, true);

        // Private checks need a non-null UUID; if it is null and not public, no recipient is
        // stored and the check cannot be redeemed.
        if (!isPublic && recipientUuid != null) {
            tag.putString(TAG_RECIPIENT_UUID, recipientUuid.toString());
            tag.putString(TAG_RECIPIENT_NAME, recipientName);
        } else if (isPublic) {
            // Stored for display only; redemption checks the IsPublic flag, not this name.
            tag.putString(TAG_RECIPIENT_NAME, "Public");
        }

        setCheckData(stack, tag);
        return stack;
    }

    /**
     * Called when a check is destroyed (e.g., by an explosion or lava). Refunds the amount to the
     * creator and notifies them if they're online.
     */
    public static void refundToCreator(ItemStack stack, Level level) {
        if (level.isClientSide) return;  // Server-side only

        // While online economy is enabled, destroyed checks give no refund.
        if (level instanceof ServerLevel serverLevel && OnlineModeManager.isOnlineEconomyEnabled(serverLevel)) {
            return;
        }

        CompoundTag tag = getCheckData(stack);
        if (tag == null || !tag.getBoolean(TAG_IS_FILLED)) {
            return;  // Not filled, nothing to refund
        }

        String creatorUuidStr = tag.getString(TAG_CREATOR_UUID);
        long amount = tag.getLong(TAG_AMOUNT);

        // Skips refunds for checks with no creator or a non-positive amount, so a balance is never
        // reduced.
        if (creatorUuidStr.isEmpty() || amount <= 0) {
            return;
        }

        try {
            UUID creatorUuid = UUID.fromString(creatorUuidStr);
            // Credits by UUID so the refund also lands when the creator is offline; the message
            // below only goes to an online creator.
            OnlineSafeCurrencyV39.addBalanceOffline(creatorUuid, amount);

            // Notify the creator if online
            ServerPlayer creator = level.getServer().getPlayerList().getPlayer(creatorUuid);
            if (creator != null) {
                creator.displayClientMessage(Component.translatable(
                    "item.intelligentvillagers.currency_check.refunded",
                    OnlineSafeCurrencyV39.format(amount)
                ), false);
                OnlineSafeCurrencyV39.sendBalanceUpdate(creator);
            }
        } catch (IllegalArgumentException e) {
            // Invalid UUID in tag
        }
    }

    // ==================== Item Display Methods ====================
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);

        CompoundTag tag = getCheckData(stack);
        if (tag == null || !tag.getBoolean(TAG_IS_FILLED)) {
            // Blank check
            tooltip.add(Component.translatable("item.intelligentvillagers.currency_check.blank").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("item.intelligentvillagers.currency_check.blank_hint").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        // Filled check
        String creatorName = tag.getString(TAG_CREATOR_NAME);
        long amount = tag.getLong(TAG_AMOUNT);
        boolean isPublic = tag.getBoolean(TAG_IS_PUBLIC);
        String recipientName = tag.getString(TAG_RECIPIENT_NAME);

        tooltip.add(Component.translatable("item.intelligentvillagers.currency_check.from", creatorName).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.intelligentvillagers.currency_check.amount", OnlineSafeCurrencyV39.format(amount)).withStyle(ChatFormatting.GREEN));

        if (isPublic) {
            tooltip.add(Component.translatable("item.intelligentvillagers.currency_check.recipient_public").withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("item.intelligentvillagers.currency_check.recipient", recipientName).withStyle(ChatFormatting.YELLOW));
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        CompoundTag tag = getCheckData(stack);
        if (tag != null && tag.getBoolean(TAG_IS_FILLED)) {
            long amount = tag.getLong(TAG_AMOUNT);
            return Component.translatable("item.intelligentvillagers.currency_check.filled", OnlineSafeCurrencyV39.format(amount));
        }
        return Component.translatable("item.intelligentvillagers.currency_check");
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Filled checks glow
        return isFilled(stack);
    }

    // ==================== Event Handlers (for refunds) ====================
    /**
     * Called when this item entity is destroyed, for example by lava or explosions.
     */
    @Override
    public void onDestroyed(ItemEntity itemEntity, DamageSource damageSource) {
        super.onDestroyed(itemEntity, damageSource);

        // Refunds run only on the server so the balance is credited once.
        if (itemEntity.level().isClientSide) return;  // Server only

        ItemStack stack = itemEntity.getItem();
        if (!isFilled(stack)) return;  // Only refund filled checks

        refundToCreator(stack, itemEntity.level());
    }

    // ==================== Client-side renderer ====================
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Delegates to a client-only class so this item class does not reference client classes
        // when loaded on a dedicated server.
        CurrencyCheckItemClient.initializeClient(consumer);
    }
}
