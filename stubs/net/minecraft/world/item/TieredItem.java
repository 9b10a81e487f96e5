// Stand-in for Minecraft's TieredItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() { return tier; }
}
