// Stand-in for Minecraft's ArmorMaterials: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = register(1, 3, 2, 1, 15);
    public static final Holder<ArmorMaterial> CHAIN = register(1, 5, 4, 2, 12);
    public static final Holder<ArmorMaterial> IRON = register(2, 6, 5, 2, 9);
    public static final Holder<ArmorMaterial> GOLD = register(1, 5, 3, 2, 25);
    public static final Holder<ArmorMaterial> DIAMOND = register(3, 8, 6, 3, 10);
    public static final Holder<ArmorMaterial> TURTLE = register(2, 6, 5, 2, 9);
    public static final Holder<ArmorMaterial> NETHERITE = register(3, 8, 6, 3, 15);

    private static Holder<ArmorMaterial> register(int boots, int chest, int legs, int helmet, int enchantment) {
        // BODY reuses the chestplate value, whereas the game gives BODY its own figure, such as
        // diamond 11 against chestplate 8.
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs,
                ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, chest), enchantment));
    }
}
