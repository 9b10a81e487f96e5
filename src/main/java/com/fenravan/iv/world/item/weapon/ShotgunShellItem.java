/*
 * Shotgun ammunition stacking to 32. Its calibre comes from GunType.SHOTGUN, in getAmmoType and
 * therefore in the tooltip too.
 */
package com.fenravan.iv.world.item.weapon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Schrotpatronen: loose shotgun ammo. Unlike the magazines it is no MagazineItem, so ammo counts
 * treat shells and magazines separately.
 */
public class ShotgunShellItem extends Item {
    public ShotgunShellItem(Properties properties) {
        // Allows 32 shells per stack instead of the default stack size.
        super(properties.stacksTo(32));
    }

    public String getAmmoType() {
        // Delegates to GunType.SHOTGUN, so changing that type's ammoType also changes the calibre
        // shown for shells.
        return GunType.SHOTGUN.ammoType;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                               List<Component> tooltipComponents,
                               TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.literal("\u00a77Munition: \u00a7aShotgun"));
        // Uses getAmmoType rather than a literal, so this line always matches what getAmmoType
        // returns.
        tooltipComponents.add(Component.literal("\u00a77Kaliber: \u00a7e" + getAmmoType()));
    }
}
