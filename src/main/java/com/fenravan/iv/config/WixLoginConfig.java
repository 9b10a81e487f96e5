package com.fenravan.iv.config;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local sign-in preferences of the account login: remembered e-mail, community consent and the
 * optional session PIN. The PIN is kept only as a salted hash; it locks the remembered session on
 * every start, and five wrong tries wipe the local session.
 *
 * <p>File location: {@code config/intelligentvillagers-login.properties}.</p>
 */
public final class WixLoginConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(WixLoginConfig.class);
    private static final Path CONFIG_PATH = Path.of("config", "intelligentvillagers-login.properties");
    private static final int MAX_PIN_ATTEMPTS = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    public enum PinVerifyResult { OK, WRONG, TRIGGERED_WIPE, NO_PIN }

    private static Properties props;
    /** Locked on start while a PIN is set, until the PIN is entered. */
    private static boolean sessionLocked = true;

    private WixLoginConfig() {}

    public static synchronized boolean isRememberMe() {
        return Boolean.parseBoolean(props().getProperty("rememberMe", "false"));
    }

    public static synchronized String getEmail() {
        return props().getProperty("email", "");
    }

    /** Remembers the e-mail address only (never the password), or forgets it. */
    public static synchronized void setEmailOnly(String email, boolean rememberMe) {
        props().setProperty("rememberMe", Boolean.toString(rememberMe));
        props().setProperty("email", rememberMe && email != null ? email.trim() : "");
        save();
    }

    public static synchronized void setCommunityConsent(boolean consent) {
        props().setProperty("communityConsent", Boolean.toString(consent));
        save();
    }

    public static synchronized boolean hasSessionPin() {
        return !props().getProperty("pinHash", "").isEmpty();
    }

    public static synchronized boolean isSessionLocked() {
        return sessionLocked && hasSessionPin();
    }

    public static synchronized int getPinFailedAttempts() {
        try {
            return Integer.parseInt(props().getProperty("pinFailedAttempts", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Sets a PIN of 4 to 8 digits; false for any other input. */
    public static synchronized boolean setSessionPin(String pin) {
        if (pin == null || !pin.matches("\\d{4,8}")) return false;
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        props().setProperty("pinSalt", Base64.getEncoder().encodeToString(salt));
        props().setProperty("pinHash", hash(pin, salt));
        props().setProperty("pinFailedAttempts", "0");
        sessionLocked = false;
        save();
        return true;
    }

    public static synchronized PinVerifyResult verifySessionPin(String pin) {
        if (!hasSessionPin()) return PinVerifyResult.NO_PIN;
        byte[] salt = Base64.getDecoder().decode(props().getProperty("pinSalt", ""));
        if (pin != null && hash(pin, salt).equals(props().getProperty("pinHash"))) {
            props().setProperty("pinFailedAttempts", "0");
            sessionLocked = false;
            save();
            return PinVerifyResult.OK;
        }
        int failed = getPinFailedAttempts() + 1;
        if (failed >= MAX_PIN_ATTEMPTS) {
            wipeAllLocalSession();
            return PinVerifyResult.TRIGGERED_WIPE;
        }
        props().setProperty("pinFailedAttempts", Integer.toString(failed));
        save();
        return PinVerifyResult.WRONG;
    }

    public static synchronized void clearSessionPin() {
        props().remove("pinHash");
        props().remove("pinSalt");
        props().setProperty("pinFailedAttempts", "0");
        sessionLocked = false;
        save();
    }

    /** Removes the PIN without entering it, allowed only while signed in and unlocked. */
    public static synchronized boolean clearSessionPinWhileLoggedIn(boolean loggedIn) {
        if (!loggedIn || isSessionLocked()) return false;
        clearSessionPin();
        return true;
    }

    /** Forgets everything stored locally for the sign-in. */
    public static synchronized void wipeAllLocalSession() {
        props = new Properties();
        sessionLocked = false;
        try {
            Files.deleteIfExists(CONFIG_PATH);
        } catch (Exception e) {
            LOGGER.warn("[WixLoginConfig] Could not delete {}: {}", CONFIG_PATH, e.toString());
        }
    }

    private static Properties props() {
        if (props == null) {
            props = new Properties();
            if (Files.isRegularFile(CONFIG_PATH)) {
                try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
                    props.load(in);
                } catch (Exception e) {
                    LOGGER.warn("[WixLoginConfig] failed to load, starting empty: {}", e.getMessage());
                }
            }
        }
        return props;
    }

    private static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (OutputStream out = Files.newOutputStream(CONFIG_PATH)) {
                props().store(out, "Intelligent Villagers login preferences");
            }
        } catch (Exception e) {
            LOGGER.error("[WixLoginConfig] failed to save: {}", e.getMessage());
        }
    }

    private static String hash(String pin, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(derived);
        } catch (Exception e) {
            throw new IllegalStateException("PIN hashing unavailable", e);
        }
    }
}
