/*
 * Tells the client which block position a numbered menu belongs to, and keeps that mapping in a
 * static client-side cache. The codec writes the menu id as a VarInt, then the packed block
 * position. handle stores the pair later on the main thread; from then on any code can look the
 * position up by menu id until it is removed or the cache is cleared.
 */
package com.fenravan.iv.net.s2c;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenMenuDataS2C(int menuId, BlockPos blockPos) implements CustomPacketPayload {
	public static final Type<OpenMenuDataS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_menu_data"));

	public static final StreamCodec<RegistryFriendlyByteBuf, OpenMenuDataS2C> STREAM_CODEC = StreamCodec.of(
			(buf, msg) -> {
				buf.writeVarInt(msg.menuId);
				buf.writeBlockPos(msg.blockPos);
			},
			buf -> {
				int menuId = buf.readVarInt();
				BlockPos pos = buf.readBlockPos();
				return new OpenMenuDataS2C(menuId, pos);
			}
	);

	@Override
	public Type<OpenMenuDataS2C> type() {
		return TYPE;
	}

	public static void handle(OpenMenuDataS2C msg, IPayloadContext ctx) {
		// Runs later on the main thread, not the network thread. A second packet for the same menu
		// id replaces the earlier position.
		ctx.enqueueWork(() -> MenuDataCache.putMenuPos(msg.menuId, msg.blockPos));
	}

    public static class MenuDataCache {
		private static final Map<Integer, BlockPos> MENU_POS = new ConcurrentHashMap<>();

		public static void putMenuPos(int menuId, BlockPos pos) {
			MENU_POS.put(menuId, pos);
		}

		public static BlockPos getMenuPos(int menuId) {
			// An unknown id yields BlockPos.ZERO, so a menu at the origin and a missing entry look
			// the same to the caller.
			return MENU_POS.getOrDefault(menuId, BlockPos.ZERO);
		}

		public static void removeMenuPos(int menuId) {
			MENU_POS.remove(menuId);
		}

		public static void clear() {
			MENU_POS.clear();
		}
	}
}
