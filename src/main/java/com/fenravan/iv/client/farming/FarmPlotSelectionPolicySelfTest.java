/*
 * Runs FarmPlotSelectionPolicy.validate on fixed corner pairs from main and throws AssertionError
 * on the first mismatch in validity, axis or length; the success line prints only if every case
 * passes.
 */
package com.fenravan.iv.client.farming;

import com.fenravan.iv.world.farming.FarmAxis;

import net.minecraft.core.BlockPos;

public final class FarmPlotSelectionPolicySelfTest {
    private FarmPlotSelectionPolicySelfTest() {
    }

    public static void main(String[] args) {
        // The first case is 3 long on X and 5 wide on Z, so rows run along X; the second is 5 on X
        // and 32 on Z, exactly the upper length bound.
        expect(true, FarmAxis.X, 3, new BlockPos(0, 64, 0), new BlockPos(2, 64, 4));
        expect(true, FarmAxis.Z, 32, new BlockPos(-4, 70, -20), new BlockPos(0, 70, 11));
        expect(true, FarmAxis.X, 5, new BlockPos(9, 3, 9), new BlockPos(5, 3, 5));
        // The invalid cases are a 6 by 10 area, a 5 by 33 run one past the limit, and corners on
        // different Y levels; invalid results carry a null axis and length 0.
        expect(false, null, 0, new BlockPos(0, 0, 0), new BlockPos(5, 0, 9));
        expect(false, null, 0, new BlockPos(0, 0, 0), new BlockPos(4, 0, 32));
        expect(false, null, 0, new BlockPos(0, 0, 0), new BlockPos(4, 1, 10));
        System.out.println("FarmPlotSelectionPolicySelfTest: OK");
    }

    private static void expect(boolean valid, FarmAxis axis, int length, BlockPos first, BlockPos second) {
        FarmPlotSelectionPolicy.Result result = FarmPlotSelectionPolicy.validate(first, second);
        if (result.valid() != valid || result.axis() != axis || result.length() != length) {
            throw new AssertionError("Unexpected selection result: " + result);
        }
    }
}
