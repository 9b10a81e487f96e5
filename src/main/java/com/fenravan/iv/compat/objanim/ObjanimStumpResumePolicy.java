package com.fenravan.iv.compat.objanim;

/**
 * Decides whether resumable chop progress may be retired. Retirement requires proof
 * that an exact root query ran in a loaded chunk and that OBJAnim returned its
 * MISS or INVALID result.
 */
public final class ObjanimStumpResumePolicy {
    private ObjanimStumpResumePolicy() {}

    public static boolean provesRemoved(boolean exactRootQuery, boolean rootChunkLoaded,
                                        boolean queryMiss, boolean queryInvalid) {
        // All three conditions are required; a MISS from a broad query or from an unloaded chunk
        // proves nothing about the exact stump.
        return exactRootQuery && rootChunkLoaded && (queryMiss || queryInvalid);
    }
}
