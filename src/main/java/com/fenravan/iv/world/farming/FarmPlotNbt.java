/*
 * Converts a FarmPlot to and from a versioned CompoundTag. The corners are stored as nested x/y/z
 * compounds and the enums by name. load returns empty, never throws, when any field is missing,
 * has the wrong type or describes an invalid plot.
 */
package com.fenravan.iv.world.farming;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class FarmPlotNbt {
   public static final int VERSION = 1;
   private static final String VERSION_KEY = "version";
   private static final String ID_KEY = "id";
   private static final String OWNER_KEY = "owner";
   private static final String REVISION_KEY = "revision";
   private static final String STATE_KEY = "state";
   private static final String AXIS_KEY = "axis";
   private static final String MIN_KEY = "min";
   private static final String MAX_KEY = "max";

   private FarmPlotNbt() {
   }

   public static CompoundTag save(FarmPlot plot) {
      CompoundTag tag = new CompoundTag();
      tag.putInt("version", 1);
      tag.putUUID("id", plot.id());
      tag.putUUID("owner", plot.owner());
      tag.putLong("revision", plot.revision());
      tag.putString("state", plot.state().name());
      tag.putString("axis", plot.axis().name());
      tag.put("min", positionTag(plot.minCorner()));
      tag.put("max", positionTag(plot.maxCorner()));
      return tag;
   }

   public static Optional<FarmPlot> load(CompoundTag tag) {
      try {
         // The numbers are standard NBT tag type ids: 3 is int, 4 long, 8 string and 10 compound.
         // Any version other than 1 is rejected.
         if (!tag.contains("version", 3) || tag.getInt("version") != 1) {
            return Optional.empty();
         }
         if (!tag.hasUUID("id")
            || !tag.hasUUID("owner")
            || !tag.contains("revision", 4)
            || !tag.contains("state", 8)
            || !tag.contains("axis", 8)
            || !tag.contains("min", 10)
            || !tag.contains("max", 10)) {
            return Optional.empty();
         }

         // valueOf throws IllegalArgumentException for an unknown name; the catch below turns that
         // into empty.
         FarmAxis axis = FarmAxis.valueOf(tag.getString("axis"));
         FarmPlotState state = FarmPlotState.valueOf(tag.getString("state"));
         Optional<BlockPos> min = readPosition(tag.getCompound("min"));
         Optional<BlockPos> max = readPosition(tag.getCompound("max"));
         if (min.isEmpty() || max.isEmpty()) {
            return Optional.empty();
         }
         // The FarmPlot constructor checks the plot again, so stored corners that break the shape
         // rules also give empty.
         return Optional.of(new FarmPlot(tag.getUUID("id"), tag.getUUID("owner"), tag.getLong("revision"), state, min.get(), max.get(), axis));
      } catch (RuntimeException ignored) {
         return Optional.empty();
      }
   }

   private static CompoundTag positionTag(BlockPos pos) {
      CompoundTag tag = new CompoundTag();
      tag.putInt("x", pos.getX());
      tag.putInt("y", pos.getY());
      tag.putInt("z", pos.getZ());
      return tag;
   }

   /**
    * All three coordinates must be present as ints, or no position is returned.
    */
   private static Optional<BlockPos> readPosition(CompoundTag tag) {
      if (!tag.contains("x", 3) || !tag.contains("y", 3) || !tag.contains("z", 3)) {
         return Optional.empty();
      }
      return Optional.of(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")));
   }
}
