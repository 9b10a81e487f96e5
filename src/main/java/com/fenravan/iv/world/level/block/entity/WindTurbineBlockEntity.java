package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wind turbine. Rates how much electricity it can make ({@link #getWattOutput()}):
 * its output scales with the free-air altitude at the hub, so it's
 * worth putting up high. Rain and thunder raise the output further.
 */
public class WindTurbineBlockEntity extends AbstractElectricalProviderBlockEntity {

	/**
	 * Turbine size class: a {@code record} holding the
	 * generator's sized constants (peak wattage, hub height,
	 * blade length and render radii).
	 *
	 * @param peakWatts  maximum output of the turbine
	 * @param hubHeight  Y offset of the hub relative to the block's layer
	 * @param bladeLength blades' gyration radius, in blocks (cosmetic)
	 * @param baseRadius  render-bounding radius of the column (cosmetic)
	 * @param topRadius   radius of the nacelle (cosmetic)
	 */
	public record Size(int peakWatts, float hubHeight, float bladeLength, float baseRadius, float topRadius) {}

	/** Small turbine: low yield. */
	public static final Size SMALL = new Size(400, 4.1f, 2.5f, 0.2f, 0.105f);
	/** Large turbine: long blades, high yield. */
	public static final Size LARGE = new Size(1600, 9.4f, 5.6f, 0.42f, 0.2f);

	/**
	 * Between Y 62 and 128 the height factor climbs linearly from 0 to 1.
	 */
	private static final int BEST_HEIGHT = 128;  // wattage hits full yield at this Y
	private static final int MIN_HEIGHT = 62;    // no output with the hub below this Y
	/**
	 * Output is recomputed every 100 ticks, not every tick.
	 */
	private static final int RECHECK_TICKS = 100;

	private final Size size;

	private int currentWatts = 0;
	private int recheck = 0;
	/** Cosmetic rotor angle (degrees), last computed for rendering. */
	private float rotorAngle = 0f;

	public WindTurbineBlockEntity(BlockPos pos, BlockState state) {
		this(ModBlockEntities.WIND_TURBINE.get(), pos, state, SMALL);
	}

	/** Sized constructor for turbine variants. */
	protected WindTurbineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, Size size) {
		super(type, pos, state);
		this.size = size;
	}

	public Size getSize() {
		return size;
	}

	public static void tick(Level level, BlockPos pos, BlockState state, WindTurbineBlockEntity be) {
		if (level.isClientSide) return;
		// The counter reaches 100 before recomputing, so the first computation happens on the
		// hundredth tick.
		if (++be.recheck < RECHECK_TICKS) return;
		be.recheck = 0;
		int watts = be.computeOutput(level, pos);
		boolean nowActive = watts > 0;
		// Save and client update happen only when output or active state actually changes.
		if (watts != be.currentWatts || nowActive != be.active) {
			be.currentWatts = watts;
			be.active = nowActive;
			be.setChanged();
			level.sendBlockUpdated(pos, state, state, 3);
		}
	}

	private int computeOutput(Level level, BlockPos pos) {
		// The hub offset is rounded to whole blocks: 4.1 gives 4 and 9.4 gives 9.
		BlockPos hub = pos.above(Math.round(size.hubHeight()));
		// The hub must actually reach open air.
		if (!level.canSeeSky(hub)) return 0;
		if (hub.getY() < MIN_HEIGHT) return 0;
		// For a hub at Y 95, (95 - 62) / 66 = 0.5, giving a factor of 0.35 + 0.325 = 0.675.
		float height = Math.min(1f, (hub.getY() - MIN_HEIGHT) / (float) (BEST_HEIGHT - MIN_HEIGHT));
		float factor = 0.35f + 0.65f * height;
		if (level.isThundering()) factor *= 1.35f;
		else if (level.isRaining()) factor *= 1.15f;
		// Weather can't lift output past peak: a factor of 0.9 during thunder gives 1.215, clamped
		// to 1.
		return Math.round(size.peakWatts() * Math.min(1f, factor));
	}

	@Override
	public int getWattOutput() {
		// Inactive turbines report zero even if currentWatts is set.
		return active ? currentWatts : 0;
	}

	public int getRatedWatts() {
		return size.peakWatts();
	}

	/**
	 * Rotor angle in degrees for the renderer. Spin rate scales with
	 * current output; while inactive the blades stay at their last angle.
	 */
	public float getRotorAngle(float partialTick) {
		if (level == null || !active) return rotorAngle;
		// Longer blades turn more slowly.
		float load = (float) currentWatts / size.peakWatts();
		// The LARGE blades give a ratio of 2.5 / 5.6, about 0.45, so they spin about half as fast
		// as SMALL at the same load.
		float speed = (2f + 6f * load) * (SMALL.bladeLength() / size.bladeLength());
		// Game time is taken modulo 36000 to keep the float product small enough to stay precise.
		rotorAngle = (((level.getGameTime() % 36000L) + partialTick) * speed) % 360f;
		return rotorAngle;
	}

	@Override
	protected void saveElectricalData(CompoundTag tag, HolderLookup.Provider provider) {
		tag.putInt("watts", currentWatts);
	}

	@Override
	protected void loadElectricalData(CompoundTag tag, HolderLookup.Provider provider) {
		// Only the wattage is stored; active is handled by the base class.
		currentWatts = tag.getInt("watts");
	}
}
