// Stand-in for Minecraft's MenuScreens: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> menuType, ScreenConstructor<M, U> screenConstructor) {
        SCREENS.put(menuType, screenConstructor);
    }

    /** The screen constructor registered for the menu type, or null when it has none. */
    public static ScreenConstructor<?, ?> getConstructor(MenuType<?> menuType) {
        return SCREENS.get(menuType);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
