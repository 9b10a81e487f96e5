/*
 * Subclasses com.fenravan.iv.client.screen.VRRWBotScreen under this package, adding nothing; both
 * constructors pass their arguments straight to the parent.
 */
package com.fenravan.iv.client.vrrwbot;

import net.minecraft.client.gui.screens.Screen;

/** Compatibility alias for {@link com.fenravan.iv.client.screen.VRRWBotScreen}. */
@Deprecated(forRemoval = false)
public final class VRRWBotScreen extends com.fenravan.iv.client.screen.VRRWBotScreen {
    public VRRWBotScreen(Screen parent) {
        super(parent);
    }

    public VRRWBotScreen(Screen parent, String prefill) {
        super(parent, prefill);
    }
}
