/*
 * Decides whether a placed world state satisfies a blueprint cell, and explains why when it does
 * not. matches and describeMismatch walk the expected state's properties in the same order through
 * the shared isStructuralProperty test, so describeMismatch reports the first property on which
 * matches fails.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Compares an expected blueprint cell state against a world state: the block
 * must be the same, and so must the properties that affect the structural
 * result of a placement.
 */
public final class BlueprintStateMatcher {
    /**
     * Any property not named here is ignored. A door that differs only in open or powered still
     * matches, and so does a block that differs only in waterlogged.
     */
    private static final Set<String> STRUCTURAL_PROPERTY_NAMES = Set.of(
            "facing", "axis", "half", "hinge", "part", "face", "rotation", "attachment",
            "vertical_direction", "orientation", "layers", "candles", "pickles", "eggs",
            "flower_amount", "delay", "mode", "conditional", "inverted"
    );

    private BlueprintStateMatcher() {}

    /**
     * Only the expected state's properties are walked, so extra properties on the actual state
     * never cause a mismatch. A null on either side is a mismatch.
     */
    public static boolean matches(BlockState expected, BlockState actual) {
        if (expected == null || actual == null) return false;
        if (expected.getBlock() != actual.getBlock()) return false;

        for (Property<?> property : expected.getProperties()) {
            if (!isStructuralProperty(expected, property)) continue;
            if (!actual.hasProperty(property)) return false;
            if (!Objects.equals(expected.getValue(property), actual.getValue(property))) return false;
        }
        return true;
    }

    /**
     * Returns a readable reason for the first difference, such as "facing=north (expected east)".
     * When matches would be true, it returns "no structural mismatch".
     */
    public static String describeMismatch(BlockState expected, BlockState actual) {
        if (expected == null) return "expected state is null";
        if (actual == null) return "actual state is null";
        if (expected.getBlock() != actual.getBlock()) {
            return "block " + actual.getBlock() + " != " + expected.getBlock();
        }
        for (Property<?> property : expected.getProperties()) {
            if (!isStructuralProperty(expected, property)) continue;
            if (!actual.hasProperty(property)) return "missing property " + property.getName();
            Object expectedValue = expected.getValue(property);
            Object actualValue = actual.getValue(property);
            if (!Objects.equals(expectedValue, actualValue)) {
                return property.getName() + "=" + actualValue + " (expected " + expectedValue + ")";
            }
        }
        return "no structural mismatch";
    }

    /**
     * A property named "type" counts only on slab blocks, where it separates top, bottom and
     * double slabs; on any other block it is ignored.
     */
    private static boolean isStructuralProperty(BlockState state, Property<?> property) {
        String name = property.getName();
        if (STRUCTURAL_PROPERTY_NAMES.contains(name)) return true;
        return "type".equals(name) && state.getBlock() instanceof SlabBlock;
    }
}
