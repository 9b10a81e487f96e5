/*
 * Ties the minimap's saved data to the client session. Login records the player UUID and marks a
 * load as pending. Later ticks run that load in the background once a level, a player and a save
 * directory are available. After that, the same tick handler counts ticks to start one early save
 * and then periodic saves. Logout clears the client caches and saves to the last known directory.
 * The static pending fields, the last-known fields and the two atomic flags are shared state
 * between these handlers and the background tasks; join and leave events go to the entity tracker.
 */
package com.fenravan.iv.client.minimap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-seitige Hooks fuer die Minimap: Laden und Speichern der Map-Daten
 * sowie Entity-Tracking.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class MinimapClientHooks {

  private static final Logger LOGGER = LoggerFactory.getLogger(MinimapClientHooks.class);

  /**
   * Set by login and used by the tick handler; they stay set until a directory is resolved, so a
   * failed lookup is retried on the next tick.
   */
  private static boolean pendingLoad = false;
  private static String pendingPlayerUUID = null;
  /**
   * Filled when a load starts; while the UUID and directory are non-null, auto-save and the logout
   * save are active, and logout resets all three.
   */
  private static String lastKnownPlayerUUID = null;
  private static Path lastKnownWorldDir = null;
  private static String lastKnownWorldName = null;

  private static final int AUTO_SAVE_INTERVAL = 6000; // 5 Minuten
  /**
   * Counts ticks since the load started; it goes back to 0 at each load, after each periodic save
   * and on logout.
   */
  private static int autoSaveCounter = 0;
  private static boolean initialSaveDone = false;

  // Thread-sichere Flags
  private static final AtomicBoolean isSaving = new AtomicBoolean(false);
  /**
   * A new load is not started while this is set, nor while a save is running, so a load never
   * begins during a logout save.
   */
  private static final AtomicBoolean isLoading = new AtomicBoolean(false);

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();

    // Welt geladen -> Map-Daten laden (ASYNC)
    if (pendingLoad && pendingPlayerUUID != null && !isLoading.get() && !isSaving.get()) {
      if (mc.level != null && mc.player != null) {
        Path worldDir = getWorldSaveDir(mc);

        // A null directory means the lookup threw an exception; pendingLoad stays true and the
        // lookup runs again next tick.
        if (worldDir != null) {
          lastKnownPlayerUUID = pendingPlayerUUID;
          lastKnownWorldDir = worldDir;
          lastKnownWorldName = getWorldName(mc);

          String playerName = mc.player.getName().getString();
          LOGGER.trace("[MAP] Welt '{}' - Spieler '{}' ({}) - lade Map-Daten ASYNC...",
              lastKnownWorldName, playerName, pendingPlayerUUID.substring(0, 8) + "...");

          // Copies are captured because pendingPlayerUUID is set to null below, before the
          // background task runs.
          Path finalWorldDir = worldDir;
          String finalPlayerUUID = pendingPlayerUUID;

          // The flag is set on the tick thread before the task is submitted, so the next tick
          // cannot start a second load.
          isLoading.set(true);
          CompletableFuture.runAsync(() -> {
            try {
              MinimapManager.getInstance().loadData(finalWorldDir, finalPlayerUUID);
            } catch (Exception e) {
              LOGGER.error("[MAP] Async-Load fehlgeschlagen", e);
            } finally {
              // The flag is cleared in finally, so a failed load does not block later loads.
              isLoading.set(false);
            }
          });

          pendingLoad = false;
          pendingPlayerUUID = null;
          autoSaveCounter = 0;
          // Resetting these schedules a fresh initial save 200 ticks after this load.
          initialSaveDone = false;
        }
      }
    }

    // Auto-Save (ASYNC)
    if (lastKnownPlayerUUID != null && lastKnownWorldDir != null && mc.level != null) {
      // The counter climbs to AUTO_SAVE_INTERVAL; for example, the initial save fires at 200, the
      // periodic save at 6000, and then the count restarts at 0.
      autoSaveCounter++;

      // Initial-Save nach 10 Sekunden
      if (!initialSaveDone && autoSaveCounter >= 200) {
        initialSaveDone = true;
        // If a save is already running, the initial save is skipped and not retried, because
        // initialSaveDone is already true.
        if (!isSaving.get()) {
          LOGGER.trace("[MAP] Initial-Save fuer Welt '{}' ASYNC...", lastKnownWorldName);
          saveDataAsync(lastKnownWorldDir, lastKnownPlayerUUID);
        }
      }

      if (autoSaveCounter >= AUTO_SAVE_INTERVAL) {
        autoSaveCounter = 0;
        if (!isSaving.get()) {
          LOGGER.trace("[MAP] Auto-Save fuer Welt '{}' ASYNC...", lastKnownWorldName);
          saveDataAsync(lastKnownWorldDir, lastKnownPlayerUUID);
        }
      }
    }
  }

  @SubscribeEvent
  public static void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
    // With no player, nothing is scheduled and earlier pending state is kept.
    if (event.getPlayer() == null)
      return;

    RentalStorageMarkerCache.clear();
    // The full UUID string is stored; logs show only its first 8 characters.
    pendingPlayerUUID = event.getPlayer().getUUID().toString();
    pendingLoad = true;

    LOGGER.trace("[MAP] Login erkannt - Minimap-Laden geplant fuer Spieler {}...",
        pendingPlayerUUID.substring(0, 8) + "...");
  }

  @SubscribeEvent
  public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
    RentalStorageMarkerCache.clear();

    if (lastKnownPlayerUUID != null && lastKnownWorldDir != null) {
      LOGGER.trace("[MAP] Welt '{}' verlassen - speichere Map-Daten ASYNC...", lastKnownWorldName);

      ChunkClusterRenderer.invalidateCache();
      MapEntityTracker.getInstance().clear();
      SpyPositionCache.clear(); // SpyPositionCache leeren
      CityEntityPositionCache.clear(); // CityEntityPositionCache leeren
      EntityClusterManager.clear(); // EntityClusterManager leeren
      EntityFaceTextureCache.getInstance().clearCache(); // EntityFaceTextureCache leeren
      PlayerSkinFaceCache.getInstance().clearCache(); // PlayerSkinFaceCache leeren

      Path finalWorldDir = lastKnownWorldDir;
      String finalPlayerUUID = lastKnownPlayerUUID;

      // If a save is already running, no logout save is started and the manager cache is cleared
      // at once.
      if (!isSaving.get()) {
        isSaving.set(true);
        CompletableFuture.runAsync(() -> {
          try {
            MinimapManager.getInstance().saveData(finalWorldDir, finalPlayerUUID);
            LOGGER.trace("[MAP] Logout-Save abgeschlossen");
          } catch (Exception e) {
            LOGGER.error("[MAP] Logout-Save fehlgeschlagen", e);
          } finally {
            // The cache is cleared only after saveData returns or fails, so the save reads the
            // data before it is dropped.
            MinimapManager.getInstance().clearCache();
            isSaving.set(false);
          }
        });
      } else {
        MinimapManager.getInstance().clearCache();
      }

      // This reset runs right away on the calling thread, while the background save uses the
      // copies captured above.
      lastKnownPlayerUUID = null;
      lastKnownWorldDir = null;
      lastKnownWorldName = null;
      pendingLoad = false;
      pendingPlayerUUID = null;
      autoSaveCounter = 0;
      initialSaveDone = false;
    } else {
      // Reached when no load was started in this session, for example when logout comes before the
      // first successful tick load.
      LOGGER.warn("[MAP] Logout - keine Daten zum Speichern vorhanden");
      MinimapManager.getInstance().clearCache();
    }
  }

  @SubscribeEvent
  public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
    // Server-side levels fire the same events; only client levels feed the minimap.
    if (!event.getLevel().isClientSide())
      return;
    // The local player joining a client level marks a level change for the rental-storage markers;
    // every entity is still passed to the tracker.
    if (event.getEntity() instanceof LocalPlayer
        && event.getLevel() instanceof ClientLevel clientLevel) {
      RentalStorageMarkerCache.onLevelChanged(clientLevel);
    }
    // Registriere Entity im MapEntityTracker
    MapEntityTracker.getInstance().onEntityJoin(event.getEntity());
  }

  /**
   * Entity-Leave Event fuer Entity-Tracking
   */
  @SubscribeEvent
  public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
    if (!event.getLevel().isClientSide())
      return;
    MapEntityTracker.getInstance().onEntityLeave(event.getEntity());
  }

  /**
   * Asynchrone Speicher-Methode
   */
  private static void saveDataAsync(Path worldDir, String playerUUID) {
    // The caller also checks isSaving, but this check lets the method be called without one.
    if (isSaving.get()) {
      LOGGER.trace("[MAP] Save bereits aktiv, ueberspringe...");
      return;
    }

    isSaving.set(true);
    CompletableFuture.runAsync(() -> {
      try {
        MinimapManager.getInstance().saveData(worldDir, playerUUID);
      } catch (Exception e) {
        LOGGER.error("[MAP] Async-Save fehlgeschlagen", e);
      } finally {
        // As with loading, finally releases the flag even when saveData throws.
        isSaving.set(false);
      }
    });
  }

  /**
   * Picks a directory in this order: the integrated server's world root, a per-server folder under
   * saves/servers, or a per-dimension fallback folder. It returns null on any exception, which
   * keeps the load pending.
   */
  private static Path getWorldSaveDir(Minecraft mc) {
    if (mc.level == null)
      return null;

    try {
      if (mc.getSingleplayerServer() != null) {
        Path worldPath = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT);
        LOGGER.trace("[MAP] Singleplayer World Path: {}", worldPath);
        return worldPath;
      } else if (mc.getCurrentServer() != null) {
        // Colons and slashes in the address become underscores, so "host:25565" gives the folder
        // name "host_25565".
        String serverIp = mc.getCurrentServer().ip.replace(":", "_").replace("/", "_");
        Path serverDir = mc.gameDirectory.toPath().resolve("saves").resolve("servers").resolve(serverIp);
        Files.createDirectories(serverDir);
        LOGGER.trace("[MAP] Multiplayer Server Path: {}", serverDir);
        return serverDir;
      } else {
        // The dimension id gets the same replacement, so "minecraft:overworld" becomes
        // "minecraft_overworld".
        String dimensionKey = mc.level.dimension().location().toString().replace(":", "_").replace("/", "_");
        Path fallbackDir = mc.gameDirectory.toPath()
            .resolve("saves")
            .resolve("minimap_fallback")
            .resolve(dimensionKey);
        Files.createDirectories(fallbackDir);
        LOGGER.warn("[MAP] Fallback Path verwendet: {}", fallbackDir);
        return fallbackDir;
      }
    } catch (Exception e) {
      LOGGER.error("[MAP] Fehler beim Ermitteln des Welt-Verzeichnisses", e);
      return null;
    }
  }

  /**
   * The name is used only in log messages; it prefers the level name, then the server name, then
   * the server address when the name is empty, and returns "unknown" on a null level or an
   * exception.
   */
  private static String getWorldName(Minecraft mc) {
    if (mc.level == null)
      return "unknown";

    try {
      if (mc.getSingleplayerServer() != null) {
        return mc.getSingleplayerServer().getWorldData().getLevelName();
      } else if (mc.getCurrentServer() != null) {
        String serverName = mc.getCurrentServer().name;
        if (serverName != null && !serverName.isEmpty())
          return serverName;
        return mc.getCurrentServer().ip;
      } else {
        return mc.level.dimension().location().toString();
      }
    } catch (Exception e) {
      return "unknown";
    }
  }
}
