package com.fenravan.iv.globalmarket.v28;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The random ownership key of this installation: created once, kept in the config folder, and sent
 * when a session begins so the backend can tell this installation's worlds from others'.
 */
public final class OwnershipKeyStoreV28 {
    private static final SecureRandom RANDOM = new SecureRandom();

    private OwnershipKeyStoreV28() {}

    public static synchronized String loadOrCreate(Path keyFile) throws IOException {
        if (Files.isRegularFile(keyFile)) {
            String stored = Files.readString(keyFile, StandardCharsets.UTF_8).trim();
            if (!stored.isEmpty()) return stored;
        }
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Files.createDirectories(keyFile.getParent());
        Files.writeString(keyFile, key, StandardCharsets.UTF_8);
        return key;
    }
}
