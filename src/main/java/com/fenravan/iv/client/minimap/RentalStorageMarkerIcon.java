/*
 * Draws a small rental-storage marker: a dark outline, a roof band coloured by role, a two-tone
 * copper body with a dark split line under the roof, and a yellow handle at the centre.
 */
package com.fenravan.iv.client.minimap;

import net.minecraft.client.gui.GuiGraphics;

public final class RentalStorageMarkerIcon {
  private static final int[] ROLE_COLORS = {
      0xFFE4B04A,
      0xFF74B9FF,
      0xFF55D68B,
      0xFFE88181,
      0xFFC49AF2,
      0xFFF3D66B
  };

  private RentalStorageMarkerIcon() {
  }

  public static void render(
      GuiGraphics graphics,
      int centerX,
      int centerY,
      int size,
      int role
  ) {
    // Size is clamped to at least 7 so the roof, split line and handle still fit; for example,
    // size 4 gives half 3 and a 7-pixel box from centerX-3 to centerX+4.
    final int actual = Math.max(7, size);
    final int half = actual / 2;
    final int left = centerX - half;
    final int top = centerY - half;
    final int right = left + actual;
    final int bottom = top + actual;
    // Roles outside 0 to 5 fall back to the first colour.
    final int accent = role >= 0 && role < ROLE_COLORS.length ? ROLE_COLORS[role] : ROLE_COLORS[0];

    graphics.fill(left - 1, top - 1, right + 1, bottom + 1, 0xE8000000);
    // Roof band.
    graphics.fill(left, top, right, top + 2, accent);
    // Body.
    graphics.fill(left, top + 2, right, bottom, 0xFF8B542A);
    graphics.fill(left + 1, top + 3, right - 1, bottom - 1, 0xFFB87333);
    // Freezer split.
    graphics.fill(left, top + 2, right, top + 3, 0xFF4A2A18);
    // Door handle.
    final int handleX = centerX;
    graphics.fill(handleX - 1, centerY - 1, handleX + 2, centerY + 2, 0xFFFFD56A);
  }
}
