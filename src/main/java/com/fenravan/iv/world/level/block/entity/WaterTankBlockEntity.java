package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.irrigation.AbstractIrrigationBlockEntity;
import com.fenravan.iv.world.irrigation.IrrigationNodeKind;
import com.fenravan.iv.world.level.block.WaterTankBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class WaterTankBlockEntity extends AbstractIrrigationBlockEntity {
  /**
   * 4000 mB over 1000 mB per unit gives the 4 levels used by getWaterLevel and the block visual.
   */
  public WaterTankBlockEntity(BlockPos pos, BlockState state) {
    super(
        ModBlockEntities.WATER_TANK.get(),
        pos,
        state,
        4000,
        "WaterLevel",
        1000,
        4);
  }

  @Override
  public IrrigationNodeKind irrigationKind() {
    return IrrigationNodeKind.STORAGE;
  }

  /** Есть ли место ещё для ≥1 старого-style "единицы" воды. */
  public boolean canAddWater() {
    // Requires a full 1000 mB of free space; a partial gap reports false.
    return waterCapacityMb() - waterAmountMb() >= 1000;
  }

  /**
   * Добавить воды в бак. Параметр {@code amount} — это «единицы воды» (×1000 mB за единицу).
   */
  public void addWater(int amount) {
    if (amount <= 0) return;
    // The long product guards against int overflow, and Integer.MAX_VALUE caps the result before
    // the cast.
    long mbAdd = Math.min(Integer.MAX_VALUE, (long) amount * 1000);
    insertWaterMb((int) mbAdd, IFluidHandler.FluidAction.EXECUTE);
  }

  /** Забрать воды из бака. {@code amount} = «единицы воды». */
  public void removeWater(int amount) {
    if (amount <= 0) return;
    extractWaterMb((int) Math.min(Integer.MAX_VALUE,
        (long) amount * 1000), IFluidHandler.FluidAction.EXECUTE);
  }

  /** (legacy compat) Сколько «единиц воды» в баке — mB/1000 с округлением вверх, не больше 4. */
  public int getWaterLevel() {
    return Math.min(4, (waterAmountMb() + 1000 - 1) / 1000);
  }

  /**
   * Пустой тик: собственной серверной логики у бака нет, метод оставлен ради
   * совместимости сигнатуры.
   */
  @Deprecated(forRemoval = false)
  public void tick() {
    // legacy compat: пустое
  }

  /**
   * При каждом изменении количества воды синхронизирует свойство
   * {@link WaterTankBlock#WATER_LEVEL} блока.
   */
  @Override
  protected void onWaterAmountChanged(int amountMb) {
    // Blocks that do not carry the WATER_LEVEL property, for example after replacement, are left
    // untouched.
    if (level == null) return;
    BlockState state = level.getBlockState(worldPosition);
    if (!state.hasProperty(WaterTankBlock.WATER_LEVEL)) return;
    // The block shows the ceiling of the amount in units, capped at 4: 2500 mB shows 3, 1 mB shows
    // 1, 0 shows 0.
    int visualLevel = Math.min(4, (amountMb + 1000 - 1) / 1000);
    // setBlock runs only when the value differs, which avoids a block update on every change of
    // the amount.
    if (state.getValue(WaterTankBlock.WATER_LEVEL) != visualLevel) {
      level.setBlock(worldPosition, state.setValue(WaterTankBlock.WATER_LEVEL, visualLevel),
          3);
    }
  }
}
