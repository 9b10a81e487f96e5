package com.fenravan.iv.world.vehicle.player;

import java.util.UUID;

import org.joml.Vector3d;

public class PlayerVehicleData {

    private final UUID playerId;
    private final UUID vehicleId;
    // Guards the position fields, which may be accessed from different threads.
    private final Object posLock = new Object();
    private final Vector3d positionInVehicle;
    private final Vector3d feetPositionInVehicle;
    private long mountTime;
    private long lastUpdateTime;
    /**
     * yaw and pitch are volatile and written without the lock; each is visible alone, but a pair
     * read may mix two updates.
     */
    private volatile float yaw;
    private volatile float pitch;
    private boolean freeMovement = false;
    private Vector3d lastTickPositionInVehicle; // previous position (guarded by posLock, reused instead of reallocated)
    // true if the last collision check found support below the feet
    private volatile boolean onGroundInVehicle = true;
    // tick of last known contact/support
    private long lastContactTick = 0;
    // last world position actually sent to the player via teleport; null until first sync
    private Vector3d lastPacketWorldPos = null;
    
    public PlayerVehicleData(UUID playerId, UUID vehicleId, Vector3d vehicleSpacePos) {
        this.playerId = playerId;
        this.vehicleId = vehicleId;
        this.positionInVehicle = new Vector3d(vehicleSpacePos);
        this.feetPositionInVehicle = new Vector3d(vehicleSpacePos);
        // Times are wall-clock milliseconds, while lastContactTick is in server ticks.
        this.mountTime = System.currentTimeMillis();
        this.lastUpdateTime = System.currentTimeMillis();
        this.yaw = 0.0f;
        this.pitch = 0.0f;
        this.freeMovement = false;
    }
    
    public PlayerVehicleData(UUID playerId, UUID vehicleId, Vector3d vehicleSpacePos, boolean requestFreeMovement) {
        this(playerId, vehicleId, vehicleSpacePos);
        this.freeMovement = requestFreeMovement;
    }
    
    /**
     * Unlike setPositionInVehicle, this does not shift the previous position into
     * lastTickPositionInVehicle.
     */
    public void updatePositionInVehicle(Vector3d vehicleSpacePos) {
        synchronized (posLock) {
            this.positionInVehicle.set(vehicleSpacePos);
            this.feetPositionInVehicle.set(vehicleSpacePos);
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }
    
    public void updateEyeRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }
    
    public long getTimeOnVehicle() {
        return System.currentTimeMillis() - mountTime;
    }
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    public UUID getVehicleId() {
        return vehicleId;
    }
    
    public Vector3d getPositionInVehicle() {
        synchronized (posLock) { return new Vector3d(positionInVehicle); }
    }

    public Vector3d getFeetPositionInVehicle() {
        synchronized (posLock) { return new Vector3d(feetPositionInVehicle); }
    }
    
    public long getMountTime() {
        return mountTime;
    }
    
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
    
    public float getYaw() {
        return yaw;
    }
    
    public float getPitch() {
        return pitch;
    }
    
    public boolean isFreeMovement() {
        return freeMovement;
    }
    
    public void setFreeMovement(boolean freeMovement) {
        this.freeMovement = freeMovement;
    }
    
    /**
     * Returns the live field without the lock or a copy; writes through it change the stored
     * position directly.
     */
    public Vector3d getPositionInVehicleDirect() {
        return positionInVehicle;
    }

    public void setPositionInVehicle(Vector3d pos) {
        synchronized (posLock) {
            // Reuse field instead of allocating a new Vector3d every tick
            if (lastTickPositionInVehicle == null) {
                // First call allocates; later calls reuse the same vector, so
                // getLastTickPositionInVehicle stays null until the first setPositionInVehicle.
                lastTickPositionInVehicle = new Vector3d(positionInVehicle);
            } else {
                lastTickPositionInVehicle.set(positionInVehicle);
            }
            this.positionInVehicle.set(pos);
            // Feet and position are always kept equal; both setters write the same value.
            this.feetPositionInVehicle.set(pos);
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /** Returns a copy of the previous position, or null if not yet set. Thread-safe. */
    public Vector3d getLastTickPositionInVehicle() {
        synchronized (posLock) {
            return lastTickPositionInVehicle != null ? new Vector3d(lastTickPositionInVehicle) : null;
        }
    }

    /** True if the collision check found support below the player's feet in vehicle space. */
    public boolean isOnGroundInVehicle() {
        return onGroundInVehicle;
    }

    /** Set after running the vehicle collision check. */
    public void setOnGroundInVehicle(boolean v) {
        this.onGroundInVehicle = v;
    }

    /** Returns the tick when last contact/support occurred. */
    public long getLastContactTick() {
        return lastContactTick;
    }

    /** Sets the last contact/support tick. */
    public void setLastContactTick(long tick) {
        // Stored as long but carry passes the int server tick count.
        this.lastContactTick = tick;
    }

    /** Returns the last world position that was sent to the player via teleport. Thread-safe. */
    public Vector3d getLastPacketWorldPos() {
        synchronized (posLock) {
            return lastPacketWorldPos != null ? new Vector3d(lastPacketWorldPos) : null;
        }
    }

    /** Records the world position that was just sent to the player. Thread-safe. */
    public void setLastPacketWorldPos(Vector3d pos) {
        synchronized (posLock) {
            if (lastPacketWorldPos == null) lastPacketWorldPos = new Vector3d(pos);
            else lastPacketWorldPos.set(pos);
        }
    }

    @Override
    public String toString() {
        synchronized (posLock) {
            return String.format(
                "PlayerVehicleData{player=%s, vehicle=%s, pos=(%.2f,%.2f,%.2f)}",
                playerId, vehicleId, positionInVehicle.x, positionInVehicle.y, positionInVehicle.z
            );
        }
    }
}
