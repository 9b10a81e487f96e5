// Stand-in for Minecraft's EquipmentSlot: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY;
}
