package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.irrigation.AbstractIrrigationBlockEntity;
import com.fenravan.iv.world.irrigation.IrrigationNodeKind;
import com.fenravan.iv.world.level.block.WaterPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * WaterPipeBlockEntity — нода ирригационной сети типа PIPE.
 *
 * Хранит воду в миллибакетах (до 2000 мБ) и служит только для транзита —
 * собственных потребителей у неё нет.
 *
 * Старый API {@link #canReceiveWater()} / {@link #getWaterInPipe()} работает в
 * «единицах воды» (1000 мБ за единицу), но внутреннее representation — миллибакеты.
 */
public class WaterPipeBlockEntity extends AbstractIrrigationBlockEntity {
  /** (legacy compat) Сохраняется в NBT, но нигде не используется. */
  private int transferCooldown;

  /**
   * Capacity 2000 mB equals 2 units of 1000 mB; "WaterInPipe" is the tag name handed to the base
   * class for its water amount.
   */
  public WaterPipeBlockEntity(BlockPos pos, BlockState state) {
    super(
        ModBlockEntities.WATER_PIPE.get(),
        pos,
        state,
        /* capacityMb       */ 2000,
        /* legacyNbtTag     */ "WaterInPipe",
        /* perWaterUnitMb   */ 1000,
        /* maxWaterUnits    */ 2);
  }

  @Override
  public IrrigationNodeKind irrigationKind() {
    return IrrigationNodeKind.PIPE;
  }

  /**
   * Соединение по стороне разрешено, только если у состояния блока есть свойство
   * для этой стороны и оно включено.
   */
  @Override
  public boolean permitsConnection(Direction side) {
    BlockState state = getBlockState();
    var prop = WaterPipeBlock.propertyFor(side);
    // A side with no matching property, or a state without it, refuses the connection instead of
    // throwing on getValue.
    return prop != null && state.hasProperty(prop) && state.getValue(prop);
  }

  /* ====================================================================== */
  /* (legacy compat) Старый API в «единицах воды».                          */
  /* ====================================================================== */

  public boolean canReceiveWater() {
    // True only when a whole 1000 mB unit fits, so a pipe holding 1001 mB reports no room even
    // though 999 mB is free.
    return waterCapacityMb() - waterAmountMb() >= 1000;
  }

  public void addWater(int amount) {
    if (amount <= 0) return;
    // Widening to long keeps a large unit count from overflowing; 3_000_000 units is 3e9 mB,
    // capped to Integer.MAX_VALUE before the int cast.
    long mbAdd = Math.min(Integer.MAX_VALUE, (long) amount * 1000);
    insertWaterMb((int) mbAdd, IFluidHandler.FluidAction.EXECUTE);
  }

  /** Количество «единиц воды» с округлением вверх, не больше 2. */
  public int getWaterInPipe() {
    // Rounds up, so any partial unit counts as one: 1 mB gives 1, 1000 gives 1, 1001 gives 2; the
    // cap of 2 matches the 2000 mB capacity.
    return Math.min(2, (waterAmountMb() + 1000 - 1) / 1000);
  }

  /**
   * Пустой тик: собственной серверной логики у пайпа нет, метод оставлен ради
   * совместимости сигнатуры.
   */
  @Deprecated(forRemoval = false)
  public void tick() {
    // (legacy compat)
  }

  /* ====================================================================== */
  /* NBT — «TransferCooldown» пишется и читается, но значение не используется. */
  /* ====================================================================== */

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putInt("TransferCooldown", Math.max(0, transferCooldown));
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // Negative stored values are clamped to 0, matching what save writes.
    transferCooldown = Math.max(0, tag.getInt("TransferCooldown"));
  }
}
