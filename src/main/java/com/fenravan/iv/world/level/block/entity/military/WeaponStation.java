package com.fenravan.iv.world.level.block.entity.military;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Minimale gemeinsame Oberflaeche für alle Waffenstationen, damit gemeinsame Helfer
 * ohne waffenspezifischen Code auskommen.
 */
public interface WeaponStation {

    /** Aktuelle Munition (per-Turm-Vorrat, gefuellt ueber RMB mit Munitionsstacks). */
    int getAmmo();
    /** Max. Munition. */
    int getMaxAmmo();
    /** Fuellt Munition auf. */
    void addAmmo(int amount);
    /** Munitions-Item — oder null. */
    @Nullable Item getAmmoItem();
    /** True wenn der Stack hier Munition sein kann (nur von {@link #getAmmoItem()}). */
    default boolean acceptsItem(ItemStack stack) {
        Item ammo = getAmmoItem();
        // Empty stacks and stations with no ammo item never accept anything.
        return ammo != null && !stack.isEmpty() && stack.is(ammo);
    }

    /** Aktuelle HP. */
    int getHP();
    /** Max. HP. */
    int getMaxHP();

    /** Aktuelle Anzahl besetzender Soldaten. */
    int getOperatorCount();
    /** Max. Anzahl Soldaten, die die Waffe bedienen koennen. */
    int getMaxOperators();

    /** Typ-Kennung der Waffe. */
    int getWeaponTypeId();

    /** Waffen, die autonom feuern. */
    boolean isAutonomous();

    /** Waffen, die ein Spieler besteigen/steuern kann (via {@link WeaponMountController}). */
    boolean canBePlayerControlled();

    /** Towers that can switch to an AAA/anti-air mode. Default false. */
    default boolean supportsAAAMode() { return false; }

    /** Whether the anti-air targeting mode is currently active. Only meaningful when {@link #supportsAAAMode()} is true. */
    boolean isAAAModeActive();

    /** Setzt den AAA-Modus. */
    void setAAAModeActive(boolean active);

    /** Block-Position der Station oder null. */
    default @Nullable BlockPos getStationBlockPos() {
        return null;
    }

    /** Entity der Station oder null. */
    default @Nullable Entity getStationEntity() {
        return null;
    }

    /**
     * Versuche, dieser Waffe einen Begleit-Bediener (Spielereigentum, Follow-Modus) zuzuweisen.
     * Gibt true zurueck, wenn besetzt.
     */
    boolean tryAssignFollowingSoldier(Player player, String weaponName);

    /** Released the current operator back to the world. */
    void releaseOperator();

    /** Aktuell zugewiesene Bediener-UUID. Default null. */
    default @Nullable UUID getOperatorUUID() { return null; }

    /** Convenience: true, wenn derzeit ein Bediener Soldat zugewiesen ist. */
    default boolean hasOperator() { return getOperatorUUID() != null; }

    /** Setzt den Spielerbediener. Standard-No-op. */
    default void setPlayerController(@Nullable UUID playerUUID) {
    }

    /** Spielerbediener UUID oder null. */
    default @Nullable UUID getPlayerController() {
        return null;
    }

    /** Schaltet die Waffe an/aus. Rueckgabe neuer Wert. Standard false. */
    default boolean toggleActive() {
        // The default always reports inactive after toggling while isActive still returns true, so
        // both must be overridden together.
        return false;
    }

    /** Aktueller Aktiv-Status. Standard true. */
    default boolean isActive() {
        return true;
    }

    /** Richtet die Waffe in Yaw aus. Standard-No-op. */
    default void setAimYaw(float yaw) {
    }

    /** Richtet die Waffe in Pitch aus. Standard-No-op. */
    default void setAimPitch(float pitch) {
    }

    /** Feuert auf Eingabe des Spielers — Rückgabe true bei erfolgreichem Schuss. Standard false. */
    default boolean fireFromPlayer(Player player) {
        return false;
    }
}
