/*
 * Animates a spotlight block each tick: it steps through an on/off rhythm pattern, cycles or
 * blends through a list of packed RGB colors, and aims the beam by yaw and pitch. The aim follows
 * either a point circling a center or a point sliding back and forth between two positions. On the
 * server, tick also flips the block's LIT state, and every 10 game ticks it marks the entity
 * changed and sends a block update. saveAdditional writes only configuration; getUpdateTag adds
 * the runtime color, angles and lit flag, which loadAdditional and handleUpdateTag read back.
 * setSyncState lets outside code overwrite the runtime fields, and most setters clamp their input
 * to fixed ranges.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.SpotlightBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SpotlightBlockEntity extends BlockEntity {
    
    // Color configuration
    private List<Integer> colorList = new ArrayList<>(List.of(0xFF0000, 0x00FF00, 0x0000FF));
    /**
     * Also the denominator of the blend factor in gradient mode; loading falls back to 20 when the
     * stored value is zero or negative.
     */
    private int colorSpeed = 20; // Ticks per color change
    private boolean gradientMode = true; // Smooth interpolation between colors
    
    // Rhythm / Strobe configuration
    private byte[] rhythmPattern = new byte[]{1, 1, 1, 1, 1, 1, 1, 1}; // 1 = on, 0 = off
    /**
     * Divides game time to pick the pattern step, so spotlights with the same speed and pattern
     * stay in step with each other.
     */
    private int rhythmSpeed = 10; // Ticks per step
    
    // Cone configuration
    private float coneAngle = 30.0f; // Degrees (beam width)
    private float coneLength = 8.0f; // Distance
    /**
     * The setter clamps to 0.01..1.0, and loading falls back to 0.15 when the stored value is zero
     * or negative.
     */
    private float opacity = 0.15f; // Beam opacity (0.01 - 1.0)
    
    // Movement configuration
    private int movementMode = 0; // 0=fixed, 1=rotate, 2=sweep
    /**
     * Aiming uses the center of this block (+0.5 on each axis), and the circle is drawn at that
     * center's height.
     */
    private BlockPos rotationCenter = BlockPos.ZERO;
    private float rotationRadius = 4.0f; // Blocks
    private float rotationSpeed = 2.0f; // Degrees per tick
    private BlockPos sweepPointA = BlockPos.ZERO;
    private BlockPos sweepPointB = BlockPos.ZERO;
    /**
     * Fraction of the A-to-B path added each tick; at 0.02 one pass takes 50 ticks.
     */
    private float sweepSpeed = 0.02f; // Ping-pong speed (0-1 range per tick)
    
    // Multi-spotlight sync
    private UUID syncGroupId = null;
    private int syncIndex = 0;
    private String syncPreset = "converge"; // "converge", "chase", "alternate", "wave", "pulse", "circle"
    
    // Runtime state
    private float currentColorR = 1.0f;
    private float currentColorG = 0.0f;
    private float currentColorB = 0.0f;
    private float currentYaw = 0.0f;
    private float currentPitch = 90.0f; // Down by default
    private boolean currentlyLit = true;
    /**
     * Runs from 0 to colorSpeed-1 and drives both the color change and the blend factor.
     */
    private int colorTickCounter = 0;
    private int rhythmTickCounter = 0;
    private int currentColorIndex = 0;
    private float rotationAngle = 0.0f;
    private float sweepProgress = 0.0f;
    /**
     * Either +1 or -1; it flips each time sweepProgress reaches an end.
     */
    private int sweepDirection = 1;
    
    // Previous-tick values for frame interpolation
    private float prevYaw = 0.0f;
    private float prevPitch = 90.0f;

    public SpotlightBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPOTLIGHT.get(), pos, state);
    }

    /**
     * Steps run in a fixed order: rhythm, color, movement, then the server-only block state and
     * client sync. The movement step must copy prev before it changes the angles.
     */
    public void tick(Level level, BlockPos pos, BlockState state) {
        // --- RHYTHM UPDATE ---
        rhythmTickCounter++;
        if (rhythmTickCounter >= rhythmSpeed) {
            rhythmTickCounter = 0;
        }
        // The step comes from game time, not the counter. For example, speed 10, an 8-step pattern
        // and game time 125 give 125/10 = 12, and 12 % 8 = 4. The length check avoids a modulo by
        // zero.
        int rhythmIndex = rhythmPattern.length > 0 
            ? (int)((level.getGameTime() / Math.max(1, rhythmSpeed)) % rhythmPattern.length) 
            : 0;
        currentlyLit = rhythmPattern.length == 0 || rhythmPattern[rhythmIndex] == 1;
        
        // --- COLOR UPDATE ---
        if (!colorList.isEmpty()) {
            colorTickCounter++;
            if (colorTickCounter >= colorSpeed) {
                colorTickCounter = 0;
                // With three colors the index runs 0, 1, 2, 0; it advances at the same moment the
                // counter resets.
                currentColorIndex = (currentColorIndex + 1) % colorList.size();
            }
            
            int fromColor = colorList.get(currentColorIndex);
            float fromR = ((fromColor >> 16) & 0xFF) / 255.0f;
            float fromG = ((fromColor >> 8) & 0xFF) / 255.0f;
            float fromB = (fromColor & 0xFF) / 255.0f;
            
            // Blending needs a second color; with one color the next index would equal the current
            // one.
            if (gradientMode && colorList.size() > 1) {
                int nextIndex = (currentColorIndex + 1) % colorList.size();
                int toColor = colorList.get(nextIndex);
                float toR = ((toColor >> 16) & 0xFF) / 255.0f;
                float toG = ((toColor >> 8) & 0xFF) / 255.0f;
                float toB = (toColor & 0xFF) / 255.0f;
                // t stays in [0,1) because the counter resets before reaching colorSpeed, so each
                // blend ends on the color that becomes the next start. For example, colorSpeed 20
                // and counter 5 give t = 0.25, and red to green yields R 0.75, G 0.25.
                float t = (float) colorTickCounter / Math.max(1, colorSpeed);
                currentColorR = Mth.lerp(t, fromR, toR);
                currentColorG = Mth.lerp(t, fromG, toG);
                currentColorB = Mth.lerp(t, fromB, toB);
            } else {
                currentColorR = fromR;
                currentColorG = fromG;
                currentColorB = fromB;
            }
        }
        
        // --- MOVEMENT UPDATE ---
        // Store previous values for client-side frame interpolation
        prevYaw = currentYaw;
        prevPitch = currentPitch;
        
        if (movementMode == 1) {
            // Rotate around point
            rotationAngle += rotationSpeed;
            // A single subtraction keeps the angle in [0,360) as long as one step is under 360;
            // the setter caps the step at 20.
            if (rotationAngle >= 360.0f) rotationAngle -= 360.0f;
            
            double cx = rotationCenter.getX() + 0.5;
            double cy = rotationCenter.getY() + 0.5;
            double cz = rotationCenter.getZ() + 0.5;
            // The target lies on a horizontal circle: angle 0 is toward +X from the center and 90
            // is toward +Z.
            double targetX = cx + rotationRadius * Math.cos(Math.toRadians(rotationAngle));
            double targetZ = cz + rotationRadius * Math.sin(Math.toRadians(rotationAngle));
            
            double dx = targetX - (pos.getX() + 0.5);
            double dy = cy - (pos.getY() + 0.5);
            double dz = targetZ - (pos.getZ() + 0.5);
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            
            // Yaw is measured from +X toward +Z, and pitch is positive when the target is below.
            // For example, a target 3 blocks down and 3 away horizontally gives a pitch of 45.
            currentYaw = (float) Math.toDegrees(Math.atan2(dz, dx));
            currentPitch = (float) Math.toDegrees(Math.atan2(-dy, horizontalDist));
        } else if (movementMode == 2) {
            // Sweep between two points
            sweepProgress += sweepSpeed * sweepDirection;
            // Progress bounces at both ends. At speed 0.02, 0.99 becomes 1.01, which is clamped to
            // 1.0 with the direction reversed, so the next tick gives 0.98.
            if (sweepProgress >= 1.0f || sweepProgress <= 0.0f) {
                sweepDirection *= -1;
                sweepProgress = Mth.clamp(sweepProgress, 0.0f, 1.0f);
            }
            
            // Progress 0 aims at A's block center and progress 1 at B's.
            double targetX = Mth.lerp(sweepProgress, sweepPointA.getX() + 0.5, sweepPointB.getX() + 0.5);
            double targetY = Mth.lerp(sweepProgress, sweepPointA.getY() + 0.5, sweepPointB.getY() + 0.5);
            double targetZ = Mth.lerp(sweepProgress, sweepPointA.getZ() + 0.5, sweepPointB.getZ() + 0.5);
            
            double dx = targetX - (pos.getX() + 0.5);
            double dy = targetY - (pos.getY() + 0.5);
            double dz = targetZ - (pos.getZ() + 0.5);
            double horizontalDist = Math.sqrt(dx * dx + dz * dz);
            
            currentYaw = (float) Math.toDegrees(Math.atan2(dz, dx));
            currentPitch = (float) Math.toDegrees(Math.atan2(-dy, horizontalDist));
        }
        // movementMode == 0: fixed direction, yaw/pitch left unchanged
        
        // Update block state "lit" property (server side only)
        if (!level.isClientSide) {
            // The block state is written only when LIT differs, which avoids a setBlock every
            // tick; flag 3 notifies neighbors and sends the change to clients.
            boolean stateLit = state.getValue(SpotlightBlock.LIT);
            if (stateLit != currentlyLit) {
                level.setBlock(pos, state.setValue(SpotlightBlock.LIT, currentlyLit), 3);
            }
            
            // Sync to client every 10 ticks
            if (level.getGameTime() % 10 == 0) {
                setChanged();
                level.sendBlockUpdated(pos, state, state, 3);
            }
        }
    }

    /**
     * Runtime fields are left out. Positions are packed with BlockPos.asLong, and the group UUID
     * is split into two longs.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("ColorList", new IntArrayTag(colorList.stream().mapToInt(Integer::intValue).toArray()));
        tag.putInt("ColorSpeed", colorSpeed);
        tag.putBoolean("GradientMode", gradientMode);
        tag.putByteArray("RhythmPattern", rhythmPattern);
        tag.putInt("RhythmSpeed", rhythmSpeed);
        tag.putFloat("ConeAngle", coneAngle);
        tag.putFloat("ConeLength", coneLength);
        tag.putFloat("Opacity", opacity);
        tag.putInt("MovementMode", movementMode);
        tag.putLong("RotationCenter", rotationCenter.asLong());
        tag.putFloat("RotationRadius", rotationRadius);
        tag.putFloat("RotationSpeed", rotationSpeed);
        tag.putLong("SweepPointA", sweepPointA.asLong());
        tag.putLong("SweepPointB", sweepPointB.asLong());
        tag.putFloat("SweepSpeed", sweepSpeed);
        if (syncGroupId != null) {
            tag.putLong("SyncGroupMost", syncGroupId.getMostSignificantBits());
            tag.putLong("SyncGroupLeast", syncGroupId.getLeastSignificantBits());
        }
        tag.putInt("SyncIndex", syncIndex);
        tag.putString("SyncPreset", syncPreset);
    }

    /**
     * Absent number keys read as zero, so non-positive values fall back to the field defaults, and
     * a stored zero does too. Absent ColorList, RhythmPattern or position keys keep the current
     * values. movementMode and syncIndex are taken as stored.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("ColorList")) {
            int[] arr = tag.getIntArray("ColorList");
            colorList = new ArrayList<>();
            for (int c : arr) colorList.add(c);
        }
        colorSpeed = tag.getInt("ColorSpeed");
        if (colorSpeed <= 0) colorSpeed = 20;
        gradientMode = tag.getBoolean("GradientMode");
        
        if (tag.contains("RhythmPattern")) {
            rhythmPattern = tag.getByteArray("RhythmPattern");
        }
        rhythmSpeed = tag.getInt("RhythmSpeed");
        if (rhythmSpeed <= 0) rhythmSpeed = 10;
        
        coneAngle = tag.getFloat("ConeAngle");
        if (coneAngle <= 0) coneAngle = 30.0f;
        coneLength = tag.getFloat("ConeLength");
        if (coneLength <= 0) coneLength = 8.0f;
        opacity = tag.getFloat("Opacity");
        if (opacity <= 0) opacity = 0.15f;
        
        movementMode = tag.getInt("MovementMode");
        if (tag.contains("RotationCenter")) rotationCenter = BlockPos.of(tag.getLong("RotationCenter"));
        rotationRadius = tag.getFloat("RotationRadius");
        if (rotationRadius <= 0) rotationRadius = 4.0f;
        rotationSpeed = tag.getFloat("RotationSpeed");
        if (rotationSpeed <= 0) rotationSpeed = 2.0f;
        if (tag.contains("SweepPointA")) sweepPointA = BlockPos.of(tag.getLong("SweepPointA"));
        if (tag.contains("SweepPointB")) sweepPointB = BlockPos.of(tag.getLong("SweepPointB"));
        sweepSpeed = tag.getFloat("SweepSpeed");
        if (sweepSpeed <= 0) sweepSpeed = 0.02f;
        
        // The presence of the high half alone decides the group; if the low half is absent, it
        // reads as 0.
        if (tag.contains("SyncGroupMost")) {
            syncGroupId = new UUID(tag.getLong("SyncGroupMost"), tag.getLong("SyncGroupLeast"));
        } else {
            syncGroupId = null;
        }
        syncIndex = tag.getInt("SyncIndex");
        syncPreset = tag.getString("SyncPreset");
        if (syncPreset.isEmpty()) syncPreset = "converge";
        
        // Runtime fields arrive only in client update data; saved data never contains them.
        if (tag.contains("CurR")) {
            currentColorR = tag.getFloat("CurR");
            currentColorG = tag.getFloat("CurG");
            currentColorB = tag.getFloat("CurB");
        }
        if (tag.contains("CurYaw")) {
            currentYaw = tag.getFloat("CurYaw");
            currentPitch = tag.getFloat("CurPitch");
            prevYaw = tag.getFloat("PrevYaw");
            prevPitch = tag.getFloat("PrevPitch");
        }
        if (tag.contains("CurLit")) {
            currentlyLit = tag.getBoolean("CurLit");
        }
    }

    /**
     * Builds a fresh tag with the full configuration plus the runtime fields, so one update
     * carries everything a client needs.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        // Sync runtime state for client-side rendering
        tag.putFloat("CurR", currentColorR);
        tag.putFloat("CurG", currentColorG);
        tag.putFloat("CurB", currentColorB);
        tag.putFloat("CurYaw", currentYaw);
        tag.putFloat("CurPitch", currentPitch);
        tag.putFloat("PrevYaw", prevYaw);
        tag.putFloat("PrevPitch", prevPitch);
        tag.putBoolean("CurLit", currentlyLit);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The created packet carries this entity's getUpdateTag contents.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // loadAdditional already applies both configuration and runtime keys from the update tag.
        loadAdditional(tag, registries);
        if (tag.contains("CurR")) {
            currentColorR = tag.getFloat("CurR");
            currentColorG = tag.getFloat("CurG");
            currentColorB = tag.getFloat("CurB");
        }
        if (tag.contains("CurYaw")) {
            currentYaw = tag.getFloat("CurYaw");
            currentPitch = tag.getFloat("CurPitch");
            prevYaw = tag.getFloat("PrevYaw");
            prevPitch = tag.getFloat("PrevPitch");
        }
        if (tag.contains("CurLit")) {
            currentlyLit = tag.getBoolean("CurLit");
        }
    }

    // --- Runtime state accessors ---
    public float getCurrentColorR() { return currentColorR; }
    public float getCurrentColorG() { return currentColorG; }
    public float getCurrentColorB() { return currentColorB; }
    public float getCurrentYaw() { return currentYaw; }
    public float getCurrentPitch() { return currentPitch; }
    public float getPrevYaw() { return prevYaw; }
    public float getPrevPitch() { return prevPitch; }
    public boolean isCurrentlyLit() { return currentlyLit; }
    public float getConeAngle() { return coneAngle; }
    public float getConeLength() { return coneLength; }
    public float getOpacity() { return opacity; }
    public int getMovementMode() { return movementMode; }
    
    // --- Configuration getters ---
    public List<Integer> getColorList() { return colorList; }
    public int getColorSpeed() { return colorSpeed; }
    public boolean isGradientMode() { return gradientMode; }
    /**
     * Returns the stored array itself, and setRhythmPattern stores the caller's array as given.
     */
    public byte[] getRhythmPattern() { return rhythmPattern; }
    public int getRhythmSpeed() { return rhythmSpeed; }
    public float getRotationRadius() { return rotationRadius; }
    public float getRotationSpeed() { return rotationSpeed; }
    public float getSweepSpeed() { return sweepSpeed; }
    public BlockPos getRotationCenter() { return rotationCenter; }
    public BlockPos getSweepPointA() { return sweepPointA; }
    public BlockPos getSweepPointB() { return sweepPointB; }
    public UUID getSyncGroupId() { return syncGroupId; }
    public int getSyncIndex() { return syncIndex; }
    public String getSyncPreset() { return syncPreset; }
    
    // --- Configuration setters ---
    public void setColorList(List<Integer> colors) { this.colorList = new ArrayList<>(colors); }
    /**
     * The lower bound of 1 keeps every division and modulo by speed in tick away from zero.
     */
    public void setColorSpeed(int speed) { this.colorSpeed = Math.max(1, speed); }
    public void setGradientMode(boolean gradient) { this.gradientMode = gradient; }
    public void setRhythmPattern(byte[] pattern) { this.rhythmPattern = pattern; }
    public void setRhythmSpeed(int speed) { this.rhythmSpeed = Math.max(1, speed); }
    /**
     * Out-of-range input is clamped, not rejected; for example, an angle of 200 becomes 180.
     */
    public void setConeAngle(float angle) { this.coneAngle = Mth.clamp(angle, 5.0f, 180.0f); }
    public void setConeLength(float length) { this.coneLength = Mth.clamp(length, 1.0f, 96.0f); }
    public void setOpacity(float opacity) { this.opacity = Mth.clamp(opacity, 0.01f, 1.0f); }
    /**
     * Clamping to 0..2 keeps the mode within the cases tick handles.
     */
    public void setMovementMode(int mode) { this.movementMode = Mth.clamp(mode, 0, 2); }
    /**
     * Stores an immutable position, so later changes to a mutable argument do not move the center.
     */
    public void setRotationCenter(BlockPos center) { this.rotationCenter = center.immutable(); }
    public void setRotationRadius(float radius) { this.rotationRadius = Mth.clamp(radius, 1.0f, 16.0f); }
    public void setRotationSpeed(float speed) { this.rotationSpeed = Mth.clamp(speed, 0.1f, 20.0f); }
    public void setSweepPointA(BlockPos a) { this.sweepPointA = a.immutable(); }
    public void setSweepPointB(BlockPos b) { this.sweepPointB = b.immutable(); }
    public void setSweepSpeed(float speed) { this.sweepSpeed = Mth.clamp(speed, 0.005f, 0.1f); }
    public void setSyncGroupId(UUID id) { this.syncGroupId = id; }
    public void setSyncIndex(int index) { this.syncIndex = index; }
    public void setSyncPreset(String preset) { this.syncPreset = preset; }
    
    /**
     * Direct sync state application — called by SpotlightSyncManager.
     */
    public void setSyncState(float yaw, float pitch, float r, float g, float b, boolean lit) {
        // Current angles move into prev first, keeping prev and current one update apart. On the
        // next tick, tick recomputes lit, the color (when the list is non-empty) and the angles
        // (in modes 1 and 2).
        this.prevYaw = this.currentYaw;
        this.prevPitch = this.currentPitch;
        this.currentYaw = yaw;
        this.currentPitch = pitch;
        this.currentColorR = r;
        this.currentColorG = g;
        this.currentColorB = b;
        this.currentlyLit = lit;
    }
}
