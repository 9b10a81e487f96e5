/*
 * Keeps a per-level saved record of roof pieces (stairs or RoofBlock blocks) that a worker broke
 * without drops, keyed by packed position, so they can be put back later. clear records an entry
 * as CLEARING before breaking the block, then marks it HELD if this call turned it into air, or
 * NEEDS_MATERIAL when the outcome is anything else. restore places the saved state again and
 * charges for a replacement unless the entry is HELD. load demotes interrupted stages and keeps
 * records it cannot accept as raw tags, which save writes back unchanged.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.world.level.block.RoofBlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

final class RentalRoofPassageLedger extends SavedData {
	/**
	 * CLEARING and RESTORING mark a world change in progress; load turns both into NEEDS_MATERIAL.
	 * HELD is the only stage that restore places without a charge.
	 */
	enum Stage { CLEARING, HELD, RESTORING, NEEDS_MATERIAL }

	/**
	 * WAITING means the ledger is unchanged apart from a possible refund, RESTORED means the entry
	 * was removed, NEEDS_MATERIAL means the charge was refused, and ATTEMPTED means placement ran
	 * but did not match, so the entry now needs material.
	 */
	enum Result { WAITING, RESTORED, NEEDS_MATERIAL, ATTEMPTED }

	/**
	 * One broken roof piece, with the owner and worker limits and the state to put back; only the
	 * ledger changes stage.
	 */
	static final class Entry {
		final UUID operation;
		final UUID owner;
		final UUID worker;
		final BlockPos pos;
		final BlockPos tree;
		final BlockState original;
		private Stage stage;

		Entry(
			UUID operation,
			UUID owner,
			UUID worker,
			BlockPos pos,
			BlockPos tree,
			BlockState original,
			Stage stage
		) {
			this.operation = operation;
			this.owner = owner;
			this.worker = worker;
			// Immutable copies keep the stored position from changing under the map key taken from
			// pos.asLong().
			this.pos = pos.immutable();
			this.tree = tree.immutable();
			this.original = original;
			this.stage = stage;
		}

		boolean needsMaterial() {
			return this.stage != Stage.HELD;
		}
	}

	private static final String DATA_NAME = "iv_rental_roof_passages";
	/**
	 * MAX_ENTRIES limits live entries plus unresolved records together, while the owner and worker
	 * limits count only live entries.
	 */
	private static final int MAX_ENTRIES = 1_024;
	private static final int MAX_OWNER_ENTRIES = 64;
	private static final int MAX_WORKER_ENTRIES = 8;

	private final ServerLevel level;
	/**
	 * Holds at most one entry per position, and insertion order decides the order forOwner returns
	 * and save writes.
	 */
	private final Map<Long, Entry> entries = new LinkedHashMap<>();
	/**
	 * Raw copies of records that load rejected; they never become entries again, but they still
	 * count toward MAX_ENTRIES.
	 */
	private final ListTag unresolved = new ListTag();

	private RentalRoofPassageLedger(ServerLevel level) {
		this.level = Objects.requireNonNull(level);
	}

	/**
	 * The storage factory either loads the saved DATA_NAME file for this level or starts an empty
	 * ledger.
	 */
	static RentalRoofPassageLedger get(ServerLevel level) {
		if (!level.getServer().isSameThread())
			throw new IllegalStateException("Roof custody needs server thread");
		return level.getDataStorage().computeIfAbsent(
			new Factory<>(
				() -> new RentalRoofPassageLedger(level),
				(tag, provider) -> load(level, tag)
			),
			DATA_NAME
		);
	}

	static boolean roofPiece(BlockState state) {
		return state != null
			&& (state.getBlock() instanceof StairBlock || state.getBlock() instanceof RoofBlock)
			&& !state.hasBlockEntity()
			&& state.getFluidState().isEmpty();
	}

	/**
	 * Example: a stair saved as straight that now has an outer shape because of new neighbours
	 * matches once its shape is set back; facing, half and any other property must still be equal.
	 */
	private static boolean restorationMatches(BlockState expected, BlockState actual) {
		if (expected.equals(actual))
			return true;
		return expected.getBlock() instanceof StairBlock
			&& actual.getBlock() == expected.getBlock()
			// Stair shape follows the neighbours, so it alone may differ.
			&& actual.setValue(StairBlock.SHAPE, expected.getValue(StairBlock.SHAPE))
				.equals(expected);
	}

	/**
	 * The shift by 4 turns block coordinates into chunk coordinates, so x = -1 gives chunk -1;
	 * getChunkNow returns null for a chunk that is not loaded, and the whole check is false off
	 * the server thread.
	 */
	private boolean loaded(BlockPos pos) {
		return this.level.getServer().isSameThread()
			&& this.level.isInWorldBounds(pos)
			&& this.level.getChunkSource().getChunkNow(
				pos.getX() >> 4,
				pos.getZ() >> 4
			) != null;
	}

	/**
	 * Returns an immutable snapshot in insertion order, and an empty list for a null owner.
	 */
	List<Entry> forOwner(UUID owner) {
		if (owner == null)
			return List.of();
		List<Entry> result = new ArrayList<>();
		for (Entry entry : this.entries.values()) {
			if (entry.owner.equals(owner))
				result.add(entry);
		}
		return List.copyOf(result);
	}

	boolean hasWorker(UUID worker) {
		return worker != null && this.entries.values().stream()
			.anyMatch(entry -> entry.worker.equals(worker));
	}

	/**
	 * Compares by identity, so an old Entry is rejected once a newer entry holds its position.
	 */
	boolean contains(Entry entry) {
		return entry != null && this.entries.get(entry.pos.asLong()) == entry;
	}

	/**
	 * The two-argument remove only deletes the mapping when it still points to this same entry.
	 */
	private void forget(Entry entry) {
		if (this.entries.remove(entry.pos.asLong(), entry))
			this.setDirty();
	}

	/**
	 * Example: an owner with 64 live entries, or a worker with 8, is refused even when the overall
	 * total is below 1024.
	 */
	private boolean capacity(UUID owner, UUID worker) {
		// Live entries and unresolved records share one overall limit.
		if (this.entries.size() + this.unresolved.size() >= MAX_ENTRIES)
			return false;
		int owned = 0;
		int worked = 0;
		for (Entry entry : this.entries.values()) {
			if (entry.owner.equals(owner))
				owned++;
			if (entry.worker.equals(worker))
				worked++;
		}
		return owned < MAX_OWNER_ENTRIES && worked < MAX_WORKER_ENTRIES;
	}

	/**
	 * Returns true only when this call broke the block into air and the entry is HELD. allowed is
	 * asked again before the entry is recorded and again right before the break.
	 */
	boolean clear(
		UUID owner,
		UUID worker,
		BlockPos tree,
		BlockPos pos,
		BooleanSupplier allowed
	) {
		if (owner == null
			|| worker == null
			|| tree == null
			|| pos == null
			|| allowed == null
			|| !this.loaded(pos)
			|| this.entries.containsKey(pos.asLong())
			|| !this.capacity(owner, worker)
			|| !allowed.getAsBoolean())
			return false;
		BlockState original = this.level.getBlockState(pos);
		if (!roofPiece(original)
			|| this.level.getBlockEntity(pos) != null
			// Unbreakable blocks are never cleared.
			|| original.getDestroySpeed(this.level, pos) < 0.0f
			|| !allowed.getAsBoolean())
			return false;

		Entry entry = new Entry(
			UUID.randomUUID(),
			owner,
			worker,
			pos,
			tree,
			original,
			Stage.CLEARING
		);
		// Recording the entry before breaking means a save taken after the break still holds the
		// block, as CLEARING, which load then turns into NEEDS_MATERIAL.
		this.entries.put(pos.asLong(), entry);
		this.setDirty();
		// Tells air made by this call apart from air that appeared in another way.
		boolean attempted = false;
		try {
			// Re-check the exact original state right before breaking it
			// without drops.
			if (this.loaded(pos)
				&& this.level.getBlockState(pos).equals(original)
				&& allowed.getAsBoolean()) {
				attempted = true;
				this.level.destroyBlock(pos, false);
			}
		} catch (RuntimeException exception) {
			// The block state checked below decides the outcome.
		}

		// The chunk may have unloaded meanwhile; the entry stays recorded.
		if (!this.loaded(pos))
			return false;
		BlockState after = this.level.getBlockState(pos);
		if (after.equals(original)) {
			// Nothing was broken, so there is nothing to restore.
			this.forget(entry);
			return false;
		}
		if (after.isAir() && attempted) {
			entry.stage = Stage.HELD;
			this.setDirty();
			return true;
		}
		// Reached when the block changed without this call breaking it into air; the entry is kept
		// so a later restore charges for it.
		entry.stage = Stage.NEEDS_MATERIAL;
		this.setDirty();
		return false;
	}

	/**
	 * Needs the exact stored entry, its owner, a loaded chunk and a true ready check; otherwise it
	 * returns WAITING and changes nothing.
	 */
	Result restore(
		Entry entry,
		UUID owner,
		BooleanSupplier ready,
		BooleanSupplier chargeReplacement,
		Runnable refundUnattemptedReplacement
	) {
		if (!this.contains(entry)
			|| !entry.owner.equals(owner)
			|| !this.loaded(entry.pos)
			|| ready == null
			|| !ready.getAsBoolean())
			return Result.WAITING;

		BlockState before = this.level.getBlockState(entry.pos);
		// A block already put back is forgotten without any charge.
		if (restorationMatches(entry.original, before)) {
			this.forget(entry);
			return Result.RESTORED;
		}
		// Only restore into plain air; any other occupant is left untouched.
		if (!before.isAir()
			|| !before.getFluidState().isEmpty()
			|| this.level.getBlockEntity(entry.pos) != null)
			return Result.WAITING;

		// For HELD entries paid is false, so no charge and no refund are needed; every other stage
		// requires both callbacks and a successful charge.
		boolean paid = entry.needsMaterial();
		if (paid && (chargeReplacement == null
			|| refundUnattemptedReplacement == null
			|| !chargeReplacement.getAsBoolean()))
			return Result.NEEDS_MATERIAL;

		// Charging may run other code; re-check before placing and refund
		// the charge if the placement is not attempted.
		if (!this.loaded(entry.pos)
			|| !this.level.getBlockState(entry.pos).isAir()
			|| !ready.getAsBoolean()) {
			if (paid)
				refundUnattemptedReplacement.run();
			return Result.WAITING;
		}
		// Record the attempt before placing; after a restart it is loaded as
		// needing material.
		entry.stage = Stage.RESTORING;
		this.setDirty();
		try {
			this.level.setBlock(entry.pos, entry.original, Block.UPDATE_ALL);
		} catch (RuntimeException exception) {
			// The resulting block state is checked below.
		}
		if (this.loaded(entry.pos)
			&& restorationMatches(entry.original, this.level.getBlockState(entry.pos))) {
			this.forget(entry);
			return Result.RESTORED;
		}
		// The charge is not refunded here, and because the stage is now NEEDS_MATERIAL, the next
		// restore charges again.
		entry.stage = Stage.NEEDS_MATERIAL;
		this.setDirty();
		return Result.ATTEMPTED;
	}

	/**
	 * Records past index MAX_ENTRIES and records missing a field go to unresolved, with the index
	 * counted over every record.
	 */
	private static RentalRoofPassageLedger load(ServerLevel level, CompoundTag tag) {
		RentalRoofPassageLedger ledger = new RentalRoofPassageLedger(level);
		ListTag records = tag.getList("Entries", Tag.TAG_COMPOUND);
		for (int i = 0; i < records.size(); i++) {
			CompoundTag saved = records.getCompound(i);
			try {
				if (i >= MAX_ENTRIES
					|| !saved.hasUUID("Operation")
					|| !saved.hasUUID("Owner")
					|| !saved.hasUUID("Worker")
					|| !saved.contains("Pos", Tag.TAG_LONG)
					|| !saved.contains("Tree", Tag.TAG_LONG)
					|| !saved.contains("Original", Tag.TAG_COMPOUND)) {
					ledger.unresolved.add(saved.copy());
					continue;
				}
				CompoundTag encoded = saved.getCompound("Original");
				BlockState state = NbtUtils.readBlockState(
					BuiltInRegistries.BLOCK.asLookup(),
					encoded
				);
				// Writing the read state back and comparing it with the stored compound rejects
				// any encoding that does not reproduce exactly, as well as states that are not
				// roof pieces.
				if (!roofPiece(state)
					|| !NbtUtils.writeBlockState(state).equals(encoded)) {
					ledger.unresolved.add(saved.copy());
					continue;
				}
				BlockPos pos = BlockPos.of(saved.getLong("Pos"));
				// A missing or unknown stage name makes valueOf throw, which sends the record to
				// unresolved through the catch below.
				Stage stage = Stage.valueOf(saved.getString("Stage"));
				// An interrupted break or placement leaves an unknown outcome.
				if (stage == Stage.CLEARING || stage == Stage.RESTORING)
					stage = Stage.NEEDS_MATERIAL;
				Entry entry = new Entry(
					saved.getUUID("Operation"),
					saved.getUUID("Owner"),
					saved.getUUID("Worker"),
					pos,
					BlockPos.of(saved.getLong("Tree")),
					state,
					stage
				);
				// The first record at a position wins, and capacity is checked against the entries
				// accepted so far, so load enforces the same limits as clear.
				if (!level.isInWorldBounds(pos)
					|| ledger.entries.containsKey(pos.asLong())
					|| !ledger.capacity(entry.owner, entry.worker)) {
					ledger.unresolved.add(saved.copy());
				} else {
					ledger.entries.put(pos.asLong(), entry);
				}
			} catch (RuntimeException malformed) {
				// Malformed records are kept as they were.
				ledger.unresolved.add(saved.copy());
			}
		}
		return ledger;
	}

	/**
	 * Live entries are written first, then unresolved records; on the next load both compete in
	 * that order for the first MAX_ENTRIES slots.
	 */
	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		ListTag records = new ListTag();
		for (Entry entry : this.entries.values()) {
			CompoundTag saved = new CompoundTag();
			saved.putUUID("Operation", entry.operation);
			saved.putUUID("Owner", entry.owner);
			saved.putUUID("Worker", entry.worker);
			saved.putLong("Pos", entry.pos.asLong());
			saved.putLong("Tree", entry.tree.asLong());
			saved.put("Original", NbtUtils.writeBlockState(entry.original));
			saved.putString("Stage", entry.stage.name());
			records.add(saved);
		}
		// Unresolved records are written back unchanged.
		for (Tag unknown : this.unresolved)
			records.add(unknown.copy());
		tag.putInt("Version", 1);
		tag.put("Entries", records);
		return tag;
	}
}
