/*
 * A locomotive cart that burns coal, charcoal or coal blocks from a nine-slot fuel inventory, is
 * driven by a throttle, and pulls wagons along the path it has travelled. On each server tick it
 * refreshes the driver flag, burns fuel, turns the throttle into velocity along its yaw, and
 * animates the wheels and smoke. It then records trail points and moves each attached wagon toward
 * a point a fixed spacing further back along that trail. Wagons are tracked by UUID in a saved
 * list, backed by a weak-reference cache that is refilled by searching the world and pruned every
 * 100 ticks. A click attaches a wagon the player has leashed; otherwise the click point, in the
 * train's local frame, opens the fuel menu, works the cab door or seats the player.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Train posielny que arrastra wagones formando una linea de combois.
 * El primer wagon es el posielny, los demas siguen automaticamente.
 */
public class MiningTrainEntity extends AbstractMinecart implements Container, MenuProvider {
    // Datos sincronizados con el cliente
    private static final EntityDataAccessor<Float> DATA_SMOKE_TIME = SynchedEntityData.defineId(MiningTrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_RUNNING = SynchedEntityData.defineId(MiningTrainEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_WHEEL_ROTATION = SynchedEntityData.defineId(MiningTrainEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_DOOR_OPEN = SynchedEntityData.defineId(MiningTrainEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_HAS_DRIVER = SynchedEntityData.defineId(MiningTrainEntity.class, EntityDataSerializers.BOOLEAN);

    // Constantes
    private static final double COUPLING_DISTANCE = 2.5;
    /**
     * Gap both between recorded trail points and between wagons: wagon i is aimed (i+1)*2.2 blocks
     * back along the trail, so the third wagon (i=2) sits 6.6 blocks back.
     */
    private static final double WAGON_SPACING = 2.2;
    private static final int FUEL_SLOTS = 9;
    /**
     * Burn time for one coal or charcoal; a coal block gives ten times this, 16000 ticks.
     */
    private static final int COAL_BURN_TICKS = 1600;
    /**
     * Speeds are in blocks per tick along the facing. At 0.02 per tick, going from rest to the
     * full 0.5 takes 25 ticks.
     */
    private static final double MAX_SPEED = 0.5;
    private static final double ACCELERATION = 0.02;

    // Lista de wagones enganchados
    private final List<UUID> attachedWagons = new ArrayList<>();
    /**
     * Trail of past positions, newest at index 0, with neighbours at least WAGON_SPACING apart. It
     * is not saved, so it starts empty again after loading.
     */
    private final List<Vec3> positionHistory = new ArrayList<>();
    /**
     * Only 20 points are kept, so the trail is finite; a wagon whose target lies past its end is
     * not moved that tick.
     */
    private static final int HISTORY_SIZE = 20;

    // Animacion
    private float prevWheelRotation = 0;
    /**
     * Remaining burn ticks. It counts down every server tick while above zero, even with the
     * throttle at zero, and is saved as "FuelTicks".
     */
    private int fuelTicks = 0;

    // Cache de wagones para rendimiento (WeakReference para no causar memory leak)
    private final java.util.Map<UUID, java.lang.ref.WeakReference<TrainWagonEntity>> wagonCache = new java.util.HashMap<>();
    /**
     * Counts server ticks up to WAGON_CACHE_CLEANUP_INTERVAL, then goes back to zero.
     */
    private int wagonCacheCleanupTick = 0;
    private static final int WAGON_CACHE_CLEANUP_INTERVAL = 100; // Limpiar cada 100 ticks

    // Inventario de combustible
    private final net.neoforged.neoforge.items.ItemStackHandler fuelInventory = new net.neoforged.neoforge.items.ItemStackHandler(FUEL_SLOTS);

    // Control de movimiento
    private double throttle = 0;
    private boolean isControlled = false;

    /**
     * Constructor used when the registered entity type creates the entity, for example when it is
     * loaded from a save.
     */
    public MiningTrainEntity(EntityType<? extends MiningTrainEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Builds the train with the registered MINING_TRAIN type at the given position.
     */
    public MiningTrainEntity(Level level, double x, double y, double z) {
        super(ModEntities.MINING_TRAIN.get(), level);
        this.setPos(x, y, z);
    }

    /**
     * Every accessor read or written by this class must get its default here first, or entityData
     * lookups on it fail.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SMOKE_TIME, 0.0f);
        builder.define(DATA_RUNNING, false);
        builder.define(DATA_WHEEL_ROTATION, 0.0f);
        builder.define(DATA_DOOR_OPEN, false);
        builder.define(DATA_HAS_DRIVER, false);
    }

    // === Getters/Setters de estado ===

    public boolean isDoorOpen() {
        return this.entityData.get(DATA_DOOR_OPEN);
    }

    /**
     * Written to synced data, so clients see the door state change; it is also saved as
     * "DoorOpen".
     */
    public void setDoorOpen(boolean open) {
        this.entityData.set(DATA_DOOR_OPEN, open);
    }

    public boolean hasDriver() {
        return this.entityData.get(DATA_HAS_DRIVER);
    }

    /**
     * Overwritten every server tick from whether the train has any passengers, so a value set from
     * outside lasts only until the next tick.
     */
    public void setHasDriver(boolean hasDriver) {
        this.entityData.set(DATA_HAS_DRIVER, hasDriver);
    }

    public net.neoforged.neoforge.items.ItemStackHandler getFuelInventory() {
        return this.fuelInventory;
    }

    public int getFuelTicks() {
        return this.fuelTicks;
    }

    public void setThrottle(double value) {
        // Clamps to [-1, 1], so 1.7 becomes 1.0. The sign chooses forward or reverse along the
        // yaw, and the size scales MAX_SPEED.
        this.throttle = Math.max(-1.0, Math.min(1.0, value));
    }

    public double getThrottle() {
        return this.throttle;
    }

    public float getSmokeTime() {
        return this.entityData.get(DATA_SMOKE_TIME);
    }

    public void setSmokeTime(float time) {
        this.entityData.set(DATA_SMOKE_TIME, time);
    }

    public boolean isRunning() {
        return this.entityData.get(DATA_RUNNING);
    }

    public void setRunning(boolean running) {
        this.entityData.set(DATA_RUNNING, running);
    }

    public float getWheelRotation() {
        return this.entityData.get(DATA_WHEEL_ROTATION);
    }

    /**
     * Degrees; tick keeps the value in the range -360 to 360 with a % 360.
     */
    public void setWheelRotation(float rotation) {
        this.entityData.set(DATA_WHEEL_ROTATION, rotation);
    }

    /**
     * Holds the wheel rotation read at the start of the current tick, before that tick's update.
     */
    public float getPrevWheelRotation() {
        return this.prevWheelRotation;
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller alter which wagons the train
     * pulls.
     */
    public List<UUID> getAttachedWagons() {
        return this.attachedWagons;
    }

    /**
     * A wagon already in the list is ignored. Otherwise the wagon goes to the end of the list,
     * which puts it furthest back. Its train UUID is set to this train, and cleanupDetachedWagons
     * relies on that back-link.
     */
    public void attachWagon(TrainWagonEntity wagon) {
        if (!attachedWagons.contains(wagon.getUUID())) {
            attachedWagons.add(wagon.getUUID());
            wagon.setTrainUUID(this.getUUID());
            // Registrar en cache
            this.registerWagonInCache(wagon);
            // Precachear referencia al tren para evitar búsquedas
            wagon.setCachedTrain(this);
        }
    }

    /**
     * Removing a wagon from the middle moves every later wagon one slot forward, so each is then
     * aimed one WAGON_SPACING closer.
     */
    public void detachWagon(TrainWagonEntity wagon) {
        attachedWagons.remove(wagon.getUUID());
        wagon.setTrainUUID(null);
        // Eliminar de cache
        wagonCache.remove(wagon.getUUID());
        // Limpiar referencia cacheada del tren
        wagon.setCachedTrain(null);
    }

    // === Logica de tick ===

    @Override
    public void tick() {
        // Read before super.tick and before any change this tick, so it holds the previous tick's
        // value.
        this.prevWheelRotation = this.getWheelRotation();

        super.tick();

        // All simulation runs on the server only; clients get the results through synced data and
        // position updates.
        if (!this.level().isClientSide) {
            // Actualizar estado del conductor
            this.setHasDriver(!this.getPassengers().isEmpty());

            // Consumir combustible
            this.consumeFuel();

            // Aplicar movimiento del throttle
            this.applyThrottleMovement();

            // Actualizar animacion de humo
            Vec3 movement = this.getDeltaMovement();
            // Horizontal speed in blocks per tick; vertical movement is ignored when deciding
            // whether the train is running.
            double speed = movement.horizontalDistance();

            // Below 0.01 blocks per tick the train counts as stopped, and the wheels and smoke do
            // not advance.
            if (speed > 0.01) {
                this.setRunning(true);
                // Wheels turn 50 degrees per block of travel: at 0.5 blocks per tick that is 25
                // degrees per tick.
                this.setWheelRotation((this.getWheelRotation() + (float) (speed * 50)) % 360);

                // Smoke only advances while fuel is burning, so a train coasting without fuel
                // shows none.
                if (fuelTicks > 0) {
                    this.setSmokeTime(this.getSmokeTime() + 0.1f);
                }
            } else {
                this.setRunning(false);
            }

            // Actualizar historial de posiciones
            this.updatePositionHistory();

            this.checkForNearbyWagons();

            // Arrastrar todos los wagones enganchados
            this.updateAttachedWagons();

            // Limpieza periódica del cache
            this.wagonCacheCleanupTick++;

            // Runs once every WAGON_CACHE_CLEANUP_INTERVAL ticks, which is every 100 server ticks.
            if (this.wagonCacheCleanupTick >= WAGON_CACHE_CLEANUP_INTERVAL) {
                this.wagonCacheCleanupTick = 0;
                // This runs before the pruning line, because findWagonByUUID inside it can add new
                // cache entries and drop stale ones.
                this.cleanupDetachedWagons();
                // Limpiar referencias débiles muertas
                this.wagonCache.entrySet().removeIf(entry -> entry.getValue().get() == null);
            }
        }
    }

    /**
     * A new item is only burned once fuelTicks has reached zero and the throttle is not zero.
     * Slots are scanned in order, and one item is taken from the first slot holding coal, charcoal
     * or a coal block; slots with other items are skipped. If nothing burnable is found, fuelTicks
     * stays at zero.
     */
    private void consumeFuel() {
        if (fuelTicks > 0) {
            fuelTicks--;
        } else if (throttle != 0) {
            for (int i = 0; i < FUEL_SLOTS; i++) {
                ItemStack stack = fuelInventory.getStackInSlot(i);
                if (!stack.isEmpty() && stack.getItem() == Items.COAL) {
                    stack.shrink(1);
                    fuelTicks = COAL_BURN_TICKS;
                    return;
                }
                if (!stack.isEmpty() && stack.getItem() == Items.CHARCOAL) {
                    stack.shrink(1);
                    fuelTicks = COAL_BURN_TICKS;
                    return;
                }
                if (!stack.isEmpty() && stack.getItem() == Items.COAL_BLOCK) {
                    stack.shrink(1);
                    // A coal block burns for 10 × 1600 = 16000 ticks.
                    fuelTicks = COAL_BURN_TICKS * 10;
                    return;
                }
            }
        }
    }

    /**
     * Runs right after consumeFuel in the same tick, so fuel burned this tick already drives the
     * train. With no fuel the throttle is set to zero, and since consumeFuel only burns fuel while
     * the throttle is not zero, the throttle has to be set again after refuelling.
     */
    private void applyThrottleMovement() {
        if (throttle != 0 && fuelTicks > 0) {
            float yaw = this.getYRot();
            double radians = Math.toRadians(yaw);

            // Usar el movimiento actual en lugar de crear uno nuevo
            Vec3 currentMovement = this.getDeltaMovement();
            // Projects the velocity onto the facing unit vector (-sin, cos). At yaw 0 the facing
            // is +Z, so a velocity of (0, 0, 0.3) gives 0.3, and (0, 0, -0.3) gives -0.3.
            double currentSpeed = -currentMovement.x * Math.sin(radians) + currentMovement.z * Math.cos(radians);

            // Calcular nueva velocidad objetivo
            double targetSpeed = throttle * MAX_SPEED;
            // Speed steps by ACCELERATION per tick toward the target instead of jumping there.
            // currentSpeed is the signed speed along the facing, so a negative throttle first
            // brakes a forward train and then reverses it.
            double newSpeed = currentSpeed + (targetSpeed > currentSpeed ? ACCELERATION : -ACCELERATION);
            // Keeps the result within ±MAX_SPEED, so the train never goes faster than 0.5 blocks
            // per tick in either direction.
            newSpeed = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, newSpeed));

            // Aplicar velocidad en direccion correcta usando el throttle para direccion
            double motionX = -Math.sin(radians) * newSpeed;
            // All motion is put along the facing, so any sideways part of the old velocity is
            // dropped. The vertical component is kept as it was.
            double motionZ = Math.cos(radians) * newSpeed;

            this.setDeltaMovement(motionX, currentMovement.y, motionZ);
        } else if (throttle != 0 && fuelTicks <= 0) {
            // Sin combustible, detener el throttle
            throttle = 0;
        }
    }

    // === Logica de interaccion ===

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Primero verificar si hay wagones que enganchar (por jugador)
        if (!this.level().isClientSide) {
            // Attaching a wagon is checked before everything else, so a player holding a wagon's
            // leash attaches it even while sneaking or looking at the boiler.
            TrainWagonEntity leashedWagon = this.findLeashedWagonByPlayer(player);

            if (leashedWagon != null) {
                // Enganchar el wagon al tren
                leashedWagon.detachLeash();
                this.attachWagon(leashedWagon);

                // Only the server reaches this return; the client carries on to the click-region
                // checks.
                return InteractionResult.SUCCESS;
            }
        }

        // Sneaking players skip all of the cab and boiler interactions.
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }

        // The click point is estimated as 3 blocks along the player's look direction from the
        // eyes, not taken from the actual hit position.
        Vec3 clickPos = player.getEyePosition().add(player.getLookAngle().scale(3.0));
        Vec3 trainPos = this.position();

        Vec3 localClick = clickPos.subtract(trainPos);

        float yaw = this.getYRot();
        // Rotates the world offset by the negative yaw, so the cab, bench, door and boiler boxes
        // below can be tested in an unrotated frame. Height is never tested.
        double radians = Math.toRadians(-yaw);

        double localX = localClick.x * Math.cos(radians) - localClick.z * Math.sin(radians);
        double localZ = localClick.x * Math.sin(radians) + localClick.z * Math.cos(radians);

        // The cab covers local X from 0.95 to 2.25 and |Z| up to 0.7.
        float cabX = 0.95f;
        float cabWidth = 1.3f;
        float cabDepth = 1.4f;

        // benchX = 0.95 + 1.3 × 0.55 = 1.665, so the seat box covers X from 1.465 to 2.315 and |Z|
        // up to 0.65.
        float benchX = cabX + cabWidth * 0.55f;
        float benchWidth = 0.35f;
        float benchDepth = 0.9f;

        // doorX = 0.95 + 1.3 − 0.08 = 2.17, so the door region starts at X 1.97 and has no upper
        // limit on X.
        float doorX = cabX + cabWidth - 0.08f;

        float boilerRadius = 0.45f;

        boolean inCabX = localX >= cabX && localX <= cabX + cabWidth;
        boolean inCabZ = Math.abs(localZ) <= cabDepth / 2;

        boolean onSeat = localX >= benchX - 0.2 && localX <= benchX + benchWidth + 0.3 &&
                Math.abs(localZ) <= benchDepth / 2 + 0.2;

        boolean atDoor = localX >= doorX - 0.2 && Math.abs(localZ) <= 0.4;
        // The boiler covers X from -2.5 up to 0.95 (cab start) and |Z| up to 0.65.
        boolean onBoiler = localX < cabX && localX > -2.5 && Math.abs(localZ) <= boilerRadius + 0.2;

        // The boiler is checked first, then the seat, then the door. The seat and door regions
        // overlap between X 1.97 and 2.315, and a click there is handled as a seat click.
        if (onBoiler) {
            if (!this.level().isClientSide) {
                player.openMenu(this);
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }

        // Seat clicks step through a sequence: the first click opens the door, the next seats the
        // player if the seat is empty, and once someone is riding, a click opens the fuel menu.
        if (inCabX && inCabZ && onSeat) {
            if (!this.level().isClientSide) {
                if (!this.isDoorOpen()) {
                    this.setDoorOpen(true);
                } else if (this.getPassengers().isEmpty()) {
                    player.startRiding(this);
                    this.isControlled = true;
                } else {
                    player.openMenu(this);
                }
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }

        if (atDoor) {
            if (!this.level().isClientSide) {
                this.setDoorOpen(!this.isDoorOpen());
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }

        // A click outside every region passes, so other handlers can still act on it.
        return InteractionResult.PASS;
    }

    /**
     * Seat geometry: cabX = 1.5 − 1.3 = 0.2, benchX = 0.2 + 0.715 = 0.915, so the seat is 1.115
     * blocks along (sin, -cos) of the yaw. That is opposite to the facing (-sin, cos) that
     * throttle movement uses. Its height is 0.5 + 0.08 + 0.4 + 0.3 = 1.28 above the train.
     */
    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        if (this.hasPassenger(passenger)) {
            float bodyLength = 3.0f;
            float cabX = bodyLength / 2 - 1.3f;
            float cabWidth = 1.3f;
            float benchX = cabX + cabWidth * 0.55f;
            float benchHeight = 0.4f;
            float wallThick = 0.08f;

            double seatLocalX = benchX + 0.2;
            double seatLocalY = 0.5 + wallThick + benchHeight + 0.3;

            float yaw = this.getYRot();
            double radians = Math.toRadians(yaw);

            double riderX = this.getX() + Math.sin(radians) * seatLocalX;
            double riderZ = this.getZ() - Math.cos(radians) * seatLocalX;
            double riderY = this.getY() + seatLocalY;

            callback.accept(passenger, riderX, riderY, riderZ);

            // The rider's body and head yaw are locked to the train's yaw every time it is
            // positioned.
            passenger.setYRot(this.getYRot());
            passenger.setYHeadRot(this.getYRot());
        }
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
    }

    /**
     * Dismounting sets the throttle to zero, so a train with no driver stops taking power and
     * stops burning new fuel.
     */
    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        this.isControlled = false;
        this.throttle = 0;
    }

    // === Logica de enganche ===

    private void updatePositionHistory() {
        Vec3 currentPos = this.position();
        // Newest position is kept at index 0, and the list is capped at HISTORY_SIZE entries.
        // A position is only recorded once the train is WAGON_SPACING away from the last one.
        if (!this.positionHistory.isEmpty() && currentPos.distanceTo(this.positionHistory.get(0)) < WAGON_SPACING) return;
        this.positionHistory.add(0, currentPos);

        // Drops the oldest points from the end until only HISTORY_SIZE remain.
        while (this.positionHistory.size() > HISTORY_SIZE) {
            this.positionHistory.remove(this.positionHistory.size() - 1);
        }
    }

    private void checkForNearbyWagons() {
    }

    /**
     * Moves each attached wagon part of the way toward its point on the trail and copies a damped
     * train velocity onto it. A wagon that cannot be found or has been removed is dropped from the
     * list after the loop, so the list is never changed during the iteration.
     */
    private void updateAttachedWagons() {
        // With no trail yet, for example in the first tick after loading, no wagon is moved and
        // none is dropped.
        if (positionHistory.isEmpty()) return;

        List<UUID> toRemove = new ArrayList<>();

        for (int i = 0; i < attachedWagons.size(); i++) {
            UUID wagonId = attachedWagons.get(i);
            // A wagon more than 30 blocks outside the train's bounding box is not found by the
            // search, so it is removed from the list below.
            TrainWagonEntity wagon = findWagonByUUID(wagonId);

            if (wagon != null && !wagon.isRemoved()) {
                // Calcular posicion objetivo basada en el historial
                Vec3 targetPos = this.trailPoint((i + 1) * WAGON_SPACING);
                // If the trail is too short to reach this wagon's point, the wagon keeps its place
                // in the list but is skipped entirely, velocity included.
                if (targetPos == null) continue;

                Vec3 currentWagonPos = wagon.position();
                Vec3 direction = targetPos.subtract(currentWagonPos);
                double distance = direction.horizontalDistance();

                // Offsets of 0.05 blocks or less are left alone, so wagons close to their point do
                // not jitter.
                if (distance > 0.05) {
                    // Calcular factor de interpolación
                    double lerpFactor = Math.min(1.0, distance / WAGON_SPACING);

                    // Interpolación suave hacia la posición objetivo (sin teleportación instantánea)
                    double newX = currentWagonPos.x + direction.x * lerpFactor * 0.5;
                    double newZ = currentWagonPos.z + direction.z * lerpFactor * 0.5;

                    // Height is set straight to the trail point's height, while X and Z are eased
                    // toward it.
                    wagon.setPos(newX, targetPos.y, newZ);

                    // Orientar el wagon en la dirección del movimiento
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
                    float currentYaw = wagon.getYRot();

                    // Interpolación angular suave
                    float yawDiff = targetYaw - currentYaw;
                    while (yawDiff > 180) yawDiff -= 360;
                    while (yawDiff < -180) yawDiff += 360;

                    // Turns 30% of the wrapped difference each tick. Wrapping into [-180, 180]
                    // makes the wagon take the short way around; for example, 350 degrees becomes
                    // -10.
                    wagon.setYRot(currentYaw + yawDiff * 0.3f);
                }

                // Aplicar velocidad suave
                wagon.setDeltaMovement(this.getDeltaMovement().scale(0.95));

                // Actualizar animación de ruedas
                double wagonSpeed = wagon.getDeltaMovement().horizontalDistance();
                // Uses the same 50-degrees-per-block wheel rule as the train.
                if (wagonSpeed > 0.01) {
                    wagon.setWheelRotation((wagon.getWheelRotation() + (float) (wagonSpeed * 50)) % 360);
                }
            } else {
                // Wagon ya no existe o fue removido, marcar para eliminar de la lista
                toRemove.add(wagonId);
            }
        }

        // Limpiar wagons inexistentes de la lista (no de cache aquì, ya se hace en otro lugar)
        toRemove.forEach(attachedWagons::remove);
    }

    /** The point the given distance back along the train's trail, or null while the trail is shorter. */
    @Nullable
    private Vec3 trailPoint(double distance) {
        // Walks from the train's current position through the trail points, newest first, taking
        // each segment's length off the remaining distance. It then interpolates inside the
        // segment that covers what is left. For example, with segments of 2.5 and 2.4, a distance
        // of 4.4 leaves 1.9 after the first, so the result lies 1.9/2.4 of the way along the
        // second.
        Vec3 from = this.position();
        for (Vec3 point : this.positionHistory) {
            double step = from.distanceTo(point);
            if (step >= distance) return from.add(point.subtract(from).scale(distance / step));
            distance -= step;
            from = point;
        }
        return null;
    }

    /**
     * Uses the cache if its entry is live. Otherwise it searches a box 30 blocks larger than the
     * train's bounding box and caches what it finds. It returns null if the wagon is not found.
     */
    private TrainWagonEntity findWagonByUUID(UUID uuid) {
        // Primero verificar en cache con WeakReference
        var cachedRef = this.wagonCache.get(uuid);
        if (cachedRef != null) {
            TrainWagonEntity cached = cachedRef.get();
            if (cached != null && !cached.isRemoved() && cached.isAlive()) {
                return cached;
            }
            // Entidad ya no existe, limpiar cache
            this.wagonCache.remove(uuid);
        }

        // Buscar en el mundo (solo si no hay en cache o expiró)
        // Usar getEntities con AABB expandido desde el tren
        net.minecraft.world.phys.AABB searchBox = this.getBoundingBox().inflate(30.0D);
        // The train itself is excluded from the search, and the UUID match means at most one
        // entity should match.
        List<Entity> entities = this.level().getEntities(this, searchBox,
            e -> e instanceof TrainWagonEntity && e.getUUID().equals(uuid));

        if (!entities.isEmpty()) {
            TrainWagonEntity wagon = (TrainWagonEntity) entities.get(0);
            // Actualizar cache con WeakReference
            this.wagonCache.put(uuid, new java.lang.ref.WeakReference<>(wagon));
            return wagon;
        }

        return null;
    }

    /**
     * Método público para registrar un wagón en el cache
     */
    public void registerWagonInCache(TrainWagonEntity wagon) {
        // Null or removed wagons are ignored, and a new entry replaces any earlier one for the
        // same UUID.
        if (wagon != null && !wagon.isRemoved()) {
            this.wagonCache.put(wagon.getUUID(), new java.lang.ref.WeakReference<>(wagon));
        }
    }

    /**
     * Searches 15 blocks around the player for wagons leashed to that player. When there are
     * several, only the first in the list is returned, so each click attaches one wagon.
     */
    private TrainWagonEntity findLeashedWagonByPlayer(Player player) {
        // Buscar wagones con correa del jugador (extendido a 15 bloques)
        net.minecraft.world.phys.AABB searchBox = player.getBoundingBox().inflate(15.0D);

        List<Entity> entities = this.level().getEntities(player, searchBox,
            e -> e instanceof TrainWagonEntity &&
                 ((TrainWagonEntity) e).isLeashedByPlayer() &&
                 player.getUUID().equals(((TrainWagonEntity) e).getLeashHolderUUID()));

        if (!entities.isEmpty()) {
            return (TrainWagonEntity) entities.get(0);
        }
        return null;
    }

    /**
     * Drops wagons that can no longer be found, have been removed, or whose train UUID no longer
     * names this train, for example one since attached to another train.
     */
    private void cleanupDetachedWagons() {
        attachedWagons.removeIf(uuid -> {
            TrainWagonEntity wagon = findWagonByUUID(uuid);
            return wagon == null || wagon.isRemoved() || !this.getUUID().equals(wagon.getTrainUUID());
        });
    }

    // === Sobrescrituras de AbstractMinecart ===

    @Override
    public BlockState getDisplayBlockState() {
        // Air means no block is drawn inside the cart.
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getDefaultDisplayOffset() {
        return 0;
    }

    @Override
    public AbstractMinecart.Type getMinecartType() {
        return AbstractMinecart.Type.RIDEABLE;
    }

    @Override
    protected Item getDropItem() {
        // Breaking the train drops a plain minecart item.
        return Items.MINECART;
    }

    /**
     * Throttle, trail history and the wagon cache are not saved, so after a reload the throttle is
     * zero and the trail builds up again.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("SmokeTime", this.getSmokeTime());
        tag.putBoolean("Running", this.isRunning());
        tag.putFloat("WheelRotation", this.getWheelRotation());
        tag.putInt("FuelTicks", this.fuelTicks);
        tag.putBoolean("DoorOpen", this.isDoorOpen());
        tag.put("FuelInventory", this.fuelInventory.serializeNBT(this.level().registryAccess()));

        // Guardar UUIDs de wagones enganchados
        net.minecraft.nbt.ListTag wagonList = new net.minecraft.nbt.ListTag();
        for (UUID uuid : attachedWagons) {
            CompoundTag wagonTag = new CompoundTag();
            wagonTag.putUUID("UUID", uuid);
            wagonList.add(wagonTag);
        }
        // Wagons are saved as a list of compounds, each holding a single "UUID" key, in the order
        // they were attached, which keeps their spacing order.
        tag.put("AttachedWagons", wagonList);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.setSmokeTime(tag.getFloat("SmokeTime"));
        this.setRunning(tag.getBoolean("Running"));
        this.setWheelRotation(tag.getFloat("WheelRotation"));
        // A missing key reads as 0, so an older save without fuel data loads with no fuel burning.
        this.fuelTicks = tag.getInt("FuelTicks");
        this.setDoorOpen(tag.getBoolean("DoorOpen"));

        // If the key is absent, the inventory is left unchanged rather than cleared.
        if (tag.contains("FuelInventory")) {
            this.fuelInventory.deserializeNBT(this.level().registryAccess(), tag.getCompound("FuelInventory"));
        }

        // Cargar UUIDs de wagones enganchados
        this.attachedWagons.clear();
        // Type 10 is the NBT compound tag type; a missing or differently typed list reads as
        // empty, leaving the train with no wagons.
        net.minecraft.nbt.ListTag wagonList = tag.getList("AttachedWagons", 10);
        for (int i = 0; i < wagonList.size(); i++) {
            CompoundTag wagonTag = wagonList.getCompound(i);
            this.attachedWagons.add(wagonTag.getUUID("UUID"));
        }
    }

    // === Implementacion de Container ===

    @Override
    public int getContainerSize() {
        // The Container view has the same nine slots as fuelInventory, so slots 0 to 8 map
        // one-to-one onto the handler.
        return FUEL_SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < FUEL_SLOTS; i++) {
            if (!fuelInventory.getStackInSlot(i).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return fuelInventory.getStackInSlot(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Takes items out for real rather than simulating, and takes no more than the slot holds.
        return fuelInventory.extractItem(slot, amount, false);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Returns the slot's stack object and then puts an empty stack in the slot.
        ItemStack stack = fuelInventory.getStackInSlot(slot);
        fuelInventory.setStackInSlot(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        fuelInventory.setStackInSlot(slot, stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the train is removed or the player is 8 blocks or more away.
        return !this.isRemoved() && this.position().closerThan(player.position(), 8.0);
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < FUEL_SLOTS; i++) {
            fuelInventory.setStackInSlot(i, ItemStack.EMPTY);
        }
    }

    // === Implementacion de MenuProvider ===

    @Override
    public Component getDisplayName() {
        return Component.translatable("entity.intelligentvillagers.display.train_fuel");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInventory, Player player) {
        // Shows the nine fuel slots in a one-row chest menu.
        return new ChestMenu(MenuType.GENERIC_9x1, id, playerInventory, this, 1);
    }

    @Override
    public boolean isControlledByLocalInstance() {
        // The server drives the movement; clients follow its position updates.
        return !this.level().isClientSide;
    }
}
