/*
 * Each tick, turns the level's day time into hour-hand and minute-hand angles and keeps the
 * previous tick's angles, so the renderer can blend between them with a partial tick. The server
 * pushes the angles to clients when day time is a multiple of 20. The angles are also saved to and
 * loaded from NBT, so a freshly loaded clock starts at its stored position.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ClockTowerBlockEntity extends BlockEntity {

    // Saat açıları
    private float hourAngle = 0;
    private float minuteAngle = 0;
    private float prevHourAngle = 0;
    private float prevMinuteAngle = 0;

    public ClockTowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CLOCK_TOWER.get(), pos, state);
    }

    /**
     * The previous angles are stored before recomputing, so getHourAngle and getMinuteAngle blend
     * from last tick's values into this tick's values.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, ClockTowerBlockEntity entity) {
        // Önceki açıları sakla
        entity.prevHourAngle = entity.hourAngle;
        entity.prevMinuteAngle = entity.minuteAngle;

        // Gün süresi (24000 tick) 24 saati temsil eder
        long dayTime = level.getDayTime() % 24000L;

        float totalMinutes = (dayTime / 24000.0f) * 24 * 60; // Toplam dakika
        // Adds 360 minutes so that day time 0 reads 6:00; the modulo wraps times past midnight
        // back under 1440.
        totalMinutes = (totalMinutes + 360) % 1440; // 6 saat kaydır (6 AM'den başla)

        // Example: day time 1000 gives 60 minutes, 420 after the shift, so hours is 7, hourAngle
        // is 210 and minuteAngle is 0; day time 6000 gives 12:00 and an hourAngle of 0.
        float hours = totalMinutes / 60.0f;
        float minutes = totalMinutes % 60.0f;

        // Saat akrebi: 12 saat = 360 derece, her saat = 30 derece
        entity.hourAngle = ((hours % 12.0f) * 30.0f) % 360;
        // Dakika yelkovanı: her dakika = 6 derece
        entity.minuteAngle = (minutes * 6.0f) % 360;

        // İstemcilere senkronize et (her 20 tick = 1 saniye)
        if (!level.isClientSide && dayTime % 20 == 0) {
            // Runs only on the server and only when day time is a multiple of 20; if day time
            // stops advancing, this test stays either true on every tick or false on every tick.
            entity.setChanged();
            // Flag 3 combines neighbour notification with sending the change to clients.
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    public float getHourAngle(float partialTick) {
        return lerpAngle(prevHourAngle, hourAngle, partialTick);
    }

    public float getMinuteAngle(float partialTick) {
        return lerpAngle(prevMinuteAngle, minuteAngle, partialTick);
    }

    /**
     * Takes the shorter way round the circle: from 350 to 10 the raw diff is -340, corrected to
     * 20, so t = 0.5 gives 360; results can fall outside 0..360.
     */
    private static float lerpAngle(float from, float to, float t) {
        float diff = to - from;
        if (diff > 180) diff -= 360;
        if (diff < -180) diff += 360;
        return from + diff * t;
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        // Only the current angles are stored; the previous angles are rebuilt on load.
        nbt.putFloat("HourAngle", hourAngle);
        nbt.putFloat("MinuteAngle", minuteAngle);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        hourAngle = nbt.getFloat("HourAngle");
        minuteAngle = nbt.getFloat("MinuteAngle");
        // Setting the previous angles equal to the current ones keeps the first blended frame
        // after loading from sweeping in from zero.
        prevHourAngle = hourAngle;
        prevMinuteAngle = minuteAngle;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adds the angles to the base update tag so clients receive them.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
