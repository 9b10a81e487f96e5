/*
 * Fluid types, each with the lowercase string used to save it; byName maps a string back and
 * returns fallback for null or unknown names.
 */
package com.fenravan.iv.world.fluid;

public enum FluidKind {
    CRUDE_OIL("crude_oil"),
    FUEL("fuel");

    private final String name;

    FluidKind(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }

    public static FluidKind byName(String name, FluidKind fallback) {
        for (FluidKind kind : values()) {
            if (kind.name.equals(name)) {
                return kind;
            }
        }
        return fallback;
    }
}
