/*
 * Holds a tailor workstation's reservation and the product and work phase it shows, all timed
 * against the level's game time. Workers claim and give back the station through the lease by
 * UUID. setWorkshopVisual and clearWorkshopVisual change the shown state on the server and mark it
 * dirty. tickWorkshopVisual, called by subclasses from their ticker, clears the visual when the
 * lease expires or after a load, and pushes dirty state to clients at most once every 4 ticks.
 * Clients read phase, product and progress through the getters, smoothing with partialTick.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.fenravan.iv.world.entity.tailor.TailorStationLease;
import com.fenravan.iv.world.entity.tailor.TailorWorkPhase;
import com.fenravan.iv.world.entity.tailor.TailorWorkshopMotion;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TailorWorkstationBlockEntity extends BlockEntity {
	private final TailorStationLease lease = new TailorStationLease();
	private TailorProduct displayProduct;
	private ItemStack displayStack = ItemStack.EMPTY;
	private TailorWorkPhase phase = TailorWorkPhase.IDLE;
	private long phaseStart;
	private int phaseDuration;
	private boolean visualDirty;
	private long nextVisualSync;
	private boolean resetAfterLoad;

	protected TailorWorkstationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public boolean isAvailableFor(UUID worker) {
		// Without a level there is no game time to check the lease against, so the station counts
		// as unavailable.
		return this.level != null && this.lease.available(worker, this.level.getGameTime());
	}

	public boolean reserve(UUID worker) {
		// Reserving happens only on the server; a client call returns false and leaves the lease
		// untouched.
		return this.level != null && !this.level.isClientSide
				&& this.lease.acquire(worker, this.level.getGameTime());
	}

	public boolean isOwnedBy(UUID worker) {
		return this.level != null && this.lease.ownedBy(worker, this.level.getGameTime());
	}

	public void release(UUID worker) {
		// The visual is cleared only when the lease reports that this worker's claim was actually
		// released.
		if (this.lease.release(worker)) {
			this.clearWorkshopVisual();
		}
	}

	public TailorProduct getDisplayProduct() {
		return this.displayProduct;
	}

	public ItemStack getDisplayStack() {
		return this.displayStack;
	}

	public TailorWorkPhase getWorkshopPhase() {
		return this.phase;
	}

	public float getWorkshopElapsed(float partialTick) {
		// phaseStart is set back by the elapsed ticks, so after setWorkshopVisual(..., 30, ...) at
		// game time 1000 this returns 30.5 at time 1000 with partialTick 0.5.
		return this.level == null ? 0.0F : this.level.getGameTime() - this.phaseStart + partialTick;
	}

	public float getWorkshopProgress(float partialTick) {
		return this.level == null ? 0.0F
				: TailorWorkshopMotion.progress(this.level.getGameTime(), this.phaseStart, partialTick,
						this.phaseDuration);
	}

	public void setWorkshopVisual(TailorProduct product, TailorWorkPhase next, int elapsed, int duration) {
		if (this.level == null || this.level.isClientSide) {
			return;
		}
		// Any server-side visual update cancels the pending reset after a load, so a station
		// resumed right after loading keeps its state instead of being cleared on the next tick.
		this.resetAfterLoad = false;
		// The same product, phase and duration count as a continuing phase: the start time is kept
		// and no sync is queued, even if elapsed differs.
		if (this.displayProduct == product && this.phase == next && this.phaseDuration == duration) {
			return;
		}
		this.displayProduct = product;
		this.displayStack = product == null ? ItemStack.EMPTY : new ItemStack(product.result);
		this.phase = next;
		// A negative elapsed value is clamped to 0, and duration is raised to at least 1, so a
		// duration of 0 is stored as 1.
		this.phaseStart = this.level.getGameTime() - Math.max(0, elapsed);
		this.phaseDuration = Math.max(1, duration);
		this.queueVisualUpdate();
	}

	public void clearWorkshopVisual() {
		this.displayProduct = null;
		this.displayStack = ItemStack.EMPTY;
		this.phase = TailorWorkPhase.IDLE;
		this.phaseDuration = 0;
		// Lets subclasses reset their own display fields together with the shared ones.
		this.resetLegacyVisuals();
		this.queueVisualUpdate();
	}

	protected abstract void resetLegacyVisuals();

	protected final void queueVisualUpdate() {
		if (this.level != null && !this.level.isClientSide) {
			// This only sets a flag; tickWorkshopVisual sends the actual packet.
			this.visualDirty = true;
			this.setChanged();
		}
	}

	protected final void tickWorkshopVisual() {
		if (this.level == null || this.level.isClientSide) {
			return;
		}
		long now = this.level.getGameTime();
		if (this.resetAfterLoad || this.lease.expire(now)) {
			this.resetAfterLoad = false;
			this.clearWorkshopVisual();
		}
		// Throttles syncs: a change at tick 100 is sent at once and moves the next slot to 104, so
		// changes at ticks 101 to 103 are merged into one update sent at 104. Flag 2 sends the
		// block update to clients without neighbour updates.
		if (this.visualDirty && now >= this.nextVisualSync) {
			this.visualDirty = false;
			this.nextVisualSync = now + 4L;
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 2);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("WorkshopPhase", this.phase.id());
		tag.putLong("WorkshopPhaseStart", this.phaseStart);
		tag.putInt("WorkshopPhaseDuration", this.phaseDuration);
		if (this.displayProduct != null) {
			tag.putString("WorkshopProduct", this.displayProduct.name());
		}
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		this.phase = TailorWorkPhase.fromId(tag.getInt("WorkshopPhase"));
		this.phaseStart = tag.getLong("WorkshopPhaseStart");
		this.phaseDuration = Math.max(0, tag.getInt("WorkshopPhaseDuration"));
		this.displayProduct = null;
		try {
			// A missing or unknown product name makes valueOf throw IllegalArgumentException,
			// which leaves displayProduct null and the stack empty.
			this.displayProduct = TailorProduct.valueOf(tag.getString("WorkshopProduct"));
		} catch (IllegalArgumentException ignored) {
		}
		this.displayStack = this.displayProduct == null ? ItemStack.EMPTY : new ItemStack(this.displayProduct.result);
		// The loaded visual lasts only until the first server tick, where tickWorkshopVisual
		// clears it unless setWorkshopVisual ran first.
		this.resetAfterLoad = true;
	}
}
