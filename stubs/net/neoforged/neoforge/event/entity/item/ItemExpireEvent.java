// Stand-in for NeoForge's ItemExpireEvent: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class ItemExpireEvent extends EntityEvent {
    private final ItemEntity itemEntity;

    public ItemExpireEvent(ItemEntity entity) {
        super(entity);
        this.itemEntity = entity;
    }

    @Override
    public ItemEntity getEntity() {
        return itemEntity;
    }
}
