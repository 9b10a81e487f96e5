package com.fenravan.iv.vrrw;

/**
 * The client's VRRW resource pack system, shared by the VRRW title, login and description screens.
 */
public final class VRRWResourcePackSystem {
    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static final VRRWResourcePackSystem INSTANCE = new VRRWResourcePackSystem();

    private VRRWResourcePackSystem() {}

    public static VRRWResourcePackSystem getInstance() {
        return INSTANCE;
    }
}
