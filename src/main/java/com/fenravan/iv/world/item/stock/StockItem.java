/*
 * Defines the share item for one stock. Each instance is fixed to a StockType and a string id when
 * it is built, always renders with the enchantment glint, and builds its tooltip from those two
 * values. The tooltip lists the type and id lines first. It then adds a colored name and
 * description pair chosen by the stock type, and ends with a tradeable note.
 */
package com.fenravan.iv.world.item.stock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Stock Item
 * Repräsentiert eine Aktie.
 *
 * Eigenschaften:
 * - Enchant-Glow Effekt (isFoil)
 * - Max Stack 64 pro Item
 * - Tooltip zeigt Stock-Typ, ID und Beschreibung
 */
public class StockItem extends Item {

    /**
     * Set once in the constructor. It selects the type-specific tooltip lines and supplies the
     * display name shown in the type line.
     */
    private final StockType stockType;
    private final String stockId;

    public StockItem(Properties properties, StockType stockType, String stockId) {
        // Overrides any stack size set on the passed properties, so every share stacks to 64.
        super(properties.stacksTo(64));
        this.stockType = stockType;
        this.stockId = stockId;
    }

    public StockType getStockType() {
        return stockType;
    }

    public String getStockId() {
        return stockId;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                 List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // Keeps the base item's lines above the stock lines.
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);

        tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.type", stockType.getDisplayName())
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.id", stockId)
                .withStyle(ChatFormatting.DARK_GRAY));

        // This arrow-form switch statement has no default, so a StockType constant added later
        // would get only the shared lines here. Each handled case adds a colored headline, then a
        // gray description.
        switch (stockType) {
            case CITY -> {
                tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.city").withStyle(ChatFormatting.YELLOW));
                tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.city_desc")
                        .withStyle(ChatFormatting.GRAY));
            }
            case RESOURCE -> {
                tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.commodity").withStyle(ChatFormatting.GOLD));
                tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.commodity_desc")
                        .withStyle(ChatFormatting.GRAY));
            }
            case FICTIONAL -> {
                tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.fictional").withStyle(ChatFormatting.LIGHT_PURPLE));
                tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.fictional_desc")
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        tooltipComponents.add(Component.translatable("item.intelligentvillagers.stock.tradeable").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Returning true unconditionally gives every stack the glint, whether or not it has
        // enchantments.
        return true; // Enchant-Glow für alle Stock Items
    }
}
