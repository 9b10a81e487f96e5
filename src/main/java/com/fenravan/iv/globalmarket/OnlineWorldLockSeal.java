package com.fenravan.iv.globalmarket;

import com.fenravan.iv.vrrw.VRRWGameSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OnlineWorldLockSeal {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineWorldLockSeal.class);
    private static final String SEAL_DIR = ".vrrw";
    private static final String SEAL_FILE = "online_mode.lock";
    private static final String KEY_FILE = "vrrw_online_mode_secret.bin";
    private static final int MAX_NBT = 16 * 1024 * 1024;

    private OnlineWorldLockSeal() {}

    public record Decision(boolean allowedOnline, boolean blocked, String title, String detail, boolean tamperSuspected) {
        public static Decision allow(String detail) {
            return new Decision(true, false, "", detail == null ? "" : detail, false);
        }
        public static Decision block(String title, String detail, boolean tamperSuspected) {
            return new Decision(false, true, title == null ? "Online Mode gesperrt" : title, detail == null ? "" : detail, tamperSuspected);
        }
    }

    public static Path resolveClientWorldDirectory(Path gameDirectory, String levelId, Path iconPath) {
        if (iconPath != null && iconPath.getParent() != null) return iconPath.getParent().toAbsolutePath().normalize();
        Path base = gameDirectory == null ? Path.of(".") : gameDirectory;
        return base.resolve("saves").resolve(levelId == null ? "" : levelId).toAbsolutePath().normalize();
    }

    public static Decision inspectForOnlineLoad(Path worldDir, String levelId, GameType summaryGameMode, boolean summaryAllowCommands) {
        worldDir = worldDir == null ? Path.of(".") : worldDir.toAbsolutePath().normalize();
        LevelDefaults diskDefaults = readLevelDefaults(worldDir);
        GameType gameMode = summaryGameMode != null ? summaryGameMode : diskDefaults.gameMode();
        boolean allowCommands = summaryAllowCommands || diskDefaults.allowCommands();
        if (gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR || allowCommands) {
            return Decision.block("Creative/Cheats im Online Mode gesperrt",
                "Diese Welt wurde als Creative/Spectator oder mit Commands angelegt. Spiele sie im Offline Mode.", false);
        }

        Seal seal = readSeal(worldDir, levelId);
        if (seal.present()) {
            if (!seal.valid()) return Decision.block("Online-Lock Signatur ungueltig",
                "Der VRRW Welt-Lock wurde veraendert oder stammt von einer anderen Installation. Online Mode bleibt gesperrt.", true);
            return seal.online() ? Decision.allow("Signierter Online-Welt-Lock gueltig.") :
                Decision.block("Offline-Welt", "Diese Welt ist dauerhaft auf Offline/LOCAL gelockt. Spiele sie im Offline Mode.", false);
        }

        SavedLock saved = readSavedLock(worldDir);
        if (saved.locked()) {
            return saved.online() ? Decision.allow("Legacy SavedData Online-Lock gueltig; Seal wird beim naechsten Laden repariert.") :
                Decision.block("Offline-Welt", "Diese Welt ist in VRRW SavedData auf LOCAL gelockt. Spiele sie im Offline Mode.", false);
        }

        return Decision.block("Nicht als Online-Welt verifiziert",
            "Nur Welten, die beim Erstellen im Online Mode gelockt wurden, duerfen im Online Mode starten.", false);
    }

    public static void writeSeal(ServerLevel level, VRRWGameSettings settings, String source) {
        if (level == null || settings == null || level.dimension() != Level.OVERWORLD) return;
        try {
            Path worldDir = level.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            String levelId = worldDir.getFileName() == null ? "world" : worldDir.getFileName().toString();
            GameType mode = level.getServer().getDefaultGameType();
            boolean allowCommands = level.getServer().getWorldData().isAllowCommands();
            boolean online = settings.isStrictOnlineModeWorld() && mode != GameType.CREATIVE && mode != GameType.SPECTATOR && !allowCommands;
            Properties props = new Properties();
            props.setProperty("version", "2");
            props.setProperty("levelId", levelId);
            props.setProperty("mode", online ? "ONLINE" : "LOCAL");
            props.setProperty("locked", "true");
            props.setProperty("defaultGameMode", mode == null ? "unknown" : mode.getName());
            props.setProperty("allowCommands", Boolean.toString(allowCommands));
            props.setProperty("source", safe(source));
            props.setProperty("updatedAtMs", Long.toString(System.currentTimeMillis()));
            props.setProperty("signature", sign(canonical(props)));
            Path dir = worldDir.resolve(SEAL_DIR);
            Files.createDirectories(dir);
            Path file = dir.resolve(SEAL_FILE);
            Path tmp = dir.resolve(SEAL_FILE + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) { props.store(out, "VRRW Online Mode world lock. Do not edit."); }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable t) {
            LOGGER.warn("[VRRW Online] Could not write world lock seal: {}", t.toString());
        }
    }

    private static Seal readSeal(Path worldDir, String expectedLevelId) {
        Path file = worldDir.resolve(SEAL_DIR).resolve(SEAL_FILE);
        if (!Files.isRegularFile(file)) return new Seal(false, false, false);
        try (InputStream in = Files.newInputStream(file)) {
            Properties props = new Properties();
            props.load(in);
            String signature = props.getProperty("signature", "");
            boolean valid = !signature.isBlank() && signature.equals(sign(canonical(props)));
            String levelId = props.getProperty("levelId", "");
            if (valid && expectedLevelId != null && !expectedLevelId.isBlank() && !levelId.isBlank() && !expectedLevelId.equals(levelId)) valid = false;
            boolean online = "ONLINE".equalsIgnoreCase(props.getProperty("mode", ""));
            return new Seal(true, valid, online);
        } catch (Throwable ignored) {
            return new Seal(true, false, false);
        }
    }

    private static SavedLock readSavedLock(Path worldDir) {
        Path file = worldDir.resolve("data").resolve("vrrw_game_settings.dat");
        if (!Files.isRegularFile(file)) return new SavedLock(false, false);
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(MAX_NBT));
            CompoundTag data = root.contains("data") ? root.getCompound("data") : root;
            boolean locked = data.contains("onlineModeWorldLocked") && data.getBoolean("onlineModeWorldLocked");
            boolean online = data.contains("onlineModeWorldEnabled") && data.getBoolean("onlineModeWorldEnabled");
            boolean initialized = data.contains("initialized") && data.getBoolean("initialized");
            boolean present = locked || initialized;
            return new SavedLock(present, online);
        } catch (IOException ignored) {
            return new SavedLock(false, false);
        }
    }

    private static LevelDefaults readLevelDefaults(Path worldDir) {
        Path file = worldDir.resolve("level.dat");
        if (!Files.isRegularFile(file)) return new LevelDefaults(null, false);
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(MAX_NBT));
            CompoundTag data = root.contains("Data") ? root.getCompound("Data") : root;
            GameType mode = data.contains("GameType") ? GameType.byId(data.getInt("GameType")) : null;
            boolean allowCommands = data.contains("allowCommands") && data.getBoolean("allowCommands");
            return new LevelDefaults(mode, allowCommands);
        } catch (IOException ignored) {
            return new LevelDefaults(null, false);
        }
    }

    private static String canonical(Properties props) {
        StringBuilder sb = new StringBuilder();
        props.stringPropertyNames().stream().filter(k -> !"signature".equals(k)).sorted()
            .forEach(k -> sb.append(k).append('=').append(props.getProperty(k, "")).append('\n'));
        return sb.toString();
    }

    private static String sign(String canonical) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey(), "HmacSHA256"));
            byte[] digest = mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Throwable t) { return ""; }
    }

    private static byte[] secretKey() throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve(KEY_FILE).toAbsolutePath().normalize();
        if (Files.isRegularFile(file)) {
            byte[] key = Files.readAllBytes(file);
            if (key.length >= 32) return key;
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.createDirectories(file.getParent());
        Files.write(file, key);
        return key;
    }

    private static String safe(String source) {
        String s = source == null ? "unknown" : source.trim().toLowerCase(Locale.ROOT);
        s = s.replaceAll("[^a-z0-9_.-]+", "_");
        return s.isBlank() ? "unknown" : s;
    }

    private record Seal(boolean present, boolean valid, boolean online) {}
    private record SavedLock(boolean locked, boolean online) {}
    private record LevelDefaults(GameType gameMode, boolean allowCommands) {}
}
