/*
 * Client-side vehicle state that follows server updates instead of simulating physics. Each server
 * sync writes the authoritative transform and feeds the same pose to an interpolation manager.
 * tick() advances interpolation and prepares chunk geometry at most once per game tick. Renderers
 * then sample smoothed poses by partial tick and use the dirty flag and cached mesh to decide when
 * to rebuild. Unloading clears the interpolation and the geometry caches keyed by the chunk
 * manager.
 */
package com.fenravan.iv.world.vehicle.data;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.vehicle.VehicleInterpolationManager;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.render.VehicleChunkRenderer;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class VehicleObjectClient extends VehicleObject {
    private final ClientLevel clientLevel;
    private final VehicleInterpolationManager interpolationManager = new VehicleInterpolationManager();
    /**
     * Volatile so a change is seen across threads. It starts true so the first render builds a
     * mesh.
     */
    private volatile boolean renderCacheDirty = true;
    /**
     * With Long.MIN_VALUE, the first tick at any real game time runs the per-tick work.
     */
    private long lastTickUpdate = Long.MIN_VALUE;
    private long lastSyncTime;
    private CachedMeshRenderer.PrecomputedMesh cachedMesh;

    public VehicleObjectClient(VehicleData vehicleData, ClientLevel clientLevel) {
        super(vehicleData);
        this.clientLevel = clientLevel;
        // Seeded with the spawn pose, so sampling before any sync returns that pose.
        this.interpolationManager.initialize(vehicleData.getTransform().getPosition(), vehicleData.getTransform().getRotation());
    }

    @Override
    public void onLoad() {
        data.setLoaded(true);
        renderCacheDirty = true;
    }

    @Override
    public void onUnload() {
        data.setLoaded(false);
        interpolationManager.reset();
        // Dropping the geometry and renderer entries for this chunk manager makes a reload rebuild
        // them, not reuse stale data.
        VehicleGeometryCache.forget(data.getChunkManager());
        VehicleChunkRenderer.forget(data.getChunkManager());
        cachedMesh = null;
        renderCacheDirty = true;
    }

    @Override
    public void tick() {
        if (!isActive || clientLevel == null) {
            return;
        }

        long gameTime = clientLevel.getGameTime();
        // This stops interpolation and geometry preparation from advancing twice if tick() runs
        // more than once in the same game tick.
        if (gameTime != lastTickUpdate) {
            lastTickUpdate = gameTime;
            interpolationManager.onTickStart();
            VehicleGeometryCache.prepare(clientLevel, data.getChunkManager());
        }

        // This wall-clock stamp is refreshed on every active call, even when the game time has not
        // changed.
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void updatePhysics(float deltaTime) {
    }

    public void syncFromServer(Vector3d position, Vector3d velocity, Vector3d rotation, Vector3d angularVelocity) {
        // rotationYXZ builds the quaternion from the Euler angles in Y, then X, then Z order.
        syncFromServerWithQuaternion(position, velocity, new Quaterniond().rotationYXZ(rotation.y, rotation.x, rotation.z), angularVelocity);
    }

    public void syncFromServerWithQuaternion(Vector3d position, Vector3d velocity, Quaterniond rotation, Vector3d angularVelocity) {
        // The stored transform is written first, so getCurrentRotation and getLastSyncPosition
        // report the latest server values.
        data.getTransform().setState(position, rotation, velocity, angularVelocity);
        interpolationManager.onServerSync(position, velocity, rotation, angularVelocity);
        lastSyncTime = System.currentTimeMillis();
    }

    public VehicleTransform getInterpolatedTransform(float partialTick) {
        VehicleInterpolationManager.Pose pose = interpolationManager.sample(partialTick);
        // The centre coordinate comes from the stored transform and is not interpolated.
        return new VehicleTransform(pose.position(), pose.rotation(), data.getTransform().getCenterCoord());
    }

    public Vector3d getInterpolatedPosition(float partialTick) {
        return interpolationManager.getInterpolatedPosition(partialTick);
    }

    public Quaterniond getInterpolatedRotation(float partialTick) {
        return interpolationManager.getInterpolatedRotation(partialTick);
    }

    public void markRenderCacheClean() {
        this.renderCacheDirty = false;
    }

    public void markDirty() {
        this.renderCacheDirty = true;
    }

    public ClientLevel getClientLevel() {
        return clientLevel;
    }

    public boolean isRenderCacheDirty() {
        return renderCacheDirty;
    }

    public Vector3d getLastSyncPosition() {
        return data.getTransform().getPosition();
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public Vector3d getOldPosition() {
        return interpolationManager.getPrevPosition();
    }

    public Vector3d getCurrentPosition() {
        return interpolationManager.getTargetPosition();
    }

    public Quaterniond getOldRotation() {
        // A sample at 0 gives the starting rotation of the current interpolation step.
        return interpolationManager.sample(0F).rotation();
    }

    public Quaterniond getCurrentRotation() {
        // This returns the last synced rotation, not an interpolated one.
        return data.getTransform().getRotation();
    }

    public CachedMeshRenderer.PrecomputedMesh getCachedMesh() {
        return cachedMesh;
    }

    public void setCachedMesh(CachedMeshRenderer.PrecomputedMesh cm) {
        this.cachedMesh = cm;
    }

    public VehicleInterpolationManager getInterpolationManager() {
        return interpolationManager;
    }
}
