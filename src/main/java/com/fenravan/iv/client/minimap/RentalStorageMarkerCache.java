/*
 * Holds the rental-storage markers for the current client level as one snapshot, swapped as a
 * whole through a volatile field. apply copies a packet's markers into a new snapshot only when
 * the packet's dimension matches the loaded level. currentMarkers hands them out only while both
 * the level object and its dimension still match; otherwise it returns an empty array.
 * onLevelChanged and clear reset to the empty snapshot.
 */
package com.fenravan.iv.client.minimap;

import com.fenravan.iv.net.s2c.storage.RentalStorageMarkersS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class RentalStorageMarkerCache {
  public static final int MAX_FULL_MAP_RENDER = 128;
  public static final int MAX_HUD_RENDER = 64;

  public record Marker(BlockPos pos, int role) {
    public Marker {
      pos = pos.immutable();
    }
  }

  private static final Marker[] NO_MARKERS = new Marker[0];
  private static final Snapshot EMPTY = new Snapshot(null, null, NO_MARKERS);
  private static volatile Snapshot current = EMPTY;

  private RentalStorageMarkerCache() {
  }

  public static void apply(RentalStorageMarkersS2C packet) {
    ClientLevel level = Minecraft.getInstance().level;
    // Packets for another dimension, or arriving with no level loaded, are dropped, and the
    // previous snapshot stays.
    if (level == null || !level.dimension().location().equals(packet.dimension())) {
      return;
    }

    Marker[] replacement = new Marker[packet.markers().size()];
    for (int i = 0; i < replacement.length; i++) {
      RentalStorageMarkersS2C.StorageMarker marker = packet.markers().get(i);
      replacement[i] = new Marker(marker.pos(), marker.role());
    }
    current = new Snapshot(level, packet.dimension(), replacement);
  }

  public static Marker[] currentMarkers(ClientLevel level) {
    Snapshot snapshot = current;
    if (level == null || snapshot.level() != level || !level.dimension().location().equals(snapshot.dimension())) {
      return NO_MARKERS;
    }
    return snapshot.markers();
  }

  public static void onLevelChanged(ClientLevel level) {
    // Passing the same level object again keeps the snapshot; any other level, including null
    // after a snapshot was set, empties it.
    if (current.level() != level) {
      current = EMPTY;
    }
  }

  public static void clear() {
    current = EMPTY;
  }

  private record Snapshot(ClientLevel level, ResourceLocation dimension, Marker[] markers) {
  }
}
