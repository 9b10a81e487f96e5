package com.fenravan.iv.citizen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Welche Seite einer Leiter im Schacht noch einen Stuetzblock bekommen kann, ohne dass der
 * Koerper des Buergers in dessen Zelle steht.
 */
public final class ShaftSupportFacePolicy {

    private ShaftSupportFacePolicy() {}

    /**
     * Steht der Koerper im Weg, um die Leiter an dieser Seite zu stuetzen?
     *
     * <p>Geprueft wird, ob der Koerper die Zelle hinter der Leiter (gegenueber der Seite) schneidet,
     * in der der Stuetzblock saesse. Fehlt eine Angabe, gilt nichts als blockiert.
     */
    public static boolean bodyBlocksSupport(AABB feetBox, BlockPos airCell, Direction supportFace) {
        // Missing input is treated as not blocking, so the caller never gets a false block from
        // null.
        if (feetBox == null || airCell == null || supportFace == null) {
            return false;
        }
        // The support block sits behind the ladder, on the side opposite the face, e.g. face EAST
        // checks the cell to the west.
        AABB rungCell = new AABB(airCell.relative(supportFace.getOpposite()));
        return feetBox.intersects(rungCell);
    }

    /**
     * Die erste horizontale Richtung, an der die Seite noch zum Bauen frei ist.
     * {@code null}, wenn der Koerper alle vier Seiten besetzt.
     */
    public static Direction firstFaceWithFreeSupport(AABB feetBox, BlockPos airCell) {
        // Tries faces in the order of Direction.Plane.HORIZONTAL, so the result is the first free
        // face in that order, not the nearest.
        for (Direction face : Direction.Plane.HORIZONTAL) {
            if (!bodyBlocksSupport(feetBox, airCell, face)) {
                return face;
            }
        }
        return null;
    }
}
