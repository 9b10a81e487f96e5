/*
 * Runs five transferAmount scenarios from main and throws AssertionError on the first one that
 * fails.
 */
package com.fenravan.iv.world.irrigation;

public final class IrrigationFlowPolicySelfTest {
    private IrrigationFlowPolicySelfTest() {
    }

    public static void main(final String[] args) {
        require(IrrigationFlowPolicy.transferAmount(
                IrrigationNodeKind.INLET, 1_000, 4_000, 1L,
                IrrigationNodeKind.PIPE, 0, 2_000, 2L, 50) > 0, "inlet must feed pipe");
        require(IrrigationFlowPolicy.transferAmount(
                IrrigationNodeKind.PIPE, 0, 2_000, 1L,
                IrrigationNodeKind.CHANNEL, 0, 500, 2L, 50) == 0, "empty source");
        // The same kind at the same fill gives a delta of 0, which is below the minimum, so
        // nothing moves.
        require(IrrigationFlowPolicy.transferAmount(
                IrrigationNodeKind.PIPE, 500, 2_000, 1L,
                IrrigationNodeKind.PIPE, 500, 2_000, 2L, 50) == 0, "equal pressure is stable");
        final int bounded = IrrigationFlowPolicy.transferAmount(
                IrrigationNodeKind.PIPE, 2_000, 2_000, 1L,
                IrrigationNodeKind.SPRINKLER, 0, 1_000, 2L, 50);
        require(bounded > 0 && bounded <= 50, "transfer cap");
        // Integer.MAX_VALUE is clamped to the 2,000 mB capacity when pressure is computed, and the
        // 50 mB cap still bounds the result.
        require(IrrigationFlowPolicy.transferAmount(
                IrrigationNodeKind.PIPE, Integer.MAX_VALUE, 2_000, 1L,
                IrrigationNodeKind.CHANNEL, 0, 500, 2L, 50) <= 50, "corrupt amount stays bounded");
        System.out.println("IrrigationFlowPolicySelfTest OK");
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
