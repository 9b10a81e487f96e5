/*
 * When a dropped item entity expires on the server, a filled currency check is passed with its
 * level to CurrencyCheckItem.refundToCreator. Client-side expiries, other items and unfilled
 * checks are skipped.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.world.item.CurrencyCheckItem;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;

@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.GAME)
public class CurrencyCheckDestructionHandler {

    @SubscribeEvent
    public static void onItemExpire(ItemExpireEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }

        ItemEntity itemEntity = event.getEntity();
        ItemStack stack = itemEntity.getItem();
        if (!(stack.getItem() instanceof CurrencyCheckItem)) {
            return;
        }

        // Unfilled checks return before any refund call.
        if (!CurrencyCheckItem.isFilled(stack)) {
            return;
        }

        CurrencyCheckItem.refundToCreator(stack, itemEntity.level());
    }
}
