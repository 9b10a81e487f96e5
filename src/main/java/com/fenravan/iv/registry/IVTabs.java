/*
 * Creates the mod's creative-tab register and adds one main tab, using the barracks item as its
 * icon and listing two items.
 */
package com.fenravan.iv.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class IVTabs {
    private IVTabs() {}

    /**
     * Entries added here exist only once this register is bound to the mod event bus.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "intelligentvillagers");

    /**
     * The icon and item lambdas run later, when the tab is built, so the ModItems holders are read
     * only then.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(ModItems.BARRACKS.get()))
                    .title(Component.translatable("tab.intelligentvillagers.main"))
                    .displayItems((params, output) -> {
                        // The order of accept calls sets the order shown in the tab.
                        output.accept(ModItems.BARRACKS.get());
                        output.accept(ModItems.VILLAGERS_HOME.get());
                    })
                    .build());

}
