/*
 * Stores a two-corner selection, a destination, a mode and the current blueprint; createBlueprint
 * sizes a new blueprint from the selection and makes it the current one.
 */
package com.fenravan.iv.skeleton.professions;

/** Builder selection, destination and blueprint; 2 modes: (ROWS or FIXED_AREA) */
public class BuilderPlan {

    public static class P {
        public int x, y, z; public P() {} public P(int x, int y, int z){this.x=x;this.y=y;this.z=z;} 
    }

    public static class Blueprint {
        public String name = "Blueprint"; public int sizeX, sizeY, sizeZ; public byte[] serializedPattern;
    }

    public enum Mode { ROWS, FIXED_AREA }

    public P selA, selB; public P destination; public Blueprint blueprint; public Mode mode = Mode.ROWS;

    public void setSelection(P a, P b){ this.selA=a; this.selB=b; }
    public void setDestination(P d){ this.destination=d; }
    public void setMode(Mode m){ this.mode=m; }
    /**
     * Sizes are inclusive, so corners at x=2 and x=5 give sizeX 4; a 4x3x2 box gives a pattern of
     * 24/4 = 6 bytes; if either corner is null, the sizes stay 0 and the pattern stays null.
     */
    public Blueprint createBlueprint(String name){ Blueprint bp = new Blueprint(); bp.name = name; if (selA!=null && selB!=null){ bp.sizeX = Math.abs(selA.x - selB.x)+1; bp.sizeY = Math.abs(selA.y - selB.y)+1; bp.sizeZ = Math.abs(selA.z - selB.z)+1; bp.serializedPattern = new byte[Math.max(1, (bp.sizeX*bp.sizeY*bp.sizeZ)/4)]; } blueprint = bp; return bp; }
}
