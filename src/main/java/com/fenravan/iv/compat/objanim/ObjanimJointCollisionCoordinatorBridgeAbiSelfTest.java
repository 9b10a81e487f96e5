/*
 * Runs from the command line and checks whether the joint collision coordinator bridge reports ABI
 * version 1. With the single argument --absent it requires that availability is not reported. With
 * no arguments it requires that the coordinator class loads and that the bridge reports
 * availability.
 */
package com.fenravan.iv.compat.objanim;

public final class ObjanimJointCollisionCoordinatorBridgeAbiSelfTest {
    private ObjanimJointCollisionCoordinatorBridgeAbiSelfTest() {}

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && "--absent".equals(args[0])) {
            require(!ObjanimJointCollisionCoordinatorBridge.isAvailableAbi(1),
                    "absent coordinator reported ABI availability");
            System.out.println("ObjanimJointCollisionCoordinatorBridgeAbiSelfTest ABSENT OK");
            return;
        }
        require(args.length == 0, "unknown self-test arguments");
        // Loading without initialization still throws ClassNotFoundException when the coordinator
        // class is missing, so the run stops before the bridge is asked.
        Class.forName("com.bastegk.objanim.common.collision.EntityMoveCollisionCoordinator", false,
                ObjanimJointCollisionCoordinatorBridgeAbiSelfTest.class.getClassLoader());
        require(ObjanimJointCollisionCoordinatorBridge.isAvailableAbi(1),
                "optional bridge did not bind coordinator ABI v1");
        System.out.println("ObjanimJointCollisionCoordinatorBridgeAbiSelfTest OK");
    }

    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
