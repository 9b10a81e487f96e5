// Stand-in for Minecraft's ArmorItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public class ArmorItem extends Item {
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) { super(properties); }
    public enum Type { HELMET, CHESTPLATE, LEGGINGS, BOOTS, BODY }
}
