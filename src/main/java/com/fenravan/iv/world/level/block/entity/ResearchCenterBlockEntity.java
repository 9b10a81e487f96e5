/*
 * Keeps one research station's state: the research ids already done, tick progress per id, the
 * single active research, a researcher count with a cap, tracked scholar UUIDs, knowledge points
 * and a nine-slot chest of materials. A research starts through canStartResearch and
 * startResearch. serverTick then advances it by researcherCount on each tick while the chest holds
 * its required items. When progress reaches the tick cost, it marks the research done, takes the
 * items and sends the completed set to nearby players. Static tables map each research id to its
 * costs, prerequisite, branch and item list, and saveAdditional and loadAdditional write and read
 * every field, including the chest.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.ResearchCenterMenu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ResearchCenterBlockEntity extends BlockEntity implements MenuProvider {
	
	/**
	 * Ids counted as done. It starts with the two police items so they never need researching, and
	 * loadAdditional adds them back after reading saved data.
	 */
	private final Set<String> completedResearch = new HashSet<>();
	/**
	 * Accumulated ticks per research id. An entry is removed when its research completes, so only
	 * unfinished ids appear here.
	 */
	private final Map<String, Integer> researchProgress = new HashMap<>();
	/**
	 * Kept apart from researcherCount: adding a scholar does not raise the count, but removing one
	 * lowers it by one.
	 */
	private final Set<UUID> scholarUUIDs = new HashSet<>();
	private int researcherCount = 0;
	/**
	 * Upper bound applied by setResearcherCount; loadAdditional restores 3 when the saved value
	 * reads as zero.
	 */
	private int researcherCapacity = 3;
	/**
	 * An empty string means no research is running, and canStartResearch lets a new one start only
	 * while this is empty.
	 */
	private String currentResearch = "";
	private int knowledgePoints = 0;
	/**
	 * Holds materials for the active research; they are checked on every tick but removed only
	 * when the research completes.
	 */
	private final SimpleContainer researchChest = new SimpleContainer(9);
	
	public ResearchCenterBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.RESEARCH_CENTER.get(), pos, state);
		// Пре-иследоване предметы (уже разблокированы)
		completedResearch.add("police_baton");
		completedResearch.add("police_handcuffs");
	}
	
	@Override
	public Component getDisplayName() {
		return Component.translatable("screen.intelligentvillagers.research_center.title");
	}
	
	@Override
	public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
		// The menu receives this block entity and its position, so it can read and change research
		// state directly.
		return new ResearchCenterMenu(id, inv, worldPosition, this);
	}
	
	// ==================== Tick ====================
	public static void serverTick(Level level, BlockPos pos, BlockState state, ResearchCenterBlockEntity blockEntity) {
		// Returns early on the client, with no active research, with no researchers, or when the
		// chest lacks the required items, so progress pauses rather than resets while materials
		// are missing.
		if (level.isClientSide) return;
		if (blockEntity.currentResearch.isEmpty() || blockEntity.researcherCount <= 0) return;
		if (!blockEntity.hasRequiredItemsInChest(blockEntity.currentResearch)) return;
		int progress = blockEntity.researchProgress.getOrDefault(blockEntity.currentResearch, 0);
		// Each researcher adds one point per tick. firearms_pistol needs 5000, so with 3
		// researchers progress is 4998 after 1666 ticks and 5001 on the 1667th, which completes
		// it.
		progress += blockEntity.researcherCount;
		blockEntity.researchProgress.put(blockEntity.currentResearch, progress);
		// The threshold is getResearchTickCost, not getResearchCost.
		if (progress >= getResearchTickCost(blockEntity.currentResearch)) {
			blockEntity.completedResearch.add(blockEntity.currentResearch);
			blockEntity.researchProgress.remove(blockEntity.currentResearch);
			// Items are taken only now, after this same tick's hasRequiredItemsInChest check
			// passed, so the chest still holds enough.
			blockEntity.consumeRequiredItems(blockEntity.currentResearch);
			// Clearing this lets canStartResearch accept the next research.
			blockEntity.currentResearch = "";
			// Players near the center learn of the finished research at once, so what it unlocks
			// works on their side too.
			if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
				// The 128-block radius matches SEARCH_RADIUS in ResearchCheckHelper, and the
				// packet carries a copy of the whole completed set, not just the new id.
				net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear(serverLevel, null,
						pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 128,
						new com.fenravan.iv.net.s2c.researchcenter.ResearchSyncS2C(blockEntity.getCompletedResearch()));
			}
		}
		// Runs on every tick that got past the early returns, so progress is marked for saving
		// even when nothing completes.
		blockEntity.setChanged();
	}
	
	// ==================== Все исследования ====================
	
	public static int getResearchCost(String researchId) {
		// Point cost per research id. Unlisted ids get 1500 and the two police items cost 0; the
		// tick loop uses getResearchTickCost instead of this.
		return switch (researchId) {
			case "transport_horsecart" -> 1000;
			case "transport_rails" -> 2000;
			case "transport_conveyor" -> 3500;
			case "unload_primitive" -> 1000;
			case "unload_miner" -> 2000;
			case "unload_robotic" -> 3500;
			case "siege_ballista" -> 800;
			case "siege_mg_nest" -> 2000;
			case "siege_mortar" -> 3500;
			case "siege_at_gun" -> 5000;
			case "firearms_pistol" -> 1000;
			case "firearms_shotgun" -> 1500;
			case "firearms_blazeCrossbow" -> 3000;
			case "firearms_rifle" -> 4000;
			case "firearms_scope" -> 2500;
			case "firearms_starThrower" -> 6000;
			case "explosives_gunpowder" -> 500;
			case "explosives_c4" -> 3000;
			case "explosives_detonator" -> 1500;
			case "police_baton" -> 0;
			case "police_handcuffs" -> 0;
			case "police_taser" -> 1500;
			case "farm_basic" -> 1000;
			case "farm_advanced" -> 2500;
			case "farm_expert" -> 5000;
			case "barracks_basic" -> 1000;
			case "barracks_advanced" -> 2500;
			case "warehouse_basic" -> 1000;
			case "spy_center_basic" -> 1000;
			default -> 1500;
		};
	}
	
	public static int getResearchEmeraldCost(String researchId) {
		// Emeralds a player pays for a research. Any unlisted id, including the farm, barracks,
		// warehouse and spy center ones, costs 0, which hasEnoughEmeralds and deductEmeralds treat
		// as free.
		return switch (researchId) {
			case "transport_horsecart", "unload_primitive" -> 5;
			case "transport_rails", "unload_miner" -> 12;
			case "transport_conveyor", "unload_robotic" -> 24;
			case "siege_ballista" -> 8;
			case "siege_mg_nest" -> 24;
			case "siege_mortar" -> 40;
			case "siege_at_gun" -> 64;
			case "firearms_pistol" -> 12;
			case "firearms_shotgun" -> 20;
			case "firearms_blazeCrossbow" -> 36;
			case "firearms_rifle" -> 48;
			case "firearms_scope" -> 32;
			case "firearms_starThrower" -> 64;
			case "explosives_gunpowder" -> 4;
			case "explosives_c4" -> 40;
			case "explosives_detonator" -> 16;
			case "police_baton", "police_handcuffs" -> 0;
			case "police_taser" -> 20;
			default -> 0;
		};
	}
	
	public static int getResearchTickCost(String researchId) {
		// Total researcher ticks needed. siege_at_gun takes 24000 ticks with one researcher or
		// 8000 with three, and unlisted ids fall back to 1500.
		return switch (researchId) {
			case "transport_horsecart", "unload_primitive" -> 1000;
			case "transport_rails", "unload_miner" -> 2000;
			case "transport_conveyor", "unload_robotic" -> 3500;
			case "siege_ballista" -> 4000;
			case "siege_mg_nest" -> 10000;
			case "siege_mortar" -> 16000;
			case "siege_at_gun" -> 24000;
			case "firearms_pistol" -> 5000;
			case "firearms_shotgun" -> 8000;
			case "firearms_blazeCrossbow" -> 14000;
			case "firearms_rifle" -> 20000;
			case "firearms_scope" -> 12000;
			case "firearms_starThrower" -> 28000;
			case "explosives_gunpowder" -> 3000;
			case "explosives_c4" -> 15000;
			case "explosives_detonator" -> 8000;
			case "police_baton", "police_handcuffs" -> 0;
			case "police_taser" -> 7000;
			default -> 1500;
		};
	}
	
	public static String getResearchPrerequisite(String researchId) {
		// Each id has at most one prerequisite, which forms chains such as transport_horsecart,
		// then transport_rails, then transport_conveyor. firearms_scope and firearms_starThrower
		// both need firearms_rifle, and null means there is no prerequisite.
		return switch (researchId) {
			case "transport_rails" -> "transport_horsecart";
			case "transport_conveyor" -> "transport_rails";
			case "unload_miner" -> "unload_primitive";
			case "unload_robotic" -> "unload_miner";
			case "siege_mg_nest" -> "siege_ballista";
			case "siege_mortar" -> "siege_mg_nest";
			case "siege_at_gun" -> "siege_mortar";
			case "firearms_shotgun" -> "firearms_pistol";
			case "firearms_blazeCrossbow" -> "firearms_shotgun";
			case "firearms_rifle" -> "firearms_blazeCrossbow";
			case "firearms_scope" -> "firearms_rifle";
			case "firearms_starThrower" -> "firearms_rifle";
			case "explosives_c4" -> "explosives_gunpowder";
			case "explosives_detonator" -> "explosives_c4";
			default -> null;
		};
	}
	
	public static String getResearchBranch(String researchId) {
		// Prefixes are tested in order. transport_ and unload_ ids share the "mine" branch, and an
		// id with no known prefix gives "unknown".
		if (researchId.startsWith("transport_") || researchId.startsWith("unload_")) return "mine";
		if (researchId.startsWith("siege_")) return "siege";
		if (researchId.startsWith("firearms_")) return "firearms";
		if (researchId.startsWith("explosives_")) return "explosives";
		if (researchId.startsWith("police_")) return "police";
		if (researchId.startsWith("farm_")) return "farm";
		if (researchId.startsWith("barracks_")) return "barracks";
		if (researchId.startsWith("warehouse_")) return "warehouse";
		if (researchId.startsWith("spy_center_")) return "spy_center";
		return "unknown";
	}
	
	public static List<ItemStack> getRequiredResearchItems(String researchId) {
		// Materials the chest must hold, given as item type and count. The empty list for any
		// other id makes hasRequiredItemsInChest pass at once.
		return switch (researchId) {
			case "transport_horsecart" -> List.of(
					new ItemStack(Items.OAK_PLANKS, 8),
					new ItemStack(Items.IRON_INGOT, 4)
			);
			case "transport_rails" -> List.of(
					new ItemStack(Items.RAIL, 16),
					new ItemStack(Items.REDSTONE, 8)
			);
			case "transport_conveyor" -> List.of(
					new ItemStack(Items.IRON_BLOCK, 4),
					new ItemStack(Items.REDSTONE_BLOCK, 4),
					new ItemStack(Items.PISTON, 2)
			);
			case "unload_primitive" -> List.of(
					new ItemStack(Items.OAK_LOG, 8),
					new ItemStack(Items.IRON_INGOT, 4)
			);
			case "unload_miner" -> List.of(
					new ItemStack(Items.IRON_BLOCK, 2),
					new ItemStack(Items.REDSTONE, 8)
			);
			case "unload_robotic" -> List.of(
					new ItemStack(Items.IRON_BLOCK, 4),
					new ItemStack(Items.DIAMOND, 2),
					new ItemStack(Items.REDSTONE_BLOCK, 2)
			);
			case "siege_ballista" -> List.of(
					new ItemStack(Items.OAK_LOG, 16),
					new ItemStack(Items.IRON_INGOT, 8)
			);
			case "siege_mg_nest" -> List.of(
					new ItemStack(Items.IRON_BLOCK, 8),
					new ItemStack(Items.REDSTONE_BLOCK, 4)
			);
			case "siege_mortar" -> List.of(
					new ItemStack(Items.IRON_BLOCK, 4),
					new ItemStack(Items.GUNPOWDER, 8),
					new ItemStack(Items.BLAZE_POWDER, 2)
			);
			case "siege_at_gun" -> List.of(
					new ItemStack(Items.IRON_BLOCK, 8),
					new ItemStack(Items.OBSIDIAN, 4),
					new ItemStack(Items.BLAZE_POWDER, 4)
			);
			case "firearms_pistol" -> List.of(
					new ItemStack(Items.IRON_INGOT, 4),
					new ItemStack(Items.GUNPOWDER, 2)
			);
			case "firearms_shotgun" -> List.of(
					new ItemStack(Items.IRON_INGOT, 6),
					new ItemStack(Items.GUNPOWDER, 4)
			);
			case "firearms_blazeCrossbow" -> List.of(
					new ItemStack(Items.IRON_INGOT, 8),
					new ItemStack(Items.REDSTONE, 4),
					new ItemStack(Items.GOLD_INGOT, 2)
			);
			case "firearms_rifle" -> List.of(
					new ItemStack(Items.IRON_BLOCK, 4),
					new ItemStack(Items.DIAMOND, 2),
					new ItemStack(Items.GLASS_PANE, 4)
			);
			case "firearms_scope" -> List.of(
					new ItemStack(Items.GLASS_PANE, 4),
					new ItemStack(Items.DIAMOND, 2),
					new ItemStack(Items.GOLD_INGOT, 2)
			);
			case "firearms_starThrower" -> List.of(
					new ItemStack(Items.IRON_BLOCK, 4),
					new ItemStack(Items.TNT, 4),
					new ItemStack(Items.BLAZE_ROD, 2)
			);
			case "explosives_gunpowder" -> List.of(
					new ItemStack(Items.GUNPOWDER, 4),
					new ItemStack(Items.CHARCOAL, 2)
			);
			case "explosives_c4" -> List.of(
					new ItemStack(Items.GUNPOWDER, 8),
					new ItemStack(Items.REDSTONE, 4),
					new ItemStack(Items.SLIME_BALL, 2)
			);
			case "explosives_detonator" -> List.of(
					new ItemStack(Items.REDSTONE, 4),
					new ItemStack(Items.GOLD_INGOT, 2),
					new ItemStack(Items.ENDER_PEARL, 1)
			);
			case "police_taser" -> List.of(
					new ItemStack(Items.REDSTONE, 4),
					new ItemStack(Items.IRON_INGOT, 2),
					new ItemStack(Items.GOLD_INGOT, 1)
			);
			default -> List.of();
		};
	}
	
	public static Set<String> getAllResearchIds() {
		// Holds 29 ids. Set.of returns an immutable set with no fixed iteration order and throws
		// if an id is listed twice.
		return Set.of(
				"transport_horsecart", "transport_rails", "transport_conveyor",
				"unload_primitive", "unload_miner", "unload_robotic",
				"siege_ballista", "siege_mg_nest", "siege_mortar", "siege_at_gun",
				"firearms_pistol", "firearms_shotgun", "firearms_blazeCrossbow", "firearms_rifle",
				"firearms_scope", "firearms_starThrower",
				"explosives_gunpowder", "explosives_c4", "explosives_detonator",
				"police_baton", "police_handcuffs", "police_taser",
				"farm_basic", "farm_advanced", "farm_expert",
				"barracks_basic", "barracks_advanced",
				"warehouse_basic",
				"spy_center_basic"
		);
	}
	
	public SimpleContainer getResearchChest() {
		// Returns the live container, not a copy, so changes made through it alter the research
		// state.
		return researchChest;
	}
	
	public boolean hasRequiredItemsInChest(String researchId) {
		List<ItemStack> required = getRequiredResearchItems(researchId);
		if (required.isEmpty()) return true;
		for (ItemStack needed : required) {
			// Counts across all nine slots before failing: needing 8 oak planks with 5 in one slot
			// and 4 in another gives 8-5=3, then 3-4=-1, which passes. isSameItem matches by item
			// type.
			int remaining = needed.getCount();
			for (int i = 0; i < researchChest.getContainerSize(); i++) {
				ItemStack inSlot = researchChest.getItem(i);
				if (ItemStack.isSameItem(inSlot, needed)) {
					remaining -= inSlot.getCount();
					if (remaining <= 0) break;
				}
			}
			// One short item fails the whole check, even when the other items are present.
			if (remaining > 0) return false;
		}
		return true;
	}
	
	private void consumeRequiredItems(String researchId) {
		// Walks the slots in the same order as the check. In the example above it empties the slot
		// of 5 and takes 3 from the slot of 4, leaving 1. It does not verify the counts itself.
		List<ItemStack> required = getRequiredResearchItems(researchId);
		for (ItemStack needed : required) {
			int remaining = needed.getCount();
			for (int i = 0; i < researchChest.getContainerSize(); i++) {
				ItemStack inSlot = researchChest.getItem(i);
				if (ItemStack.isSameItem(inSlot, needed)) {
					int remove = Math.min(remaining, inSlot.getCount());
					inSlot.shrink(remove);
					remaining -= remove;
					if (remaining <= 0) break;
				}
			}
		}
	}
	
	public static boolean hasEnoughEmeralds(Player player, String researchId) {
		int cost = getResearchEmeraldCost(researchId);
		// A zero cost passes without scanning, and the scan stops as soon as the running total
		// reaches the cost.
		if (cost <= 0) return true;
		int count = 0;
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(Items.EMERALD)) {
				count += stack.getCount();
				if (count >= cost) return true;
			}
		}
		return false;
	}
	
	public static void deductEmeralds(Player player, String researchId) {
		int cost = getResearchEmeraldCost(researchId);
		// Takes emeralds slot by slot until the cost is met. If the player holds fewer, it removes
		// all it finds and ends quietly, so calling hasEnoughEmeralds first keeps the charge
		// whole.
		if (cost <= 0) return;
		int remaining = cost;
		for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
			ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(Items.EMERALD)) {
				int remove = Math.min(remaining, stack.getCount());
				stack.shrink(remove);
				remaining -= remove;
			}
		}
	}
	
	public boolean isResearchCompleted(String researchId) {
		return completedResearch.contains(researchId);
	}
	
	public boolean canStartResearch(String researchId) {
		// Refuses a research that is done, any research while another is active, and one whose
		// prerequisite is not done yet. Neither emeralds nor chest items are checked here.
		if (completedResearch.contains(researchId)) return false;
		if (!currentResearch.isEmpty()) return false;
		String prerequisite = getResearchPrerequisite(researchId);
		if (prerequisite != null && !completedResearch.contains(prerequisite)) return false;
		return true;
	}
	
	public void startResearch(String researchId) {
		// Does nothing when canStartResearch refuses.
		if (canStartResearch(researchId)) {
			this.currentResearch = researchId;
			setChanged();
		}
	}
	
	public int getResearchProgress(String researchId) {
		// Gives 0 for finished and never-started ids, because completion removes the entry.
		return researchProgress.getOrDefault(researchId, 0);
	}
	
	public String getCurrentResearch() {
		return currentResearch;
	}
	
	public Set<String> getCompletedResearch() {
		// Returns a copy, so callers cannot change the completed set.
		return new HashSet<>(completedResearch);
	}
	
	public int getResearcherCount() {
		return researcherCount;
	}
	
	public void setResearcherCount(int count) {
		// Capped at the capacity but not at zero; serverTick skips any count of zero or less.
		this.researcherCount = Math.min(count, researcherCapacity);
		setChanged();
	}
	
	public int getResearcherCapacity() {
		return researcherCapacity;
	}
	
	public void setResearcherCapacity(int capacity) {
		// Not clamped, so a lower capacity leaves a larger researcherCount in place until the next
		// setResearcherCount.
		this.researcherCapacity = capacity;
		setChanged();
	}
	
	public void addScholar(UUID scholarUUID) {
		scholarUUIDs.add(scholarUUID);
		setChanged();
	}
	
	public void removeScholar(UUID scholarUUID) {
		scholarUUIDs.remove(scholarUUID);
		// Lowers the count whether or not the UUID was tracked, and never below zero.
		if (researcherCount > 0) researcherCount--;
		setChanged();
	}
	
	public Set<UUID> getScholarUUIDs() {
		return new HashSet<>(scholarUUIDs);
	}
	
	public int getKnowledgePoints() {
		return knowledgePoints;
	}
	
	public void addKnowledgePoints(int points) {
		knowledgePoints += points;
		setChanged();
	}
	
	public boolean spendKnowledgePoints(int points) {
		// All or nothing: with too few points the total is unchanged and the method returns false.
		if (knowledgePoints >= points) {
			knowledgePoints -= points;
			setChanged();
			return true;
		}
		return false;
	}
	
	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// Each completed id is stored as a compound holding an Id string, which loadAdditional
		// reads back.
		ListTag completedList = new ListTag();
		for (String research : completedResearch) {
			CompoundTag researchTag = new CompoundTag();
			researchTag.putString("Id", research);
			completedList.add(researchTag);
		}
		tag.put("CompletedResearch", completedList);
		// Progress is stored as one compound keyed by research id.
		CompoundTag progressTag = new CompoundTag();
		for (Map.Entry<String, Integer> entry : researchProgress.entrySet()) {
			progressTag.putInt(entry.getKey(), entry.getValue());
		}
		tag.put("ResearchProgress", progressTag);
		tag.putString("CurrentResearch", currentResearch);
		tag.putInt("ResearcherCount", researcherCount);
		tag.putInt("ResearcherCapacity", researcherCapacity);
		tag.putInt("KnowledgePoints", knowledgePoints);
		ListTag scholarList = new ListTag();
		for (UUID uuid : scholarUUIDs) {
			CompoundTag scholarTag = new CompoundTag();
			scholarTag.putUUID("UUID", uuid);
			scholarList.add(scholarTag);
		}
		tag.put("Scholars", scholarList);
		
		// Only non-empty slots are written, each tagged with its slot index as a byte.
		ListTag chestItems = new ListTag();
		for (int i = 0; i < researchChest.getContainerSize(); i++) {
			ItemStack stack = researchChest.getItem(i);
			if (!stack.isEmpty()) {
				CompoundTag itemTag = new CompoundTag();
				itemTag.putByte("Slot", (byte) i);
				chestItems.add(stack.save(registries, itemTag));
			}
		}
		tag.put("ResearchChest", chestItems);
	}
	
	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Each collection is cleared before reading, so loading replaces state rather than merging
		// into it.
		completedResearch.clear();
		ListTag completedList = tag.getList("CompletedResearch", Tag.TAG_COMPOUND);
		for (int i = 0; i < completedList.size(); i++) {
			CompoundTag researchTag = completedList.getCompound(i);
			completedResearch.add(researchTag.getString("Id"));
		}
		// Adds the two police items back so they stay unlocked even when saved data lacks them.
		completedResearch.add("police_baton");
		completedResearch.add("police_handcuffs");
		researchProgress.clear();
		CompoundTag progressTag = tag.getCompound("ResearchProgress");
		for (String key : progressTag.getAllKeys()) {
			researchProgress.put(key, progressTag.getInt(key));
		}
		// getString and getInt give "" and 0 for missing keys, so absent data means no active
		// research and zero counts.
		currentResearch = tag.getString("CurrentResearch");
		researcherCount = tag.getInt("ResearcherCount");
		researcherCapacity = tag.getInt("ResearcherCapacity");
		if (researcherCapacity == 0) researcherCapacity = 3;
		knowledgePoints = tag.getInt("KnowledgePoints");
		scholarUUIDs.clear();
		ListTag scholarList = tag.getList("Scholars", Tag.TAG_COMPOUND);
		for (int i = 0; i < scholarList.size(); i++) {
			CompoundTag scholarTag = scholarList.getCompound(i);
			if (scholarTag.hasUUID("UUID")) {
				scholarUUIDs.add(scholarTag.getUUID("UUID"));
			}
		}
		
		// All slots are emptied first, so slots absent from the saved list end up empty.
		for (int i = 0; i < researchChest.getContainerSize(); i++) {
			researchChest.setItem(i, ItemStack.EMPTY);
		}
		ListTag chestItems = tag.getList("ResearchChest", Tag.TAG_COMPOUND);
		for (int i = 0; i < chestItems.size(); i++) {
			CompoundTag itemTag = chestItems.getCompound(i);
			// The mask reads the byte as unsigned 0 to 255, and slots beyond the chest size are
			// skipped.
			int slot = itemTag.getByte("Slot") & 255;
			if (slot < researchChest.getContainerSize()) {
				// A stack that fails to parse becomes empty.
				researchChest.setItem(slot, ItemStack.parse(registries, itemTag).orElse(ItemStack.EMPTY));
			}
		}
	}
}
