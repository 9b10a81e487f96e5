/*
 * Lists every shape the architecture block's "type" property can take, grouped by kind, each
 * constant carrying the lowercase string that names it in serialized block states. The enum
 * property builds its value set from these constants and reads their strings through
 * getSerializedName, so each string must be unique and use only lowercase letters, digits and
 * underscores. Adding a constant adds a valid state; removing or renaming one changes which stored
 * states still match.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.util.StringRepresentable;

public enum ArchitectureStructureType implements StringRepresentable {
    // Columns
    COLUMN_THIN("column_thin"),
    COLUMN_MEDIUM("column_medium"),
    COLUMN_THICK("column_thick"),
    
    // Plates & Walls
    PLATE_MEDIUM("plate_medium"),
    PLATE_THICK("plate_thick"),
    WALL_THICK("wall_thick"),
    
    // Spheres & Cones
    SPHERE_SMALL("sphere_small"),
    SPHERE_LARGE("sphere_large"),
    CONE_SMALL("cone_small"),
    CONE_LARGE("cone_large"),
    
    // Complex Shapes
    HEXAGON_PLATFORM("hexagon_platform"),
    OCTAGON_PLATFORM("octagon_platform"),
    ROUNDED_CORNER("rounded_corner"),
    
    // Frames & Structures
    FRAME_SMALL("frame_small"),
    FRAME_LARGE("frame_large"),
    OVERHANG_SMALL("overhang_small"),
    OVERHANG_LARGE("overhang_large"),
    ARCH_SMALL("arch_small"),
    ARCH_LARGE("arch_large"),
    
    // Domes, Pillars & Posts
    DOME_SMALL("dome_small"),
    DOME_LARGE("dome_large"),
    PILLAR_ORNATE("pillar_ornate"),
    CORNER_POST("corner_post"),

    // Fachwerk walls
    FACHWERK_WALL("fachwerk_wall"),
    FACHWERK_WALL_BEAM_H("fachwerk_wall_beam_h"),
    FACHWERK_WALL_BEAM_V("fachwerk_wall_beam_v"),
    FACHWERK_WALL_CROSS("fachwerk_wall_cross"),
    FACHWERK_WALL_STREBE_L("fachwerk_wall_strebe_l"),
    FACHWERK_WALL_STREBE_R("fachwerk_wall_strebe_r"),
    FACHWERK_WALL_MANN("fachwerk_wall_mann"),
    FACHWERK_WALL_K("fachwerk_wall_k"),
    FACHWERK_WALL_FULL("fachwerk_wall_full"),
    FACHWERK_WALL_CORNER("fachwerk_wall_corner"),
    FACHWERK_WALL_WINDOW("fachwerk_wall_window"),
    FACHWERK_WALL_DOOR_UP("fachwerk_wall_door_up"),
    FACHWERK_WALL_DOOR_DOWN("fachwerk_wall_door_down"),
    
    // Fachwerk beams & posts
    FACHWERK_VERTICAL_POST("fachwerk_vertical_post"),
    FACHWERK_HORIZONTAL_BEAM("fachwerk_horizontal_beam"),
    FACHWERK_DIAGONAL_LEFT("fachwerk_diagonal_left"),
    FACHWERK_DIAGONAL_RIGHT("fachwerk_diagonal_right"),
    FACHWERK_CORNER_POST("fachwerk_corner_post"),
    FACHWERK_T_JUNCTION("fachwerk_t_junction"),
    FACHWERK_CROSS_JUNCTION("fachwerk_cross_junction"),
    FACHWERK_BEAM_END("fachwerk_beam_end");

    /**
     * This private field holds the serialized form only; Enum.name() still returns the uppercase
     * constant name.
     */
    private final String name;

    ArchitectureStructureType(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
