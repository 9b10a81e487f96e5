/*
 * Reads and writes per-stack gun state (ammo, aiming flag, reload progress, scope flag and zoom)
 * as keys inside the stack's custom data compound. Every accessor follows one pattern: copy the
 * current compound, then read or change a single key. Setters write the whole compound back with
 * stack.set, so other keys already on the stack are kept. Most accessors return a neutral default
 * for empty or non-GunItem stacks, while the reload pair only rejects empty stacks. Ammo is
 * clamped on write to the type's magazine size, and zoom is clamped to 1 to 8 on both read and
 * write.
 */
package com.fenravan.iv.world.item.weapon;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class GunDataHelper {
    
    /**
     * The getters and setters below share these key names, so renaming one would orphan values
     * already stored on existing stacks.
     */
    private static final String AMMO_COUNT = "GunAmmo";
    private static final String IS_AIMING = "GunAiming";
    private static final String RELOAD_PROGRESS = "GunReloadProgress";
    private static final String HAS_SCOPE = "GunHasScope";
    private static final String ZOOM_LEVEL = "GunZoomLevel";
    
    /**
     * Holt die Munition des Gewehres
     */
    public static int getAmmoCount(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof GunItem)) return 0;
        
        // Falls back to EMPTY when the stack has no CUSTOM_DATA, so the lookups below simply miss.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        
        // A stack that has never had ammo written counts as fully loaded, so a fresh RIFLE returns
        // 5 and a PISTOL returns 15.
        if (!tag.contains(AMMO_COUNT)) {
            // Standard Magazingröße wenn noch nicht gesetzt
            GunType gunType = ((GunItem) stack.getItem()).getGunType();
            return gunType.magSize;
        }
        
        return tag.getInt(AMMO_COUNT);
    }
    
    /**
     * Setzt die Munition des Gewehres
     */
    public static void setAmmoCount(ItemStack stack, int count) {
        if (stack.isEmpty() || !(stack.getItem() instanceof GunItem)) return;
        
        GunType gunType = ((GunItem) stack.getItem()).getGunType();
        // Clamps the count into 0..magSize. For a PISTOL (15), a request of 20 stores 15 and a
        // request of -3 stores 0.
        count = Math.max(0, Math.min(gunType.magSize, count));
        
        CustomData existingData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = existingData.copyTag();
        tag.putInt(AMMO_COUNT, count);
        
        // copyTag works on a copy, so the change would be lost without writing it back through
        // stack.set.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    
    /**
     * Prüft ob der Player zielt
     */
    public static boolean isAiming(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof GunItem)) return false;
        
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        
        // A missing key reads as false, so stacks start out not aiming.
        return tag.getBoolean(IS_AIMING);
    }
    
    /**
     * Setzt den Aiming-Status
     */
    public static void setAiming(ItemStack stack, boolean aiming) {
        if (stack.isEmpty() || !(stack.getItem() instanceof GunItem)) return;
        
        CustomData existingData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = existingData.copyTag();
        tag.putBoolean(IS_AIMING, aiming);
        
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    
    /**
     * Holt den Reload-Fortschritt (in ticks)
     */
    public static int getReloadProgress(ItemStack stack) {
        // Accepts any non-empty stack, not only guns. With no stored value, the progress reads as
        // 0.
        if (stack.isEmpty()) return 0;
        
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        
        return tag.getInt(RELOAD_PROGRESS);
    }
    
    /**
     * Setzt den Reload-Fortschritt
     */
    public static void setReloadProgress(ItemStack stack, int progress) {
        if (stack.isEmpty()) return;
        
        CustomData existingData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = existingData.copyTag();
        tag.putInt(RELOAD_PROGRESS, progress);
        
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    
    /**
     * Holt ob Gewehr ein Zielfernrohr hat
     */
    public static boolean hasScope(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof GunItem)) return false;
        
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        
        // A missing key reads as false, so a gun has no scope until setScope(true) is called.
        return tag.getBoolean(HAS_SCOPE);
    }
    
    /**
     * Setzt Zielfernrohr-Status
     */
    public static void setScope(ItemStack stack, boolean hasScope) {
        if (stack.isEmpty() || !(stack.getItem() instanceof GunItem)) return;
        
        CustomData existingData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = existingData.copyTag();
        tag.putBoolean(HAS_SCOPE, hasScope);
        
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    
    /**
     * Holt Zoom-Level (standardmäßig 1x)
     */
    public static float getZoomLevel(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof GunItem)) return 1.0f;
        
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        
        // An unset zoom means 1x.
        if (!tag.contains(ZOOM_LEVEL)) {
            return 1.0f;
        }
        float zoom = tag.getFloat(ZOOM_LEVEL);
        // Clamps again on read, so out-of-range values already in the data still come back between
        // 1 and 8. For example, a stored 12.0 returns 8.0.
        return Math.max(1.0f, Math.min(8.0f, zoom)); // Zoom zwischen 1x und 8x
    }
    
    /**
     * Setzt Zoom-Level
     */
    public static void setZoomLevel(ItemStack stack, float zoomLevel) {
        if (stack.isEmpty() || !(stack.getItem() instanceof GunItem)) return;
        
        // For example, 0.5 becomes 1.0 and 10.0 becomes 8.0 before storing.
        zoomLevel = Math.max(1.0f, Math.min(8.0f, zoomLevel));
        
        CustomData existingData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = existingData.copyTag();
        tag.putFloat(ZOOM_LEVEL, zoomLevel);
        
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
