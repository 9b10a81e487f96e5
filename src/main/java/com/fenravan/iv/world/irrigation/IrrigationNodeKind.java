/*
 * Lists the node kinds, each with a fixed pressure bias readable only inside this package, inlets
 * highest and sprinklers lowest.
 */
package com.fenravan.iv.world.irrigation;

public enum IrrigationNodeKind {
    INLET(128),
    STORAGE(0),
    PIPE(0),
    CHANNEL(-32),
    SPRINKLER(-128);

    private final int pressureBias;

    IrrigationNodeKind(int pressureBias) {
        this.pressureBias = pressureBias;
    }

    int pressureBias() {
        return pressureBias;
    }
}
