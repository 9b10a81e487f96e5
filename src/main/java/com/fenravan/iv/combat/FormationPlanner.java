/*
 * Computes target block positions for the soldiers of one formation around a center point, using
 * only vector math and no game state. The formation is turned to face a horizontal forward
 * direction. Melee and ranged soldiers are placed separately, and the results go into the two
 * lists of a Layout. Every position keeps the center's Y and is rounded to whole blocks with
 * Math.round, so nearby offsets can land on the same block. The order of each list follows the
 * order in which its loops run.
 */
package com.fenravan.iv.combat;

import com.fenravan.iv.world.soldier.FormationType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Berechnet Zielpositionen fuer Soldaten in einer Formation um einen Mittelpunkt.
 * Reine Mathematik ohne Spielzustand - leicht extern testbar.
 */
public class FormationPlanner {

    /**
     * Holds the result of plan: one list of melee positions and one of ranged positions, filled in
     * loop order by the chosen case.
     */
    public static class Layout {
        public final List<BlockPos> melee = new ArrayList<>();
        public final List<BlockPos> ranged = new ArrayList<>();
    }

    /** Plant Ziel-Positionen fuer {@code meleeCount} Nahkaempfer (vorne) und {@code rangedCount} Fernkaempfer (hinten). */
    public static Layout plan(FormationType type, BlockPos center, Vec3 forward, int meleeCount, int rangedCount) {
        // When a count is zero or negative, that side's loops do not run, so its list stays empty.
        // The one exception is SHIELDWALL, which always produces at least one melee position.
        Layout out = new Layout();
        // A missing direction, or one that points almost straight up or down (squared horizontal
        // length below 1e-6), would normalize to garbage. It falls back to +Z instead.
        if (forward == null || forward.x * forward.x + forward.z * forward.z < 1.0e-6) forward = new Vec3(0, 0, 1);
        forward = new Vec3(forward.x, 0, forward.z).normalize();
        // Gives the horizontal axis perpendicular to forward, used for sideways offsets. For
        // example, forward (0,0,1) gives (1,0,0).
        Vec3 right = new Vec3(forward.z, 0, -forward.x).normalize();

        switch (type) {
            case LINE -> {
                // Nahkaempfer in Reihe senkrecht zur Blickrichtung, Fernkaempfer eine Reihe dahinter
                int spacing = 2;
                // Centers the row on the center point. With 3 melee, half is 1, so the offsets are
                // -2, 0 and +2 blocks along the side axis.
                double half = (meleeCount - 1) / 2.0;
                for (int i = 0; i < meleeCount; i++) {
                    double off = (i - half) * spacing;
                    out.melee.add(center.offset((int) Math.round(right.x * off), 0, (int) Math.round(right.z * off)));
                }
                // Ranged soldiers stand 3 blocks behind the center, centered sideways the same way
                // as the melee row.
                int rowBack = 3;
                half = (rangedCount - 1) / 2.0;
                for (int i = 0; i < rangedCount; i++) {
                    double off = (i - half) * spacing;
                    BlockPos p = center.offset(
                            (int) Math.round(-forward.x * rowBack + right.x * off), 0,
                            (int) Math.round(-forward.z * rowBack + right.z * off));
                    out.ranged.add(p);
                }
            }
            case SQUARE -> {
                // Nahkaempfer in einem Block/Quadrat, Fernkaempfer in einem zweiten dahinter
                int spacing = 2;
                // Uses a nearly square grid. With 5 melee, side is 3 and rows is 2: row 0 holds 3
                // and row 1 holds the other 2, each row centered. With a count of 0, side is 0 and
                // 0/0.0 is NaN, which casts to 0 rows.
                int side = (int) Math.ceil(Math.sqrt(meleeCount));
                int rows = (int) Math.ceil((double) meleeCount / side);
                int idx = 0;
                for (int r = 0; r < rows; r++) {
                    int rowCount = Math.min(side, meleeCount - idx);
                    double half = (rowCount - 1) / 2.0;
                    for (int c = 0; c < rowCount; c++, idx++) {
                        double rightOff = (c - half) * spacing;
                        // Melee rows advance forward from the center in steps of 2 blocks.
                        int fwdOff = r * spacing;
                        BlockPos p = center.offset(
                                (int) Math.round(forward.x * fwdOff + right.x * rightOff), 0,
                                (int) Math.round(forward.z * fwdOff + right.z * rightOff));
                        out.melee.add(p);
                    }
                }
                int sideR = (int) Math.ceil(Math.sqrt(rangedCount));
                int rowsR = (int) Math.ceil((double) rangedCount / sideR);
                int idxR = 0;
                // The ranged block starts behind the center at a distance set by the melee row
                // count. With 2 melee rows, the first ranged row is 6 blocks back, and each
                // further ranged row is 2 more.
                int rowBackStart = rows * spacing + 2;
                for (int r = 0; r < rowsR; r++) {
                    int rowCount = Math.min(sideR, rangedCount - idxR);
                    double half = (rowCount - 1) / 2.0;
                    for (int c = 0; c < rowCount; c++, idxR++) {
                        double rightOff = (c - half) * spacing;
                        int fwdOff = rowBackStart + r * spacing;
                        BlockPos p = center.offset(
                                (int) Math.round(-forward.x * fwdOff + right.x * rightOff), 0,
                                (int) Math.round(-forward.z * fwdOff + right.z * rightOff));
                        out.ranged.add(p);
                    }
                }
            }
            case WEDGE -> {
                // Keil: vorderste Reihe mit halber Truppstaerke, jede weitere Reihe um eins breiter
                int base = Math.max(1, (int) Math.ceil(meleeCount / 2.0));
                int idx = 0; int row = 0;
                while (idx < meleeCount) {
                    int inRow = Math.min(meleeCount - idx, base + row);
                    double half = (inRow - 1) / 2.0;
                    for (int i = 0; i < inRow; i++, idx++) {
                        double off = (i - half);
                        // Row r stands 1+2r blocks ahead of the center. Within a row, soldiers are
                        // 2 blocks apart sideways.
                        int fwd = 1 + row * 2;
                        BlockPos p = center.offset(
                                (int) Math.round(forward.x * fwd + right.x * off * 2), 0,
                                (int) Math.round(forward.z * fwd + right.z * off * 2));
                        out.melee.add(p);
                    }
                    row++;
                }
                // Fernkaempfer in Ringen zu je sechs um den Mittelpunkt
                for (int i = 0; i < rangedCount; i++) {
                    // Each group of six ranged soldiers forms one ring, and the ring index grows
                    // by one per six. Soldier i=0 sits 4 blocks out on the side axis at angle 0.
                    // Soldier i=1, at 60 degrees, is offset 2 sideways and about 2.6 behind.
                    // Soldiers 6 to 11 use rowR 3.
                    int rowR = 2 + (i / 6);
                    int posInRow = i % 6;
                    double ang = (Math.PI / 3.0) * posInRow;
                    // The ring is an ellipse, 2 blocks per ring step sideways and 1.5 along
                    // forward. Negative sine puts angles below 180 degrees behind the center and
                    // the rest ahead.
                    Vec3 offVec = right.scale(Math.cos(ang) * rowR * 2).add(forward.scale(-Math.sin(ang) * rowR * 1.5));
                    BlockPos p = center.offset((int) Math.round(offVec.x), 0, (int) Math.round(offVec.z));
                    out.ranged.add(p);
                }
            }
            // The circles use fixed world X/Z axes, so forward has no effect on their orientation.
            case CIRCLE -> {
                // 360 Grad: Nahkaempfer im inneren Kreis, Fernkaempfer im aeusseren Ring
                int radiusM = 3;
                for (int i = 0; i < meleeCount; i++) {
                    // Spreads the soldiers evenly around the full circle. With 4 melee, the points
                    // are (3,0), (0,3), (-3,0) and (0,-3) after rounding.
                    double ang = (2 * Math.PI * i) / Math.max(1, meleeCount);
                    Vec3 offV = new Vec3(Math.cos(ang) * radiusM, 0, Math.sin(ang) * radiusM);
                    out.melee.add(center.offset((int) Math.round(offV.x), 0, (int) Math.round(offV.z)));
                }
                int radiusR = 6;
                for (int i = 0; i < rangedCount; i++) {
                    double ang = (2 * Math.PI * i) / Math.max(1, rangedCount);
                    Vec3 offV = new Vec3(Math.cos(ang) * radiusR, 0, Math.sin(ang) * radiusR);
                    out.ranged.add(center.offset((int) Math.round(offV.x), 0, (int) Math.round(offV.z)));
                }
            }
            case SHIELDWALL -> {
                // Schildwand: breite Front von Nahkaempfern; Fernkaempfer stehen dicht dahinter
                int width = Math.max(1, meleeCount);
                int spacing = 2;
                double half = (width - 1) / 2.0;
                for (int i = 0; i < width; i++) {
                    double off = (i - half) * spacing;
                    BlockPos p = center.offset((int) Math.round(forward.x * 2 + right.x * off), 0,
                            (int) Math.round(forward.z * 2 + right.z * off));
                    out.melee.add(p);
                }
                // Ranged soldiers stand in rows of up to six, starting 2 blocks behind and adding
                // 2 per row. With 8 ranged, the rows hold 6 and 2.
                int rows = (int) Math.ceil(rangedCount / 6.0);
                int idx = 0;
                for (int r = 0; r < rows; r++) {
                    int back = 2 + r * 2;
                    int inRow = Math.min(6, rangedCount - idx);
                    double h = (inRow - 1) / 2.0;
                    for (int i = 0; i < inRow; i++, idx++) {
                        double off = (i - h) * spacing;
                        out.ranged.add(center.offset(
                                (int) Math.round(-forward.x * back + right.x * off), 0,
                                (int) Math.round(-forward.z * back + right.z * off)));
                    }
                }
            }
        }
        return out;
    }
}
