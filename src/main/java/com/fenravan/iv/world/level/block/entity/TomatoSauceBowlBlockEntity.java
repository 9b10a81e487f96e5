/*
 * Runs a bowl that takes three tomatoes, mashes them over 60 server ticks and then yields two
 * sauce portions. Each state change calls syncToClient, which marks the entity dirty and sends a
 * block update. The update tag is the full saved state, so clients see all five fields. The bowl
 * moves from empty through tomatoes and mashing to sauce, and back to empty when the last portion
 * is scooped or clear is called.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TomatoSauceBowlBlockEntity extends BlockEntity {
	private int tomatoCount = 0;
	private int mashingProgress = 0;
	private boolean isMashing = false;
	private boolean sauceReady = false;
	private int saucePortions = 0;

	private static final int REQUIRED_TOMATOES = 3;
	private static final int MASH_TIME = 60;
	private static final int PORTIONS_PER_BATCH = 2;

	public TomatoSauceBowlBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.TOMATO_SAUCE_BOWL.get(), pos, state);
	}

	public boolean addTomato(ItemStack tomato) {
		// Tomatoes are accepted only up to three, and never while mashing or while sauce is
		// waiting; any other item is refused.
		if (this.tomatoCount < REQUIRED_TOMATOES && !this.sauceReady && !this.isMashing) {
			if (tomato.is(ModItems.TOMATO.get())) {
				this.tomatoCount++;
				this.syncToClient();
				return true;
			}
		}
		return false;
	}

	public boolean canStartMashing() {
		return this.tomatoCount >= REQUIRED_TOMATOES && !this.sauceReady && !this.isMashing;
	}

	public void startMashing() {
		if (this.canStartMashing()) {
			this.isMashing = true;
			this.mashingProgress = 0;
			this.syncToClient();
		}
	}

	public boolean tickMashing() {
		if (!this.isMashing)
			return false;

		// Each call advances one step, so with serverTick called once per tick, mashing takes 60
		// ticks.
		this.mashingProgress++;

		if (this.mashingProgress >= MASH_TIME) {
			this.isMashing = false;
			this.sauceReady = true;
			this.saucePortions = PORTIONS_PER_BATCH;
			this.tomatoCount = 0;
			// Progress stays at the end value, so the percent reads 1.0 while sauce is ready.
			this.mashingProgress = MASH_TIME;
			this.syncToClient();
			return true;
		}

		// Syncs during mashing go out at steps 10, 20, 30, 40 and 50; the completion branch syncs
		// the final step.
		if (this.mashingProgress % 10 == 0) {
			this.syncToClient();
		}

		return false;
	}

	public void serverTick() {
		if (this.isMashing) {
			this.tickMashing();
		}
	}

	public boolean scoopSauce() {
		if (this.sauceReady && this.saucePortions > 0) {
			this.saucePortions--;

			// With two portions per batch, the second scoop clears sauceReady.
			if (this.saucePortions <= 0) {
				this.sauceReady = false;
				this.saucePortions = 0;
			}

			this.syncToClient();
			return true;
		}
		return false;
	}

	public boolean hasSauce() {
		return this.sauceReady && this.saucePortions > 0;
	}

	public void clear() {
		this.tomatoCount = 0;
		this.mashingProgress = 0;
		this.isMashing = false;
		this.sauceReady = false;
		this.saucePortions = 0;
		this.syncToClient();
	}

	// Getters
	public int getTomatoCount() {
		return this.tomatoCount;
	}

	public float getMashingProgressPercent() {
		// For example, 30 of 60 gives 0.5.
		return this.mashingProgress / (float) MASH_TIME;
	}

	public boolean isMashing() {
		return this.isMashing;
	}

	public boolean isSauceReady() {
		return this.sauceReady;
	}

	public int getSaucePortions() {
		return this.saucePortions;
	}

	public String getRenderState() {
		// The states are checked in priority order, so a ready sauce wins over any leftover count
		// or flag.
		if (this.sauceReady)
			return "sauce";
		if (this.isMashing)
			return "mashing";
		if (this.tomatoCount > 0)
			return "tomatoes";
		return "empty";
	}

	// NBT and Sync
	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("TomatoCount", this.tomatoCount);
		tag.putInt("MashingProgress", this.mashingProgress);
		tag.putBoolean("IsMashing", this.isMashing);
		tag.putBoolean("SauceReady", this.sauceReady);
		tag.putInt("SaucePortions", this.saucePortions);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		this.tomatoCount = tag.getInt("TomatoCount");
		this.mashingProgress = tag.getInt("MashingProgress");
		this.isMashing = tag.getBoolean("IsMashing");
		this.sauceReady = tag.getBoolean("SauceReady");
		this.saucePortions = tag.getInt("SaucePortions");
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Built from saveAdditional, so the initial chunk data carries the same fields as a save.
		CompoundTag tag = new CompoundTag();
		this.saveAdditional(tag, registries);
		return tag;
	}

	private void syncToClient() {
		if (this.level != null && !this.level.isClientSide) {
			// Flag 3 both notifies neighbours and sends the change to clients; on the client the
			// method does nothing.
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
			this.setChanged();
		}
	}
}
