package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.ModChestMinecartEntity;
import com.fenravan.iv.world.level.block.MinerUnloadBlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class MinerUnloadBlockEntity extends BlockEntity implements MenuProvider {
    private int tickCounter = 0;
    private int sendDelay = 0;
    private int detectCooldown = 0;
    private AbstractMinecart cartToSend = null;
    private boolean enabled = true;
    private boolean holdCart = false;
    private boolean cartHeld = false;
    private Direction incomingDirection = null;

    // Animation state
    public enum AnimationPhase {
        IDLE,
        REACHING_TO_LOCK,      // Moving to side of chest cart
        GRABBING_LOCK,         // Grabbing the lock
        LIFTING_LID,           // Lifting chest lid
        HOLDING_OPEN,          // Holding lid open
        REACHING_INTO_CHEST,   // Reaching into the open chest
        GRABBING_ITEMS,        // Picking up items
        LIFTING_ITEMS,         // Lifting the items out
        MOVING_TO_CONTAINER,   // Moving to miner container
        DROPPING_ITEMS,        // Dropping items into container
        RETURNING_TO_CHEST,    // Coming back to chest cart
        CLOSING_LID,           // Lowering lid
        RETURNING,             // Returning to idle
        REACHING_TO_GROUND,    // Reaching to pick up item from ground
        RETURNING_FROM_GROUND  // Returning from ground with item
    }

    private AnimationPhase animationPhase = AnimationPhase.IDLE;
    private int animationTick = 0; // Current tick in animation phase

    // Current arm pose, eased towards the targets below
    private float armBaseRotation = 0.0f;   // Base rotation
    private float armElbowAngle = 0.0f;     // Elbow angle
    private float armWristAngle = 0.0f;     // Wrist angle
    private float gripperOpen = 0.0f;       // 0.0 = closed, 1.0 = open
    private float chestLidAngle = 0.0f;     // 0.0 = closed, 90.0 = fully open

    private boolean hasDetectedCart = false; // Whether we've detected a cart to process
    private boolean hasDetectedGroundItem = false; // Whether we picked up an item from ground

    // Target positions for smooth animation
    private float targetArmBaseRotation = 0.0f;   // Base rotation
    private float targetArmElbowAngle = -45.0f;   // Elbow angle
    private float targetArmWristAngle = 0.0f;     // Wrist angle
    private float targetGripperOpen = 0.0f;       // 0.0 = closed, 1.0 = open
    private float targetChestLidAngle = 0.0f;     // 0.0 = closed, 90.0 = fully open

    // Cart tracking for rendering
    private double cartX = 0.0;
    private double cartY = 0.0;
    private double cartZ = 0.0;
    private ModChestMinecartEntity currentModCart = null;
    private ItemStack heldItem = ItemStack.EMPTY;
    private net.minecraft.world.entity.vehicle.AbstractMinecartContainer currentCart = null;

    public MinerUnloadBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MINER_UNLOAD.get(), pos, state);
    }

    // Getters for rendering
    public AnimationPhase getAnimationPhase() {
        return animationPhase;
    }

    public int getAnimationTick() {
        return animationTick;
    }

    public float getArmBaseRotation() {
        return armBaseRotation;
    }

    public float getArmElbowAngle() {
        return armElbowAngle;
    }

    public float getArmWristAngle() {
        return armWristAngle;
    }

    public float getGripperOpen() {
        return gripperOpen;
    }

    public float getChestLidAngle() {
        return chestLidAngle;
    }

    public boolean hasDetectedCart() {
        return hasDetectedCart;
    }

    public double getCartX() {
        return cartX;
    }

    public double getCartY() {
        return cartY;
    }

    public double getCartZ() {
        return cartZ;
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHoldCart() {
        return holdCart;
    }

    public boolean isCartHeld() {
        return cartHeld;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setChanged();
        syncToClient();
    }

    public void setHoldCart(boolean holdCart) {
        this.holdCart = holdCart;
        if (!holdCart && cartHeld && cartToSend != null) {
            // Release held cart when toggling off
            releaseHeldCart();
        }
        setChanged();
        syncToClient();
    }

    public void toggleEnabled() {
        setEnabled(!enabled);
    }

    public void toggleHoldCart() {
        setHoldCart(!holdCart);
    }

    /**
     * Same release steps as the non-held send path in tick(); keep the two in step when changing
     * either.
     */
    private void releaseHeldCart() {
        if (cartToSend != null && cartHeld) {
            cartHeld = false;
            // Make chest visible again
            if (currentModCart != null) {
                currentModCart.setChestHidden(false);
            }
            // Push cart in opposite direction
            Direction pushDir = incomingDirection != null ? incomingDirection.getOpposite() : findRailDirection();
            if (pushDir != null) {
                cartToSend.setDeltaMovement(
                    pushDir.getStepX() * 0.4,
                    0,
                    pushDir.getStepZ() * 0.4
                );
            }
            cartToSend = null;
            currentModCart = null;
            hasDetectedCart = false;
            incomingDirection = null;
            detectCooldown = 100; // 5 seconds before picking up another cart
            // Let the arm return to idle
            animationPhase = AnimationPhase.RETURNING;
            animationTick = 0;
            syncToClient();
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.miner_unload");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new com.fenravan.iv.world.inventory.MinerUnloadMenu(id, inv, this.getBlockPos());
    }

    public void tick() {
        if (level == null) return;

        // Update animations on both client and server
        updateAnimation();

        // Server-side logic only
        if (level.isClientSide) return;

        // Cart state is set but the cart reference was lost; try to re-find the cart
        if ((cartHeld || hasDetectedCart) && cartToSend == null) {
            reacquireCartReference();
        }

        // A held cart is re-pinned to the rail tile every tick with zero velocity, so nothing else
        // can move it; this returns before the enabled and cooldown checks, so a disabled unloader
        // still keeps holding.
        if (cartHeld && cartToSend != null) {
            // Keep the held cart pinned in place
            Direction facing = getBlockState().getValue(MinerUnloadBlock.FACING);
            Direction railDir = facing.getCounterClockWise();
            BlockPos railPos = worldPosition.relative(railDir);

            double targetX = railPos.getX() + 0.5;
            double targetY = worldPosition.getY();
            double targetZ = railPos.getZ() + 0.5;

            cartToSend.setDeltaMovement(0, 0, 0);
            cartToSend.setPos(targetX, targetY, targetZ);
            return;
        }

        // If we're holding a cart waiting for animation, count down
        if (cartToSend != null && sendDelay > 0) {
            sendDelay--;
            if (sendDelay == 0) {
                // Holding keeps cartToSend set and the chest hidden; release comes from
                // setHoldCart(false) or from reacquireCartReference finding the cart empty.
                if (holdCart) {
                    // Enter holding mode
                    cartHeld = true;
                    syncToClient();
                } else {
                    // Make chest visible again
                    if (currentModCart != null) {
                        currentModCart.setChestHidden(false);
                    }
                    // Push the cart in opposite direction it came from
                    Direction pushDir = incomingDirection != null ? incomingDirection.getOpposite() : findRailDirection();
                    if (pushDir != null) {
                        cartToSend.setDeltaMovement(
                            pushDir.getStepX() * 0.4,
                            0,
                            pushDir.getStepZ() * 0.4
                        );
                    }
                    cartToSend = null;
                    currentModCart = null;
                    hasDetectedCart = false; // Reset for next cart
                    incomingDirection = null; // Reset direction
                    // 100 ticks at 20 ticks per second is 5 seconds, which stops the same cart
                    // from being grabbed again as it rolls out of the 2-block search box.
                    detectCooldown = 100; // 5 seconds before picking up another cart
                    // Let the arm return to idle
                    animationPhase = AnimationPhase.RETURNING;
                    animationTick = 0;
                    syncToClient();
                }
            }
            return;
        }

        // Disabling stops only new detection; a cart already counting down or held is still sent
        // or kept above.
        if (!enabled) return;

        // Wait after sending a cart
        if (detectCooldown > 0) {
            detectCooldown--;
            return;
        }

        // Scan only every 5th tick: 20 ticks per second gives 4 scans per second, so the phase
        // checks below also run only on those ticks.
        tickCounter++;
        // Check every 5 ticks (4 times per second)
        if (tickCounter < 5) return;
        tickCounter = 0;

        // Look for minecarts near this unloader (within 2 blocks)
        AABB searchBox = new AABB(worldPosition).inflate(2.0);
        List<net.minecraft.world.entity.vehicle.AbstractMinecartContainer> minecarts = level.getEntitiesOfClass(
            net.minecraft.world.entity.vehicle.AbstractMinecartContainer.class, searchBox);

        boolean foundCart = false;

        // Process the first mod chest cart or vanilla minecart chest nearby
        for (net.minecraft.world.entity.vehicle.AbstractMinecartContainer cart : minecarts) {
            // Only the mod chest cart and the vanilla chest minecart are handled; other container
            // carts, such as hopper carts, are skipped and do not count as found.
            if (!(cart instanceof ModChestMinecartEntity) && !(cart instanceof net.minecraft.world.entity.vehicle.MinecartChest)) {
                continue;
            }

            foundCart = true;

            // Position cart on the rail tile (opposite to where minecart stop would be)
            Direction facing = getBlockState().getValue(MinerUnloadBlock.FACING);
            // The rail tile is counter-clockwise from FACING and the container side is clockwise
            // (see findContainer), so the arm turns 180 degrees between them.
            Direction railDir = facing.getCounterClockWise(); // Opposite of minecart stop
            BlockPos railPos = worldPosition.relative(railDir);

            // Position at center of rail
            double targetX = railPos.getX() + 0.5;
            double targetY = worldPosition.getY(); // Match unloader's Y level
            double targetZ = railPos.getZ() + 0.5;

            // Set cart rotation based on the rail direction
            float cartYaw = 0.0f;
            if (railDir == Direction.EAST || railDir == Direction.WEST) {
                cartYaw = 90.0f; // East-West orientation
            }

            // Detect incoming direction from cart's velocity (before we freeze it)
            if (!hasDetectedCart && incomingDirection == null) {
                double dx = cart.getDeltaMovement().x;
                double dz = cart.getDeltaMovement().z;
                if (Math.abs(dx) > 0.01 || Math.abs(dz) > 0.01) {
                    // The larger axis wins; on a tie, such as a diagonal, the Z axis is used.
                    if (Math.abs(dx) > Math.abs(dz)) {
                        incomingDirection = dx > 0 ? Direction.EAST : Direction.WEST;
                    } else {
                        incomingDirection = dz > 0 ? Direction.SOUTH : Direction.NORTH;
                    }
                }
            }

            // Pin the cart every scan so it cannot roll away during the animation.
            cart.setDeltaMovement(0, 0, 0);
            cart.setPos(targetX, targetY, targetZ);
            cart.setYRot(cartYaw); // Rotate cart to align with rail direction

            // Track cart position for rendering
            cartX = targetX;
            cartY = targetY;
            cartZ = targetZ;

            // Track mod cart for chest visibility
            if (cart instanceof ModChestMinecartEntity mc) {
                currentModCart = mc;
            }
            currentCart = cart;

            // Start animation sequence when cart first arrives
            if (!hasDetectedCart && !hasDetectedGroundItem) {
                hasDetectedCart = true;
                animationPhase = AnimationPhase.REACHING_TO_LOCK;
                animationTick = 0;
                // Hide the chest during animation
                if (currentModCart != null) {
                    currentModCart.setChestHidden(true);
                }
                syncToClient();
            }

            // Animation-driven item processing
            if (animationPhase == AnimationPhase.GRABBING_ITEMS && heldItem.isEmpty()) {
                // Pick up one stack of items while in the grabbing phase
                heldItem = extractOneStack(cart);
                if (!heldItem.isEmpty()) {
                    // Successfully picked up items, move to lifting
                    animationPhase = AnimationPhase.LIFTING_ITEMS;
                    animationTick = 0;
                    syncToClient();
                } else if (isContainerEmpty(cart)) {
                    // Cart is empty, prepare to close
                    animationPhase = AnimationPhase.CLOSING_LID;
                    animationTick = 0;
                    syncToClient();
                }
            }

            // If animation is complete and cart is still here, processing is done
            if (animationPhase == AnimationPhase.CLOSING_LID) {
                // Processing animation complete, ready to send cart
                if (animationTick > 25) { // After closing lid animation
                    cartToSend = cart; // Store reference to send after animation
                    sendDelay = 20; // 1 second delay before sending
                }
            }
            break;
        }

        // If we were tracking a cart but it's gone, reset tracking
        if (!foundCart && hasDetectedCart) {
            hasDetectedCart = false;
            animationPhase = AnimationPhase.IDLE;
            animationTick = 0;
            chestLidAngle = 0.0f;
            targetChestLidAngle = 0.0f;

            // Reset chest visibility
            if (currentModCart != null) {
                currentModCart.setChestHidden(false);
            }
            currentModCart = null;
            currentCart = null;
            syncToClient();
        }

        // Ground item detection
        if (!foundCart && !hasDetectedCart && !hasDetectedGroundItem && animationPhase == AnimationPhase.IDLE && heldItem.isEmpty()) {
            List<ItemEntity> groundItems = level.getEntitiesOfClass(ItemEntity.class, searchBox);
            if (!groundItems.isEmpty()) {
                // Found an item on the ground, pick it up
                ItemEntity itemEntity = groundItems.get(0);
                if (!itemEntity.getItem().isEmpty()) {
                    heldItem = itemEntity.getItem().copy();
                    itemEntity.discard();
                    hasDetectedGroundItem = true;
                    animationPhase = AnimationPhase.REACHING_TO_GROUND;
                    animationTick = 0;
                    syncToClient();
                }
            }
        }

        // Handle ground item return
        if (hasDetectedGroundItem && animationPhase == AnimationPhase.RETURNING_FROM_GROUND) {
            // Item was already deposited while dropping; go back to IDLE
            if (animationTick > 20) {
                hasDetectedGroundItem = false;
                animationPhase = AnimationPhase.IDLE;
                animationTick = 0;
                syncToClient();
            }
        }
    }

    private void updateAnimation() {
        // Runs on both client and server, so each side advances the phases from its own tick
        // count; syncToClient sends the phase at the key points to resynchronise them.
        animationTick++;

        // Fraction of the remaining distance covered each tick
        float lerpSpeed = 0.12f; // Base speed
        float fastLerp = 0.18f; // Faster for gripper

        // Animation phases with smooth interpolation
        switch (animationPhase) {
            case IDLE:
                // Collapsed rest position
                targetArmBaseRotation = 0.0f;    // Base facing forward
                targetArmElbowAngle = -20.0f;     // Slightly bent for tight alignment
                targetArmWristAngle = 0.0f;       // Wrist straight
                targetGripperOpen = 0.2f;         // Gripper slightly open
                targetChestLidAngle = 0.0f;
                break;

            case REACHING_TO_LOCK:
                // Reach out toward chest with wide-open gripper
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -60.0f;     // Extended
                targetArmWristAngle = 60.0f;      // Rotate wrist to orient gripper forward-down
                targetGripperOpen = 1.0f;         // Wide open - ready to grip the padlock
                targetChestLidAngle = 0.0f;

                // Transition to grabbing after arm moves
                if (animationTick > 30) {
                    animationPhase = AnimationPhase.GRABBING_LOCK;
                    animationTick = 0;
                }
                break;

            case GRABBING_LOCK:
                // Close gripper on padlock
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -65.0f;     // Slightly more extension
                targetArmWristAngle = 65.0f;      // Hold wrist angle
                targetGripperOpen = 0.0f;         // Close on padlock
                targetChestLidAngle = 0.0f;

                // Transition to lifting lid after grip established
                if (animationTick > 15) {
                    animationPhase = AnimationPhase.LIFTING_LID;
                    animationTick = 0;
                }
                break;

            case LIFTING_LID:
                // Lift the padlock and lid, raise the arm with it
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -30.0f;     // Fold arm inward to lift up
                targetArmWristAngle = 30.0f;      // Angle gripper
                targetGripperOpen = 0.0f;         // Hold padlock
                targetChestLidAngle = 90.0f;      // Open lid to 90°

                // Transition to holding after lid is fully open
                if (animationTick > 35) {
                    animationPhase = AnimationPhase.HOLDING_OPEN;
                    animationTick = 0;
                }
                break;

            case HOLDING_OPEN:
                // Brief pause with the chest open
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -25.0f;
                targetArmWristAngle = 25.0f;
                targetGripperOpen = 1.0f;         // Release padlock
                targetChestLidAngle = 90.0f;      // Keep lid open

                // Transition to reaching into chest
                if (animationTick > 10) {
                    animationPhase = AnimationPhase.REACHING_INTO_CHEST;
                    animationTick = 0;
                }
                break;

            case REACHING_INTO_CHEST:
                // Extend arm down into the open chest
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -75.0f;     // Reach down into chest
                targetArmWristAngle = 50.0f;      // Reorient for grabbing
                targetGripperOpen = 1.0f;         // Wide open
                targetChestLidAngle = 90.0f;      // Keep lid open

                // Transition to grabbing items after reaching in
                if (animationTick > 20) {
                    animationPhase = AnimationPhase.GRABBING_ITEMS;
                    animationTick = 0;
                }
                break;

            // No timeout here; tick() leaves this phase either by taking a stack or by finding the
            // cart empty.
            case GRABBING_ITEMS:
                // Pick up items from chest
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -80.0f;     // Maximum reach down
                targetArmWristAngle = 55.0f;      // Tight grip position
                targetGripperOpen = 0.0f;         // Close on items
                targetChestLidAngle = 90.0f;      // Keep lid open

                // Items are extracted in tick(), which also leaves this phase
                break;

            case LIFTING_ITEMS:
                // Lift items out of chest
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -35.0f;     // Lift arm with items
                targetArmWristAngle = 15.0f;      // Keep items facing forward
                targetGripperOpen = 0.0f;         // Hold items
                targetChestLidAngle = 90.0f;      // Keep lid open

                // Transition to moving after lift is complete
                if (animationTick > 20) {
                    animationPhase = AnimationPhase.MOVING_TO_CONTAINER;
                    animationTick = 0;
                }
                break;

            // The base rotation is eased linearly, so 0 to 180 passes through every angle instead
            // of wrapping; 40 ticks at 12% gets to about 99.4% of the way.
            case MOVING_TO_CONTAINER:
                // Rotate arm to the side facing the container
                targetArmBaseRotation = 180.0f;   // Rotate 180° to face other side
                targetArmElbowAngle = -50.0f;     // Moderate arm angle
                targetArmWristAngle = -10.0f;     // Angle wrist for container approach
                targetGripperOpen = 0.0f;         // Keep holding items
                targetChestLidAngle = 90.0f;      // Keep lid open

                // Transition to dropping after rotation
                if (animationTick > 40) {
                    animationPhase = AnimationPhase.DROPPING_ITEMS;
                    animationTick = 0;
                }
                break;

            case DROPPING_ITEMS:
                // Extend arm towards container and drop items
                targetArmBaseRotation = 180.0f;
                targetArmElbowAngle = -55.0f;     // Extend towards container
                targetArmWristAngle = -15.0f;     // Position for drop
                targetGripperOpen = 1.0f;         // Open to drop items
                targetChestLidAngle = 90.0f;      // Keep lid open

                // Deposit items into container when arm is extended
                if (animationTick == 8 && !heldItem.isEmpty() && level != null && !level.isClientSide) {
                    depositItemToContainer();
                }

                // Transition to returning to chest after drop completes
                if (animationTick > 15) {
                    animationPhase = AnimationPhase.RETURNING_TO_CHEST;
                    animationTick = 0;
                }
                break;

            case RETURNING_TO_CHEST:
                // Rotate back to chest side
                targetArmBaseRotation = 0.0f;     // Rotate back
                targetArmElbowAngle = -25.0f;     // Slightly elevated
                targetArmWristAngle = 25.0f;
                targetGripperOpen = 0.5f;         // Relaxed
                // Ground items never open the lid, so it stays shut on the way back.
                targetChestLidAngle = hasDetectedGroundItem ? 0.0f : 90.0f;     // Close lid for ground item, keep open for chest

                // Check if chest is empty to determine next phase
                if (animationTick > 35) {
                    if (hasDetectedGroundItem) {
                        // Ground item handled, transition to return animation
                        animationPhase = AnimationPhase.RETURNING_FROM_GROUND;
                        animationTick = 0;
                    } else if (currentCart != null && !currentCart.isRemoved() && !isContainerEmpty(currentCart)) {
                        // Chest still has items, keep grabbing
                        animationPhase = AnimationPhase.REACHING_INTO_CHEST;
                        animationTick = 0;
                    } else {
                        // Chest is empty, close lid and finish
                        animationPhase = AnimationPhase.CLOSING_LID;
                        animationTick = 0;
                    }
                }
                break;

            case CLOSING_LID:
                // Return to ready position then close lid
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -60.0f;     // Return to extended position
                targetArmWristAngle = 60.0f;
                targetGripperOpen = 0.0f;
                targetChestLidAngle = 0.0f;       // Close lid

                // Transition to returning after lid is closed
                if (animationTick > 35) {
                    animationPhase = AnimationPhase.RETURNING;
                    animationTick = 0;
                }
                break;

            case RETURNING:
                // Smoothly return to the collapsed rest position
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -20.0f;     // Slightly bent for tight fit
                targetArmWristAngle = 0.0f;       // Straight
                targetGripperOpen = 0.2f;         // Gripper slightly open
                targetChestLidAngle = 0.0f;

                // Return to idle
                if (animationTick > 30) {
                    animationPhase = AnimationPhase.IDLE;
                    animationTick = 0;
                }
                break;

            case REACHING_TO_GROUND:
                // Reach down to pick up item from ground
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -85.0f;     // Reach down
                targetArmWristAngle = 70.0f;      // Angle for grabbing item
                targetGripperOpen = 1.0f;         // Open to grab item
                targetChestLidAngle = 0.0f;       // Lid closed

                // Transition to lifting after reaching
                if (animationTick > 20) {
                    // Shares LIFTING_ITEMS and the rest of the chest path; hasDetectedGroundItem
                    // decides the branch in RETURNING_TO_CHEST.
                    animationPhase = AnimationPhase.LIFTING_ITEMS;
                    animationTick = 0;
                }
                break;

            case RETURNING_FROM_GROUND:
                // Item already deposited while dropping; tick() switches back to IDLE
                targetArmBaseRotation = 0.0f;
                targetArmElbowAngle = -20.0f;
                targetArmWristAngle = 0.0f;
                targetGripperOpen = 0.2f;
                targetChestLidAngle = 0.0f;
                break;
        }

        // Smooth interpolation towards targets (lerp)
        armBaseRotation += (targetArmBaseRotation - armBaseRotation) * lerpSpeed;
        armElbowAngle += (targetArmElbowAngle - armElbowAngle) * lerpSpeed;
        armWristAngle += (targetArmWristAngle - armWristAngle) * lerpSpeed;
        gripperOpen += (targetGripperOpen - gripperOpen) * fastLerp; // Faster for gripper
        chestLidAngle += (targetChestLidAngle - chestLidAngle) * lerpSpeed;

        // Sync chest lid angle to the chest cart entity
        if (currentModCart != null && !currentModCart.isRemoved()) {
            currentModCart.setLidAngle(chestLidAngle);
        }
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            // Flag 3 updates neighbours and sends the change to clients, which then receive
            // getUpdateTag through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("enabled", enabled);
        tag.putBoolean("holdCart", holdCart);
        tag.putBoolean("cartHeld", cartHeld);
        if (incomingDirection != null) {
            tag.putInt("incomingDirection", incomingDirection.get3DDataValue());
        }
        // Stored by ordinal, so reordering or inserting AnimationPhase constants changes what
        // saved worlds load into.
        tag.putInt("animationPhase", animationPhase.ordinal());
        tag.putInt("animationTick", animationTick);
        tag.putFloat("armBaseRotation", armBaseRotation);
        tag.putFloat("armElbowAngle", armElbowAngle);
        tag.putFloat("armWristAngle", armWristAngle);
        tag.putFloat("gripperOpen", gripperOpen);
        tag.putFloat("chestLidAngle", chestLidAngle);
        tag.putBoolean("hasDetectedCart", hasDetectedCart);
        tag.putBoolean("hasDetectedGroundItem", hasDetectedGroundItem);
        tag.putDouble("cartX", cartX);
        tag.putDouble("cartY", cartY);
        tag.putDouble("cartZ", cartZ);
        if (!heldItem.isEmpty()) {
            tag.put("heldItem", heldItem.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key defaults to enabled, which matches the field's default for blocks saved
        // without it.
        this.enabled = tag.contains("enabled") ? tag.getBoolean("enabled") : true;
        this.holdCart = tag.getBoolean("holdCart");
        this.cartHeld = tag.getBoolean("cartHeld");
        if (tag.contains("incomingDirection")) {
            this.incomingDirection = Direction.from3DDataValue(tag.getInt("incomingDirection"));
        } else {
            this.incomingDirection = null;
        }
        int phaseOrdinal = tag.getInt("animationPhase");
        // Out-of-range ordinals keep the current phase rather than throwing.
        if (phaseOrdinal >= 0 && phaseOrdinal < AnimationPhase.values().length) {
            this.animationPhase = AnimationPhase.values()[phaseOrdinal];
        }
        this.animationTick = tag.getInt("animationTick");
        this.armBaseRotation = tag.getFloat("armBaseRotation");
        this.armElbowAngle = tag.getFloat("armElbowAngle");
        this.armWristAngle = tag.getFloat("armWristAngle");
        this.gripperOpen = tag.getFloat("gripperOpen");
        this.chestLidAngle = tag.getFloat("chestLidAngle");
        this.hasDetectedCart = tag.getBoolean("hasDetectedCart");
        this.hasDetectedGroundItem = tag.getBoolean("hasDetectedGroundItem");
        this.cartX = tag.getDouble("cartX");
        this.cartY = tag.getDouble("cartY");
        this.cartZ = tag.getDouble("cartZ");
        if (tag.contains("heldItem")) {
            this.heldItem = ItemStack.parse(registries, tag.getCompound("heldItem")).orElse(ItemStack.EMPTY);
        } else {
            this.heldItem = ItemStack.EMPTY;
        }
    }

    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putBoolean("enabled", enabled);
        tag.putBoolean("holdCart", holdCart);
        tag.putBoolean("cartHeld", cartHeld);
        tag.putInt("animationPhase", animationPhase.ordinal());
        tag.putFloat("armBaseRotation", armBaseRotation);
        tag.putFloat("armElbowAngle", armElbowAngle);
        tag.putFloat("armWristAngle", armWristAngle);
        tag.putFloat("gripperOpen", gripperOpen);
        tag.putFloat("chestLidAngle", chestLidAngle);
        tag.putBoolean("hasDetectedCart", hasDetectedCart);
        tag.putBoolean("hasDetectedGroundItem", hasDetectedGroundItem);
        tag.putDouble("cartX", cartX);
        tag.putDouble("cartY", cartY);
        tag.putDouble("cartZ", cartZ);
        if (!heldItem.isEmpty()) {
            tag.put("heldItem", heldItem.save(registries));
        }
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private boolean isCartEmpty(MinecartChest cart) {
        // Check if minecart chest is empty
        return isContainerEmpty(cart);
    }

    /**
     * Search a 3x3x3 box around the rail tile for the first chest cart. It sets cartToSend even
     * while the cart is only detected and not yet held, which sends the next tick into the
     * sendDelay branch.
     */
    private void reacquireCartReference() {
        // Try to find the cart in the world near the rail position
        if (level == null || level.isClientSide) return;

        Direction facing = getBlockState().getValue(MinerUnloadBlock.FACING);
        Direction railDir = facing.getCounterClockWise();
        BlockPos railPos = worldPosition.relative(railDir);
        AABB searchBox = new AABB(railPos).inflate(1.0);

        List<net.minecraft.world.entity.vehicle.AbstractMinecartContainer> minecarts = level.getEntitiesOfClass(
            net.minecraft.world.entity.vehicle.AbstractMinecartContainer.class, searchBox);

        for (net.minecraft.world.entity.vehicle.AbstractMinecartContainer cart : minecarts) {
            if (cart instanceof ModChestMinecartEntity || cart instanceof net.minecraft.world.entity.vehicle.MinecartChest) {
                // Found the cart again, re-establish reference
                cartToSend = cart;
                currentCart = cart;

                if (cart instanceof ModChestMinecartEntity mc) {
                    currentModCart = mc;
                    // Ensure chest stays hidden
                    if (cartHeld) {
                        mc.setChestHidden(true);
                    }
                }

                // Position it correctly
                double targetX = railPos.getX() + 0.5;
                double targetY = worldPosition.getY();
                double targetZ = railPos.getZ() + 0.5;
                cart.setDeltaMovement(0, 0, 0);
                cart.setPos(targetX, targetY, targetZ);
                cartX = targetX;
                cartY = targetY;
                cartZ = targetZ;

                // Check if cart is empty in held mode
                if (cartHeld && isContainerEmpty(cart)) {
                    // All items retrieved, release cart
                    cartHeld = false;
                    sendDelay = 20; // Small delay before release
                    animationPhase = AnimationPhase.CLOSING_LID;
                    animationTick = 0;
                    syncToClient();
                }
                return;
            }
        }

        // Cart not found - reset all state
        if (cartHeld || hasDetectedCart) {
            cartHeld = false;
            hasDetectedCart = false;
            cartToSend = null;
            currentCart = null;
            currentModCart = null;
            animationPhase = AnimationPhase.IDLE;
            animationTick = 0;
            incomingDirection = null;
            syncToClient();
        }
    }

    private boolean isContainerEmpty(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fallback push direction when no incoming velocity was recorded. A miner stop next to the
     * rail wins and the cart goes the other way; otherwise it heads toward an adjacent powered
     * rail; otherwise it takes the first axis direction.
     */
    private Direction findRailDirection() {
        // Get the direction of the rail from the unloader block
        Direction facing = getBlockState().getValue(MinerUnloadBlock.FACING);
        Direction railDir = facing.getCounterClockWise();
        BlockPos railPos = worldPosition.relative(railDir);

        // Check what type of rail is at this position
        BlockState railState = level.getBlockState(railPos);

        // Directions to check along the rail
        Direction[] railDirs;

        // Only plain and powered rails are read for shape; any non-EAST_WEST shape, including
        // slopes and curves, counts as north-south.
        if (railState.is(net.minecraft.world.level.block.Blocks.POWERED_RAIL) ||
            railState.is(net.minecraft.world.level.block.Blocks.RAIL)) {

            // Get the rail shape
            net.minecraft.world.level.block.state.properties.RailShape shape = null;
            if (railState.is(net.minecraft.world.level.block.Blocks.POWERED_RAIL)) {
                shape = railState.getValue(net.minecraft.world.level.block.PoweredRailBlock.SHAPE);
            } else if (railState.is(net.minecraft.world.level.block.Blocks.RAIL)) {
                shape = railState.getValue(net.minecraft.world.level.block.RailBlock.SHAPE);
            }

            // Determine which directions we should check based on the rail shape
            if (shape == net.minecraft.world.level.block.state.properties.RailShape.EAST_WEST) {
                railDirs = new Direction[]{Direction.EAST, Direction.WEST};
            } else {
                // NORTH_SOUTH or other shapes - check NORTH and SOUTH
                railDirs = new Direction[]{Direction.NORTH, Direction.SOUTH};
            }
        } else {
            // Default: check all four directions
            railDirs = new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        }

        // First priority: check for miner_stop blocks adjacent to the rail
        // If found, go the opposite way from the miner stop
        for (Direction dir : railDirs) {
            BlockPos checkPos = railPos.relative(dir);
            BlockState checkState = level.getBlockState(checkPos);
            if (checkState.is(com.fenravan.iv.registry.ModBlocks.MINER_STOP.get())) {
                // Found miner stop - go opposite of miner stop direction
                return dir.getOpposite();
            }
        }

        // Second priority: look for connecting powered rails
        for (Direction dir : railDirs) {
            BlockPos checkPos = railPos.relative(dir);
            BlockState checkState = level.getBlockState(checkPos);
            if (checkState.is(net.minecraft.world.level.block.Blocks.POWERED_RAIL)) {
                return dir;
            }
        }

        // Fallback: pick the first direction based on rail alignment
        return railDirs.length > 0 ? railDirs[0] : Direction.NORTH;
    }

    /**
     * Takes the whole stack from the first non-empty slot and clears that slot; it returns EMPTY
     * only when every slot is empty.
     */
    private ItemStack extractOneStack(Container container) {
        // Take the whole stack from the first non-empty slot in the container
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                ItemStack extracted = stack.copy();
                container.setItem(i, ItemStack.EMPTY);
                return extracted;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * On a failed or missing container the stack is dropped as an item above the block, so it is
     * never lost; heldItem is always cleared.
     */
    private void depositItemToContainer() {
        if (heldItem.isEmpty()) return;

        // Find the container block, then try to insert the stack
        MinerContainerBlockEntity container = findContainer();

        if (container != null) {
            // Try to add the item to the container (it will handle stacking and placement)
            if (container.addItemToInventory(heldItem)) {
                // Item was successfully added to container
                heldItem = ItemStack.EMPTY;
                syncToClient();
                return;
            }
        }

        // If we couldn't deposit it somewhere, drop it
        if (level != null && !level.isClientSide) {
            ItemEntity droppedItem = new ItemEntity(level,
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.0,
                worldPosition.getZ() + 0.5,
                heldItem.copy());
            droppedItem.setDeltaMovement(0, 0.1, 0);
            level.addFreshEntity(droppedItem);
        }
        heldItem = ItemStack.EMPTY;
        syncToClient();
    }

    private MinerContainerBlockEntity findContainer() {
        if (level == null) return null;

        Direction facing = getBlockState().getValue(MinerUnloadBlock.FACING);
        Direction containerDir = facing.getClockWise();

        // Search a horizontal area around the block next to the unloader on the container side
        for (int dx = -3; dx <= 4; dx++) {
            for (int dz = -3; dz <= 4; dz++) {
                BlockPos checkPos = worldPosition.relative(containerDir).offset(dx, 0, dz);
                if (level.getBlockEntity(checkPos) instanceof MinerContainerBlockEntity container) {
                    return container;
                }
            }
        }

        return null;
    }
}
