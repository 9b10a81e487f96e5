package com.fenravan.iv.world.registry;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Filesystem-safe, collision-free encoding for the opaque dimension id used as
 * a cold-storage directory name. A reversible single-path component cannot
 * contain separators and cannot collide with another dimension.
 */
final class ColdStoragePathPolicy {

    private static final String PREFIX = "dim-b64-";

    private ColdStoragePathPolicy() { }

    static String encodeDimension(String dimensionId) {
        if (dimensionId == null) {
            throw new IllegalArgumentException("dimensionId");
        }
        // URL-safe Base64 uses only letters, digits, '-' and '_', so the name holds no path
        // separator, and encoding is injective, so distinct ids get distinct folders.
        return PREFIX + Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(dimensionId.getBytes(StandardCharsets.UTF_8));
    }

    static String decodeDimension(String folder) {
        if (folder == null || !folder.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not an encoded dimension folder");
        }
        // Throws IllegalArgumentException if the text after the prefix is not valid Base64.
        byte[] decoded = Base64.getUrlDecoder().decode(folder.substring(PREFIX.length()));
        return new String(decoded, StandardCharsets.UTF_8);
    }
}
