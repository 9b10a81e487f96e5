/*
 * Carries a scout's findings to the client: chest positions and contents, defense structure
 * positions, soldier and building types by position, a town hall position, and population and
 * soldier estimates. Each list or map goes on the wire as a varint count followed by its entries,
 * and the sections are written and read in one fixed order. Map keys are position strings. The
 * three lookup helpers build keys with BlockPos.toShortString(), so they only match entries whose
 * keys were written in that form.
 */
package com.fenravan.iv.net.s2c.war;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet containing scout reconnaissance data.
 */
public record ReconDataS2C(
	List<BlockPos> chestLocations,
	Map<String, List<String>> chestContents,  // BlockPos -> items
	List<BlockPos> defenseStructures,
	Map<String, String> soldierPositions,     // BlockPos -> soldier type
	Map<String, String> buildingPositions,    // BlockPos -> building type
	BlockPos townHallPos,
	int estimatedPopulation,
	int estimatedSoldiers
) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<ReconDataS2C> TYPE = new CustomPacketPayload.Type<>(
		ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "recon_data")
	);

	public static final StreamCodec<FriendlyByteBuf, ReconDataS2C> STREAM_CODEC =
		new StreamCodec<>() {
			@Override
			public ReconDataS2C decode(FriendlyByteBuf buf) {
				int chestCount = buf.readVarInt();
				List<BlockPos> chests = new ArrayList<>();
				for (int i = 0; i < chestCount; i++) {
					chests.add(buf.readBlockPos());
				}

				// Each chest entry is a key string, then a varint item count, then that many item
				// strings. If a key appears twice on the wire, only its last list is kept.
				int contentCount = buf.readVarInt();
				// Decoded maps are HashMaps, so the sender's entry order is not preserved.
				Map<String, List<String>> contents = new HashMap<>();
				for (int i = 0; i < contentCount; i++) {
					String posKey = buf.readUtf();
					int itemCount = buf.readVarInt();
					List<String> items = new ArrayList<>();
					for (int j = 0; j < itemCount; j++) {
						items.add(buf.readUtf());
					}
					contents.put(posKey, items);
				}

				int defenseCount = buf.readVarInt();
				List<BlockPos> defenses = new ArrayList<>();
				for (int i = 0; i < defenseCount; i++) {
					defenses.add(buf.readBlockPos());
				}

				int soldierCount = buf.readVarInt();
				Map<String, String> soldiers = new HashMap<>();
				for (int i = 0; i < soldierCount; i++) {
					// Java evaluates arguments left to right, so the key is read before the value,
					// matching encode's order.
					soldiers.put(buf.readUtf(), buf.readUtf());
				}

				int buildingCount = buf.readVarInt();
				Map<String, String> buildings = new HashMap<>();
				for (int i = 0; i < buildingCount; i++) {
					buildings.put(buf.readUtf(), buf.readUtf());
				}

				// The town hall position is always on the wire, and there is no flag for a missing
				// one.
				BlockPos townHall = buf.readBlockPos();
				int population = buf.readVarInt();
				int estimatedSoldiers = buf.readVarInt();
				
				return new ReconDataS2C(
					chests, contents, defenses, soldiers, buildings, 
					townHall, population, estimatedSoldiers
				);
			}

			@Override
			public void encode(FriendlyByteBuf buf, ReconDataS2C packet) {
				buf.writeVarInt(packet.chestLocations.size());
				for (BlockPos pos : packet.chestLocations) {
					buf.writeBlockPos(pos);
				}

				buf.writeVarInt(packet.chestContents.size());
				for (Map.Entry<String, List<String>> entry : packet.chestContents.entrySet()) {
					buf.writeUtf(entry.getKey());
					buf.writeVarInt(entry.getValue().size());
					for (String item : entry.getValue()) {
						buf.writeUtf(item);
					}
				}

				buf.writeVarInt(packet.defenseStructures.size());
				for (BlockPos pos : packet.defenseStructures) {
					buf.writeBlockPos(pos);
				}

				buf.writeVarInt(packet.soldierPositions.size());
				for (Map.Entry<String, String> entry : packet.soldierPositions.entrySet()) {
					buf.writeUtf(entry.getKey());
					buf.writeUtf(entry.getValue());
				}

				buf.writeVarInt(packet.buildingPositions.size());
				for (Map.Entry<String, String> entry : packet.buildingPositions.entrySet()) {
					buf.writeUtf(entry.getKey());
					buf.writeUtf(entry.getValue());
				}

				buf.writeBlockPos(packet.townHallPos);
				buf.writeVarInt(packet.estimatedPopulation);
				buf.writeVarInt(packet.estimatedSoldiers);
			}
		};

	@Override
	public CustomPacketPayload.Type<ReconDataS2C> type() {
		return TYPE;
	}
	
	/**
	 * Get chest contents for a specific position.
	 */
	public List<String> getChestContents(BlockPos pos) {
		// On a miss this returns a new empty list, so a caller that adds to it does not change the
		// packet's map. toShortString() gives a form like "10, 64, -3", which must match the keys
		// in chestContents.
		return chestContents.getOrDefault(pos.toShortString(), new ArrayList<>());
	}

	/**
	 * Get soldier type at a position.
	 */
	public String getSoldierType(BlockPos pos) {
		// Falls back to "Unknown" when there is no soldier entry for that position.
		return soldierPositions.getOrDefault(pos.toShortString(), "Unknown");
	}
	
	/**
	 * Get building type at a position.
	 */
	public String getBuildingType(BlockPos pos) {
		// Same lookup as getSoldierType, against buildingPositions.
		return buildingPositions.getOrDefault(pos.toShortString(), "Unknown");
	}
}
