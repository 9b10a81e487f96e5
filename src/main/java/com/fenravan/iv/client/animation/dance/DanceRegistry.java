/*
 * Static registry of dance animations keyed by resource ID, seeded with the groove dance when the
 * class loads. Dances can also be read by integer position, which the tracker uses as its dance
 * ID.
 */
package com.fenravan.iv.client.animation.dance;

import com.fenravan.iv.client.animation.bone.EntityAnimation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class DanceRegistry {

    private DanceRegistry() {}

    private static final Map<ResourceLocation, EntityAnimation> DANCES = new HashMap<>();

    public static final ResourceLocation GROOVE = ResourceLocation.fromNamespaceAndPath(
            "intelligentvillagers", "groove");

    static {
        register(GROOVE, GrooveDance.create());
    }

    public static void register(ResourceLocation id, EntityAnimation animation) {
        DANCES.put(id, animation);
    }

    public static EntityAnimation get(ResourceLocation id) {
        return DANCES.get(id);
    }

    public static EntityAnimation get(int index) {
        // Position follows the HashMap's iteration order, not registration order; with only groove
        // registered, index 0 is groove.
        if (index < 0 || index >= DANCES.size()) return null;
        return DANCES.values().stream().skip(index).findFirst().orElse(null);
    }

    /**
     * A read-only view, so registrations made later still show through it.
     */
    public static Map<ResourceLocation, EntityAnimation> getAll() {
        return Collections.unmodifiableMap(DANCES);
    }

    public static int size() {
        return DANCES.size();
    }
}
