package com.fenravan.iv.world.item.weapon;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.item.EntityBEWLRItem;

/**
 * Mörsergranate: the shell a mortar is loaded with. Shown as its grenade entity; placing it
 * works like any entity item.
 */
public class MortarShellItem extends EntityBEWLRItem {
    public MortarShellItem(Properties properties) {
        // The entity type is fixed here, so every mortar shell shows the MORTAR_GRENADE entity.
        super(ModEntities.MORTAR_GRENADE, properties, 0.4f);
    }
}
