package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;
import com.fenravan.iv.world.level.block.SmallUnloadStationBlock;
import com.fenravan.iv.world.level.block.entity.robotics.RoboticArm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Drives the Small Unload Station's visible arm and its actual item
 * delivery. When idle it picks an in-reach {@link ItemEntity} (preferring
 * items on a conveyor belt) and the nearest in-reach inventory or miner
 * pallet, slews the arm toward the item, takes it out of the world, swings
 * over the target and inserts it there.
 *
 * <h3>Animation</h3>
 * A fixed {@link Phase} state machine steers the animated angles toward
 * targets solved by {@link RoboticArm}, so pickup ({@link #findItem}),
 * placement ({@link #findDropTarget}) and the drawn pose all agree.
 *
 * <p>Whatever doesn't fit into the target is dropped back onto the ground.
 */
public class SmallUnloadStationBlockEntity extends BlockEntity {

	public enum Phase {
		IDLE,
		TO_SOURCE, // slew to the item
		GRABBING,  // close the gripper on it
		LIFTING,   // rise with the item in the gripper
		TO_TARGET, // slew over the target
		DROPPING,  // open the gripper
		RETURNING  // return to the resting pose
	}

	private static final RoboticArm.Segments ARM = new RoboticArm.Segments(0.9, 0.8, 0.25, 0.25, 1.6);

	private static final int GRAB_TICKS = 8;
	private static final int LIFT_TICKS = 6;
	private static final int DROP_TICKS = 8;
	private static final int IDLE_COOLDOWN = 6;

	private Phase phase = Phase.IDLE;
	private int phaseTick = 0;
	private int cooldown = 0;

	// Current angles (what the renderer draws) — slewed toward the targets
	// below so motion is fluid rather than snapping.
	private float baseRotation = 0f;
	private float shoulderAngle = 20f;
	private float elbowAngle = 40f;
	private float wristAngle = 0f;
	private float gripper = 0.6f;

	// Target angles + gripper state, decided by the state machine.
	private float targetBase = 0f;
	private float targetShoulder = 20f;
	private float targetElbow = 40f;
	private float targetWrist = 0f;
	private float targetGripper = 0.6f;

	@Nullable
	private ItemEntity targetItem = null;
	@Nullable
	private BlockPos dropTarget = null;
	private ItemStack heldItem = ItemStack.EMPTY;

	public SmallUnloadStationBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SMALL_UNLOAD_STATION.get(), pos, state);
	}

	/**
	 * Runs on both sides, so the client also slews its own copy of the angles between syncs; only
	 * the state machine is server-only.
	 */
	public static void tick(Level level, BlockPos pos, BlockState state, SmallUnloadStationBlockEntity be) {
		// phaseTick counts from 0 after enter(), so a check "phaseTick > N" fires on the (N+1)th
		// tick of that phase.
		be.phaseTick++;
		if (be.cooldown > 0)
			be.cooldown--;

		// Fluid slew toward the targets.
		float speed = 6.0f;
		be.baseRotation = RoboticArm.approach(be.baseRotation, be.targetBase, speed);
		be.shoulderAngle = RoboticArm.approach(be.shoulderAngle, be.targetShoulder, speed);
		be.elbowAngle = RoboticArm.approach(be.elbowAngle, be.targetElbow, speed);
		be.wristAngle = RoboticArm.approach(be.wristAngle, be.targetWrist, speed);
		// Gripper moves toward its target by at most 0.12 per tick.
		be.gripper += Math.signum(be.targetGripper - be.gripper) *
				Math.min(0.12f, Math.abs(be.targetGripper - be.gripper));

		if (!level.isClientSide) {
			be.serverTick(level, pos);
			// The first tick of a phase has just set that phase's targets; send them so clients
			// slew along.
			if (be.phaseTick == 1)
				be.sync();
		}
	}

	private void serverTick(Level level, BlockPos pos) {
		switch (phase) {
			case IDLE -> {
				restPose();
				if (cooldown > 0)
					return;
				targetItem = findItem(level, pos);
				dropTarget = findDropTarget(level, pos);
				if (targetItem == null || dropTarget == null) {
					// Longer than IDLE_COOLDOWN so a failed scan waits 10 ticks before the next
					// cube scan.
					cooldown = 10; // nothing (or no space) in reach — don't hammer the scans
					return;
				}
				enter(Phase.TO_SOURCE);
			}
			case TO_SOURCE -> {
				if (!itemUsable()) {
					abort();
					return;
				}
				// Refreshed every tick because the item keeps being pushed, for example by a belt,
				// while the arm closes in.
				holdStill(targetItem);
				aimAt(targetItem.position().add(0, 0.2, 0));
				targetGripper = 1f;
				if (phaseTick > GRAB_TICKS)
					enter(Phase.GRABBING);
			}
			case GRABBING -> {
				if (!itemUsable()) {
					abort();
					return;
				}
				holdStill(targetItem);
				aimAt(targetItem.position().add(0, 0.2, 0));
				targetGripper = 0f;
				// GRAB_TICKS is reused as the slew time in TO_SOURCE, so the arm gets 9 ticks to
				// reach the item before closing.
				if (phaseTick > GRAB_TICKS) {
					// The copy is taken before discard(), so the stack stays valid once the entity
					// is gone.
					heldItem = targetItem.getItem().copy();
					targetItem.discard();
					targetItem = null;
					enter(Phase.LIFTING);
					// Sends heldItem to clients so the renderer can draw it in the gripper.
					sync();
				}
			}
			case LIFTING -> {
				aimAt(Vec3.atCenterOf(pos).add(0, ARM.shoulderHeight(), 0));
				if (phaseTick > LIFT_TICKS)
					enter(Phase.TO_TARGET);
			}
			case TO_TARGET -> {
				// dropTarget is only nulled by abort() or RETURNING, so this guards against state
				// loaded from NBT, which does not save dropTarget.
				if (dropTarget == null) {
					abort();
					return;
				}
				aimAt(dropPosition(dropTarget));
				if (phaseTick > DROP_TICKS)
					enter(Phase.DROPPING);
			}
			case DROPPING -> {
				if (dropTarget == null) {
					abort();
					return;
				}
				aimAt(dropPosition(dropTarget));
				targetGripper = 1f;
				// Insertion happens only once the gripper has had DROP_TICKS to open; whatever is
				// left goes to dropBack before heldItem is cleared.
				if (phaseTick > DROP_TICKS) {
					if (!heldItem.isEmpty()) {
						ItemStack leftover = insert(dropTarget, heldItem);
						if (!leftover.isEmpty()) {
							heldItem = leftover;
							dropBack(level, pos);
						}
					}
					heldItem = ItemStack.EMPTY;
					enter(Phase.RETURNING);
					sync();
				}
			}
			case RETURNING -> {
				restPose();
				if (phaseTick > LIFT_TICKS) {
					dropTarget = null;
					cooldown = IDLE_COOLDOWN;
					enter(Phase.IDLE);
				}
			}
		}
	}

	/**
	 * Every transition resets phaseTick, so each phase's tick threshold is measured from its own
	 * start.
	 */
	private void enter(Phase next) {
		phase = next;
		phaseTick = 0;
	}

	/** Drop anything in hand onto the ground and go idle. */
	private void abort() {
		if (!heldItem.isEmpty() && level != null) {
			dropBack(level, worldPosition);
			heldItem = ItemStack.EMPTY;
		}
		targetItem = null;
		dropTarget = null;
		cooldown = 20;
		enter(Phase.IDLE);
		sync();
	}

	private boolean itemUsable() {
		// Reach is checked again every tick because the entity can move, merge or be picked up
		// between ticks.
		return targetItem != null && !targetItem.isRemoved() && !targetItem.getItem().isEmpty()
				&& RoboticArm.inReach(ARM, worldPosition, targetItem.position());
	}

	/** Zero the item's motion so it can't drift out of reach. */
	private void holdStill(ItemEntity item) {
		item.setDeltaMovement(Vec3.ZERO);
		// hasImpulse marks the motion change so the zeroed velocity is sent to clients.
		item.hasImpulse = true;
	}

	private void restPose() {
		targetBase = 0f;
		targetShoulder = 20f;
		targetElbow = 40f;
		targetWrist = 0f;
		targetGripper = 0.6f;
	}

	/** Solve an aim for {@code target} and apply it as the new targets. */
	private void aimAt(Vec3 target) {
		// Falls back to NORTH when the state has no FACING property, so solve() always gets a
		// direction.
		Direction facing = getBlockState().hasProperty(SmallUnloadStationBlock.FACING)
				? getBlockState().getValue(SmallUnloadStationBlock.FACING) : Direction.NORTH;
		RoboticArm.Pose pose = RoboticArm.solve(ARM, facing, worldPosition, target);
		targetBase = pose.base();
		targetShoulder = pose.shoulder();
		targetElbow = pose.elbow();
		targetWrist = pose.wrist();
	}

	/**
	 * The best in-reach item to collect. Prefers items on a conveyor belt,
	 * then the one closest to the shoulder.
	 */
	@Nullable
	private ItemEntity findItem(Level level, BlockPos pos) {
		double reach = ARM.totalReach();
		Vec3 shoulder = ARM.shoulder(pos);
		// A cube with side 2*reach centred on the shoulder; it is only a coarse filter, and
		// inReach gives the exact test.
		AABB box = AABB.ofSize(shoulder, reach * 2, reach * 2, reach * 2);
		ItemEntity best = null;
		double bestDist = Double.MAX_VALUE;
		boolean bestOnBelt = false;
		for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box,
				e -> !e.isRemoved() && !e.getItem().isEmpty())) {
			if (!RoboticArm.inReach(ARM, pos, item.position()))
				continue;
			boolean onBelt = level.getBlockState(item.blockPosition().below()).getBlock() instanceof ConveyorBeltBlock ||
					level.getBlockState(item.blockPosition()).getBlock() instanceof ConveyorBeltBlock;
			double dist = item.position().distanceToSqr(shoulder);
			// Any belt item beats any non-belt item; distance only breaks ties within the same
			// class.
			if (best == null || (onBelt && !bestOnBelt) || (onBelt == bestOnBelt && dist < bestDist)) {
				best = item;
				bestDist = dist;
				bestOnBelt = onBelt;
			}
		}
		return best;
	}

	/**
	 * The nearest in-reach container with free space. Miner pallets are
	 * preferred outright; only when no pallet in reach has room does this
	 * fall back to other item handlers.
	 */
	@Nullable
	private BlockPos findDropTarget(Level level, BlockPos pos) {
		// Rounded up so the block scan covers every block whose drop point could be in reach; for
		// a reach of 2.3, radius 3 gives a 7x7x7 scan.
		int radius = (int) Math.ceil(ARM.totalReach());
		BlockPos bestPallet = null;
		BlockPos bestContainer = null;
		double palletDist = Double.MAX_VALUE;
		double containerDist = Double.MAX_VALUE;
		Vec3 shoulder = ARM.shoulder(pos);
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					BlockPos check = pos.offset(dx, dy, dz);
					if (check.equals(pos))
						continue;
					Vec3 drop = dropPosition(check);
					if (!RoboticArm.inReach(ARM, pos, drop))
						continue;
					BlockEntity be = level.getBlockEntity(check);
					if (be == null)
						continue;
					double dist = drop.distanceToSqr(shoulder);
					if (be instanceof MinerContainerBlockEntity pallet) {
						// A pallet is kept even when a plain container is nearer, because the two
						// best values are tracked separately.
						if (hasPalletSpace(pallet) && dist < palletDist) {
							palletDist = dist;
							bestPallet = check;
						}
					} else if (dist < containerDist && hasSpace(handlerAt(check))) {
						containerDist = dist;
						bestContainer = check;
					}
				}
			}
		}
		return bestPallet != null ? bestPallet : bestContainer;
	}

	/** A point just below the top face of the target block. */
	private Vec3 dropPosition(BlockPos target) {
		// The centre is at +0.5, so +0.45 is 0.05 below the top face.
		return Vec3.atCenterOf(target).add(0, 0.45, 0);
	}

	/** A pallet accepts the pickup if any of its active slots is free. */
	private boolean hasPalletSpace(MinerContainerBlockEntity pallet) {
		for (int i = 0; i < pallet.getActiveSlots(); i++) {
			if (pallet.getItem(i).isEmpty())
				return true;
		}
		return false;
	}

	/** Read-only scan for an empty or non-full slot; no simulated insert. */
	private boolean hasSpace(@Nullable IItemHandler handler) {
		if (handler == null)
			return false;
		for (int i = 0; i < handler.getSlots(); i++) {
			ItemStack slot = handler.getStackInSlot(i);
			// This only finds a free or partly filled slot; the stack may still be refused by slot
			// rules or an item mismatch, and the remainder is then dropped.
			if (slot.isEmpty() || slot.getCount() < slot.getMaxStackSize())
				return true;
		}
		return false;
	}

	@Nullable
	private IItemHandler handlerAt(BlockPos pos) {
		if (level == null)
			return null;
		IItemHandler cap = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
		// Fall back to the registry-backed lookup when no capability is attached.
		return cap != null ? cap : InventoryUtils.getItemHandlerAt(level, pos);
	}

	/**
	 * Deposit {@code stack}; returns whatever couldn't be placed. A miner pallet
	 * target routes through its addItemToInventory; anything else is inserted
	 * slot by slot through the item handler capability.
	 */
	private ItemStack insert(BlockPos target, ItemStack stack) {
		if (level == null || stack.isEmpty())
			return ItemStack.EMPTY;
		if (level.getBlockEntity(target) instanceof MinerContainerBlockEntity pallet) {
			// A half-block delivers to its master pallet when it has one.
			BlockPos master = pallet.getMasterPos();
			MinerContainerBlockEntity sink = master != null
					&& level.getBlockEntity(master) instanceof MinerContainerBlockEntity masterPallet ? masterPallet : pallet;
			// addItemToInventory is all-or-nothing here: on failure the whole stack is returned as
			// leftover.
			return sink.addItemToInventory(stack.copy()) ? ItemStack.EMPTY : stack.copy();
		}
		IItemHandler handler = handlerAt(target);
		if (handler == null)
			return stack.copy();
		ItemStack remaining = stack.copy();
		for (int i = 0; i < handler.getSlots() && !remaining.isEmpty(); i++)
			remaining = handler.insertItem(i, remaining, false);
		return remaining;
	}

	private void dropBack(Level level, BlockPos pos) {
		if (heldItem.isEmpty())
			return;
		// Spawned 1.2 above the block origin so the stack lands on top of the station rather than
		// inside it.
		Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, heldItem.copy());
	}

	// ---- renderer accessors (current = slewed) ------------------------------

	public float getBaseRotation() {
		return baseRotation;
	}

	public float getShoulderAngle() {
		return shoulderAngle;
	}

	public float getElbowAngle() {
		return elbowAngle;
	}

	public float getWristAngle() {
		return wristAngle;
	}

	public float getGripperOpen() {
		return gripper;
	}

	public ItemStack getHeldItem() {
		return heldItem;
	}

	public static RoboticArm.Segments arm() {
		return ARM;
	}

	private void sync() {
		setChanged();
		// Flag 3 triggers both a neighbour update and a client resend, which carries getUpdateTag
		// to the client.
		if (level != null && !level.isClientSide)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}

	// ---- NBT + sync ----------------------------------------------------------

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.saveAdditional(tag, provider);
		tag.putString("phase", phase.name());
		tag.putFloat("base", baseRotation);
		tag.putFloat("shoulder", shoulderAngle);
		tag.putFloat("elbow", elbowAngle);
		tag.putFloat("wrist", wristAngle);
		tag.putFloat("gripper", gripper);
		if (!heldItem.isEmpty())
			tag.put("held", heldItem.save(provider));
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
		super.loadAdditional(tag, provider);
		if (tag.contains("phase")) {
			try {
				phase = Phase.valueOf(tag.getString("phase"));
			} catch (IllegalArgumentException ignored) {
				phase = Phase.IDLE;
			}
		}
		// Targets come from a sync's tag; a saved tag has none, so they fall back to the loaded
		// angles and the arm does not slew after a load.
		baseRotation = targetBase = tag.getFloat("base");
		shoulderAngle = targetShoulder = tag.getFloat("shoulder");
		elbowAngle = targetElbow = tag.getFloat("elbow");
		wristAngle = targetWrist = tag.getFloat("wrist");
		gripper = targetGripper = tag.contains("gripper") ? tag.getFloat("gripper") : 0.6f;
		targetBase = tag.contains("targetBase") ? tag.getFloat("targetBase") : baseRotation;
		targetShoulder = tag.contains("targetShoulder") ? tag.getFloat("targetShoulder") : shoulderAngle;
		targetElbow = tag.contains("targetElbow") ? tag.getFloat("targetElbow") : elbowAngle;
		targetWrist = tag.contains("targetWrist") ? tag.getFloat("targetWrist") : wristAngle;
		targetGripper = tag.contains("targetGripper") ? tag.getFloat("targetGripper") : gripper;
		// An absent "held" tag clears the stack, which is needed because sync packets omit it when
		// empty.
		heldItem = tag.contains("held")
				? ItemStack.parse(provider, tag.getCompound("held")).orElse(ItemStack.EMPTY)
				: ItemStack.EMPTY;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		// The full state, angles and phase included, goes into the client update tag, with the
		// target angles so the client slews along between syncs.
		saveAdditional(tag, registries);
		tag.putFloat("targetBase", targetBase);
		tag.putFloat("targetShoulder", targetShoulder);
		tag.putFloat("targetElbow", targetElbow);
		tag.putFloat("targetWrist", targetWrist);
		tag.putFloat("targetGripper", targetGripper);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
