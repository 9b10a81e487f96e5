/*
 * Describes a formation as a type plus a list of slots, where each slot is an x/z offset with a
 * role; shieldWall builds rows centred on x=0.
 */
package com.fenravan.iv.skeleton.soldier;

import java.util.ArrayList;
import java.util.List;

/** Formation: slots with roles and a formation type. */
public class Formation {
    public enum Type { LINE, COLUMN, CIRCLE, SHIELD_WALL, CUSTOM }
    

    public enum Role { FRONTLINE, RANGED, CAVALRY, ANY }
    

    public static class Slot { public int dx, dz; public Role role = Role.ANY; }


    public Type type = Type.LINE; public final List<Slot> layout = new ArrayList<>();


    public static Formation shieldWall(int width, int depth){
        Formation f = new Formation(); f.type = Type.SHIELD_WALL;
        // Width 3 and depth 2 give x from -1 to 1 on rows z=0 and z=1: three FRONTLINE slots, then
        // three RANGED. An even width of 4 gives x from -2 to 2, which is five slots per row.
        for (int z=0; z<depth; z++) for (int x=-(width/2); x<=width/2; x++){ Slot s = new Slot(); s.dx=x; s.dz=z; s.role = (z==0? Role.FRONTLINE : Role.RANGED); f.layout.add(s); }
        return f;
    }
}
