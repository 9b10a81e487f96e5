/*
 * Lets a client replace the production queue of a Tailor's Shop table. The codec sends at most 32
 * entries, each as an item registry id, priority, weight and repeat flag. The decoder rejects
 * counts outside 0 to 32 and drops entries whose item resolves to null or air. On the game thread,
 * the handler requires that the player has this table's menu open, stands within 8 blocks of the
 * block's centre, and is in an already loaded chunk holding a tailor table. It then keeps only
 * items that TailorProduct recognises and replaces the table's queue with them. Every failed check
 * returns without telling the player.
 */
package com.fenravan.iv.net.c2s.tailor;

import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.fenravan.iv.world.inventory.TailorShopTableMenu;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TailorShopSetQueueC2S(BlockPos pos, List<QueueEntry> queue) implements CustomPacketPayload {

    /**
     * Shared bound for the encoder's truncation and the decoder's size check.
     */
    private static final int MAX_QUEUE_ENTRIES = 32;

    public static final Type<TailorShopSetQueueC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tailor_shop_set_queue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TailorShopSetQueueC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeBlockPos(value.pos());
                        // The encoder quietly cuts longer lists: a 40-entry queue sends only its
                        // first 32. Packets built here therefore always pass the decoder's size
                        // check.
                        int size = Math.min(MAX_QUEUE_ENTRIES, value.queue.size());
                        buf.writeVarInt(size);
                        for (int index = 0; index < size; index++) {
                            QueueEntry e = value.queue.get(index);
                            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(e.product());
                            buf.writeResourceLocation(itemId);
                            buf.writeVarInt(e.priority());
                            buf.writeVarInt(e.weight());
                            buf.writeBoolean(e.repeat());
                        }
                    },
                    buf -> {
                        BlockPos pos = buf.readBlockPos();
                        int size = buf.readVarInt();
                        // A negative or oversized count fails the whole packet with a
                        // DecoderException before any entries are read, which bounds the loop
                        // below.
                        if (size < 0 || size > MAX_QUEUE_ENTRIES) {
                            throw new DecoderException("Invalid tailor queue size: " + size);
                        }
                        List<QueueEntry> entries = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                                ResourceLocation itemId = buf.readResourceLocation();
                                Item product = BuiltInRegistries.ITEM.get(itemId);
                                int priority = buf.readVarInt();
                                int weight = buf.readVarInt();
                                boolean repeat = buf.readBoolean();
                                // All four fields were already read, even for an entry that is
                                // dropped, so the buffer stays aligned for the next entry. Null
                                // and air are both skipped because a defaulted registry such as
                                // the item registry returns its default, air, for unknown ids.
                                if (product != null && product != Items.AIR) {
                                    entries.add(new QueueEntry(product, priority, weight, repeat));
                                }
                        }
                        return new TailorShopSetQueueC2S(pos, entries);
                    }
            );

    @Override
    public Type<TailorShopSetQueueC2S> type() {
        return TYPE;
    }

    /**
     * Priority and weight are not range-checked anywhere in this class; they are copied as they
     * are into the production order.
     */
    public record QueueEntry(Item product, int priority, int weight, boolean repeat) {}

    public static void handle(TailorShopSetQueueC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            if (!(player.level() instanceof ServerLevel serverLevel)) return;

            // The open menu must be a tailor table menu for this exact position, so a client can
            // only edit the table it is currently viewing.
            if (!(player.containerMenu instanceof TailorShopTableMenu openMenu) || !openMenu.getBlockPos().equals(msg.pos())) {
                return;
            }

            // Measures to the block's centre (+0.5 on each axis); 64.0 is 8 squared, so a player
            // exactly 8 blocks from the centre still passes.
            if (player.distanceToSqr(msg.pos().getX() + 0.5, msg.pos().getY() + 0.5, msg.pos().getZ() + 0.5) > 64.0) {
                return;
            }

            // Shifting right by 4 turns block coordinates into chunk coordinates (x = 35 gives
            // chunk 2, x = -1 gives chunk -1). getChunkNow returns null for a chunk that is not
            // already loaded.
            if (serverLevel.getChunkSource().getChunkNow(msg.pos().getX() >> 4, msg.pos().getZ() >> 4) == null) {
                return;
            }

            var be = serverLevel.getBlockEntity(msg.pos());
            if (!(be instanceof TailorShopTableBlockEntity table)) return;

            List<TailorShopTableBlockEntity.ProductionOrder> validated = new ArrayList<>();
            for (QueueEntry entry : msg.queue) {
                // Items that TailorProduct.fromItem cannot map are skipped, not reported.
                if (TailorProduct.fromItem(entry.product()) == null) {
                    continue;
                }
                validated.add(new TailorShopTableBlockEntity.ProductionOrder(entry.product(), entry.priority(), entry.weight(), entry.repeat()));
            }

            // The whole queue is replaced; a packet with no valid entries leaves the table with an
            // empty queue.
            table.setProductionQueue(validated);
        });
    }
}
