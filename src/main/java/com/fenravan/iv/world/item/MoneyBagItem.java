/*
 * Stores a currency amount as a long in a one-item stack's custom data and pays it out when the
 * bag is used. of and setAmount write the amount, and getAmount reads it for both the tooltip and
 * the payout. On the server, use credits the holder's balance and then removes the bag, unless the
 * online economy is enabled for that level, in which case the bag is refused.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class MoneyBagItem extends Item {

    /**
     * Key inside the stack's custom data tag; getAmount and setAmount must use the same key, or
     * stored bags read as empty.
     */
    private static final String TAG_AMOUNT = "iv_amount";

    public MoneyBagItem(Properties properties) {
        // Forced to a stack size of one so that each bag carries its own amount and shrink(1)
        // removes exactly the bag that was paid out.
        super(properties.stacksTo(1));
    }

    // --- Static Helpers ---

    public static ItemStack of(long amount) {
        ItemStack stack = new ItemStack(ModItems.MONEY_BAG.get());
        setAmount(stack, amount);
        return stack;
    }

    public static long getAmount(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data counts as an empty bag, and a tag without the key also
        // yields 0, since CompoundTag.getLong defaults to 0.
        if (data == null) {
            return 0;
        }
        var tag = data.copyTag();
        return tag.getLong(TAG_AMOUNT);
    }

    public static void setAmount(ItemStack stack, long amount) {
        // Starts from a copy of the existing tag so that other custom-data keys survive; writing a
        // fresh tag would drop them.
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA) != null
                ? stack.get(DataComponents.CUSTOM_DATA).copyTag()
                : new CompoundTag();
        tag.putLong(TAG_AMOUNT, amount);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    // --- Interaction ---

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server moves money, while the client still gets the sided success result for
        // the hand swing.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            if (OnlineModeManager.isOnlineEconomyEnabled(serverPlayer.serverLevel())) {
                serverPlayer.displayClientMessage(
                        Component.literal("§cOnline Mode: Money Bags sind deaktiviert. V wird nur serverseitig gebucht."),
                        true);
                return InteractionResultHolder.fail(stack);
            }
            long amount = getAmount(stack);
            // A zero or negative amount credits nothing and leaves the bag in hand, though the use
            // still reports success.
            if (amount > 0) {
                OnlineSafeCurrencyV39.addBalance(serverPlayer, amount);
                stack.shrink(1);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    // --- Tooltip ---

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        long amount = getAmount(stack);
        tooltip.add(Component.translatable("item.intelligentvillagers.money_bag.amount",
                OnlineSafeCurrencyV39.format(amount)).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.intelligentvillagers.money_bag.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
