/*
 * Reads fragment mass data from an optional sculpt API through method handles bound once at class
 * initialisation. If the classes or members are missing, or the API's mass constants are invalid,
 * a fixed unavailable binding supplies the fallback unit constants and measurement returns null.
 * The first failure while measuring marks the bridge broken for the rest of the run and logs one
 * warning; later calls return null without invoking anything.
 */
package com.fenravan.iv.compat.objanim;

import com.fenravan.iv.IntelligentVillagers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * 可选 OBJAnim 碎片质量数据的反射读取器；未安装 OBJAnim 时使用回退值。
 */
public final class ObjanimFragmentMassBridge {

    /**
     * Fallbacks used when the API constants cannot be read; their ratio gives 32 fragments per
     * block (65,536 / 2,048).
     */
    public static final int FALLBACK_MASS_UNITS_PER_BLOCK = 65_536;
    public static final int FALLBACK_FRAGMENT_MASS_UNITS = 2_048;

    private static final String API_CLASS =
        "com.bastegk.objanim.common.sculpt.FragmentAutoCompactApi";
    private static final String MATERIAL_MASS_CLASS = API_CLASS + "$MaterialMass";
    private static final String VOLUME_FIELD_CLASS =
        "com.bastegk.objanim.common.sculpt.SculptVolumeField";
    /**
     * Bound during static initialisation, so class-initialisation rules make the whole record
     * visible to every thread without locking. It is never rebound.
     */
    private static final Binding BINDING = bind(ObjanimFragmentMassBridge.class.getClassLoader());
    private static final AtomicBoolean INVOCATION_ERROR_REPORTED = new AtomicBoolean();
    /**
     * Set only on the first invocation failure and never cleared.
     */
    private static volatile boolean runtimeBroken;

    private ObjanimFragmentMassBridge() {
    }

    public static int massUnitsPerBlock() {
        return BINDING.massUnitsPerBlock > 0
            ? BINDING.massUnitsPerBlock
            : FALLBACK_MASS_UNITS_PER_BLOCK;
    }

    public static int fragmentMassUnits() {
        return BINDING.fragmentMassUnits > 0
            ? BINDING.fragmentMassUnits
            : FALLBACK_FRAGMENT_MASS_UNITS;
    }

    public static Measurement measureCanonicalFragment(ItemStack stack) {
        if (runtimeBroken || !BINDING.available || stack == null || stack.isEmpty()) return null;
        try {
            @SuppressWarnings("unchecked")
            Optional<Object> decoded = (Optional<Object>) BINDING.readMass.invokeExact(stack);
            if (decoded == null || decoded.isEmpty()) return null;
            Object materialMass = decoded.get();
            // The accessor handles were adapted to take Object, so the opaque material value can
            // be passed without naming its class here.
            Block sourceBlock = (Block) BINDING.sourceBlock.invokeExact(materialMass);
            long massUnits = (long) BINDING.massUnits.invokeExact(materialMass);
            boolean containsPartial = (boolean) BINDING.containsPartial.invokeExact(materialMass);
            // A null block or a zero or negative mass returns null before the record is built, so
            // the Measurement constructor check never throws on this path.
            if (sourceBlock == null || massUnits <= 0L) return null;
            return new Measurement(sourceBlock, massUnits, containsPartial);
        } catch (Throwable error) {
            runtimeBroken = true;
            // compareAndSet lets exactly one thread log the first failure, even under concurrent
            // calls.
            if (INVOCATION_ERROR_REPORTED.compareAndSet(false, true)) {
                IntelligentVillagers.LOGGER.warn(
                    "OBJAnim fragment mass ABI failed; drill cargo visual uses item fallback", error);
            }
            return null;
        }
    }

    static boolean availableForSelfTest() {
        return BINDING.available && !runtimeBroken;
    }

    private static Binding bind(ClassLoader loader) {
        try {
            // Classes are loaded without initialisation, using this class's loader; any missing
            // class throws and falls through to UNAVAILABLE.
            Class<?> api = Class.forName(API_CLASS, false, loader);
            Class<?> materialMass = Class.forName(MATERIAL_MASS_CLASS, false, loader);
            Class<?> volumeField = Class.forName(VOLUME_FIELD_CLASS, false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();

            MethodHandle readMass = lookup.findStatic(
                api,
                "readMass",
                MethodType.methodType(Optional.class, ItemStack.class));
            MethodHandle sourceBlock = lookup.findVirtual(
                materialMass,
                "sourceBlock",
                MethodType.methodType(Block.class))
                .asType(MethodType.methodType(Block.class, Object.class));
            MethodHandle massUnits = lookup.findVirtual(
                materialMass,
                "massUnits",
                MethodType.methodType(long.class))
                .asType(MethodType.methodType(long.class, Object.class));
            MethodHandle containsPartial = lookup.findVirtual(
                materialMass,
                "containsPartial",
                MethodType.methodType(boolean.class))
                .asType(MethodType.methodType(boolean.class, Object.class));
            MethodHandle unitGetter = lookup.findStaticGetter(
                volumeField,
                "MASS_UNITS_PER_BLOCK",
                int.class);
            MethodHandle fragmentUnitGetter = lookup.findStaticGetter(
                volumeField,
                "FRAGMENT_MASS_UNITS",
                int.class);

            int unitsPerBlock = (int) unitGetter.invokeExact();
            int fragmentUnits = (int) fragmentUnitGetter.invokeExact();
            // Rejects constants that are not positive, or where one fragment exceeds a whole
            // block. For example, 2,048 per fragment and 65,536 per block pass, while 0, or a
            // fragment of 70,000, fails.
            if (unitsPerBlock <= 0
                || fragmentUnits <= 0
                || fragmentUnits > unitsPerBlock) {
                return Binding.UNAVAILABLE;
            }
            return new Binding(
                true,
                unitsPerBlock,
                fragmentUnits,
                readMass,
                sourceBlock,
                massUnits,
                containsPartial);
        } catch (Throwable absentOrBroken) {
            // Every failure, including linkage errors, is swallowed without logging, which leaves
            // the fallbacks in effect.
            return Binding.UNAVAILABLE;
        }
    }

    /** 物品中 DTO 的窄快照，不持有 OBJAnim 类型。 */
    public record Measurement(Block sourceBlock, long massUnits, boolean containsPartial) {

        /**
         * Enforces the same validity rule as measureCanonicalFragment, so no instance holds a null
         * block or a non-positive mass.
         */
        public Measurement {
            if (sourceBlock == null || massUnits <= 0L) {
                throw new IllegalArgumentException("Invalid fragment mass measurement");
            }
        }
    }

    /**
     * 整组静态句柄在初始化时一次性发布。
     *
     * <p>只要 {@code available} 为 true，句柄引用一定已经非 {@code null}。
     */
    private record Binding(
        boolean available,
        int massUnitsPerBlock,
        int fragmentMassUnits,
        MethodHandle readMass,
        MethodHandle sourceBlock,
        MethodHandle massUnits,
        MethodHandle containsPartial) {

        /**
         * Holds the fallback constants and null handles. Because available is false,
         * measureCanonicalFragment returns before it touches any handle.
         */
        private static final Binding UNAVAILABLE = new Binding(
            false,
            FALLBACK_MASS_UNITS_PER_BLOCK,
            FALLBACK_FRAGMENT_MASS_UNITS,
            null,
            null,
            null,
            null);
    }
}
