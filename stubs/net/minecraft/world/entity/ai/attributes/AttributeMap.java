// Stand-in for Minecraft's AttributeMap: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Holder<Attribute>, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    /**
     * Creates an instance for any attribute, unlike the game, which returns null when the supplier
     * lacks it.
     */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, a -> new AttributeInstance(a, supplier != null ? supplier.getBaseValue(a) : a.value().getDefaultValue()));
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return supplier != null && supplier.hasAttribute(attribute) || instances.containsKey(attribute); }
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }
}
