package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.fluid.FluidKind;
import com.fenravan.iv.world.fluid.IFluidSink;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Generator that burns FUEL from a 1000-unit tank at 900 W, consuming one unit per 40 ticks only
 * while the grid wants power.
 */
public class FuelGeneratorBlockEntity extends AbstractElectricalProviderBlockEntity implements IFluidSink {

    private static final int WATT_OUTPUT = 900;        // Output while running
    private static final int TANK_CAPACITY = 1000;     // Units of FUEL
    private static final int TICKS_PER_LITRE = 40;     // Burn ticks per unit of fuel

    private int fuel = 0;
    private int burnTicks = 0;
    private float shaftAngle = 0.0f;
    private int syncedPercent = -1;
    private boolean syncedRunning = false;

    public FuelGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FUEL_GENERATOR.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FuelGeneratorBlockEntity be) {
        if (level.isClientSide) return;

        // Burn only while the grid needs power (a demand deficit or a battery
        // that is not yet full); otherwise fuel is conserved.
        boolean wanted = be.isNeededByGrid(level, pos);
        if (wanted) {
            // Burn time only counts down while wanted, so a partly burned unit is kept when demand
            // stops.
            if (be.burnTicks > 0) be.burnTicks--;
            // A new unit is taken in the tick the previous one is spent, so running goes on without
            // a break; e.g. 1000 units last 40,000 ticks of running.
            if (be.burnTicks <= 0 && be.fuel > 0) {
                be.fuel--;
                be.burnTicks = TICKS_PER_LITRE;
            }
        }

        boolean running = wanted && be.burnTicks > 0;
        // active changes only on transitions, so the start sound plays once per start, not every
        // tick.
        if (running != be.active) {
            be.active = running;
            be.setChanged();
            if (running) level.playSound(null, pos, SoundEvents.MINECART_RIDING,
                    SoundSource.BLOCKS, 0.35f, 0.7f);
        }

        int percent = be.getFuelPercent();
        // Client sync only when the shown percentage or running state changes, avoiding a block
        // update every tick.
        if (percent != be.syncedPercent || running != be.syncedRunning) {
            be.syncedPercent = percent;
            be.syncedRunning = running;
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
    }

    /**
     * True if burning is useful right now: the grid's demand exceeds what the
     * other sources generate, or the grid has storage capacity that is not full.
     */
    private boolean isNeededByGrid(Level level, BlockPos pos) {
        // An empty tank with no burn left never reports need, so the generator stays off.
        if (fuel <= 0 && burnTicks <= 0) return false;
        ElectricalGrid.Snapshot snapshot =
                ElectricalGrid.snapshot(level, pos);
        if (snapshot == null) return false;

        // Its own output is subtracted while running, so a deficit is judged against the other
        // sources only; otherwise it would see its own 900 W and shut off.
        int othersGeneration = snapshot.generation() - (this.active ? WATT_OUTPUT : 0);
        boolean deficit = snapshot.demand() > othersGeneration;
        boolean storageHungry = snapshot.capacity() > 0 && snapshot.stored() < snapshot.capacity();
        return deficit || storageHungry;
    }

    @Override
    public int getWattOutput() {
        return active ? WATT_OUTPUT : 0;
    }

    public int getRatedWatts() {
        return WATT_OUTPUT;
    }

    @Override
    public boolean acceptsFluid(FluidKind kind) {
        return kind == FluidKind.FUEL && fuel < TANK_CAPACITY;
    }

    @Override
    public int receiveFluid(FluidKind kind, int amount, boolean simulate) {
        if (kind != FluidKind.FUEL) return 0;
        // Partial fills are allowed; e.g. with 950 stored, an offer of 200 accepts 50.
        int accepted = Math.min(amount, TANK_CAPACITY - fuel);
        if (accepted > 0 && !simulate) {
            fuel += accepted;
            setChanged();
            return accepted;
        }
        return Math.max(0, accepted);
    }

    public int getFuel() { return fuel; }
    public int getFuelCapacity() { return TANK_CAPACITY; }
    /**
     * Long math avoids overflow; e.g. 250 fuel gives 25.
     */
    public int getFuelPercent() { return (int) (fuel * 100L / TANK_CAPACITY); }

    /** Renderer hook: crank shaft angle, advancing only while running. */
    public float getShaftAngle(float partialTick) {
        if (level != null && active) {
            // Game time is wrapped by 360 before scaling, giving 11 degrees per tick; the angle
            // holds its last value while stopped.
            shaftAngle = ((level.getGameTime() % 360L) + partialTick) * 11.0f % 360.0f;
            return shaftAngle;
        }
        return shaftAngle;
    }

    public boolean isRunning() { return active; }

    @Override
    protected void saveElectricalData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("fuel", fuel);
        tag.putInt("burnTicks", burnTicks);
    }

    @Override
    protected void loadElectricalData(CompoundTag tag, HolderLookup.Provider registries) {
        // Saved fuel above the tank size is cut down to 1000.
        fuel = Math.min(tag.getInt("fuel"), TANK_CAPACITY);
        burnTicks = tag.getInt("burnTicks");
        // Seeding the synced values from loaded state keeps the first tick from sending a
        // redundant update.
        syncedPercent = getFuelPercent();
        syncedRunning = active;
    }
}
