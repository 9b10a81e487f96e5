// Stand-in for Minecraft's DamageSource: only what this mod calls; the game itself is not served here.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null); }

    public boolean is(ResourceKey<DamageType> key) { return type.location().equals(key.location()); }
    /**
     * Always false here; Minecraft tests the damage type's tags.
     */
    public boolean is(TagKey<DamageType> tag) { return false; }
    /**
     * Camel-cases the key path (mob_attack gives mobAttack); Minecraft reads the registered
     * message id instead.
     */
    public String getMsgId() {
        String[] parts = type.location().getPath().split("_");
        StringBuilder id = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) id.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
        return id.toString();
    }
    public DamageType type() { return new DamageType(getMsgId(), 0.1F); }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }
}
