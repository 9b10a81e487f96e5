// Stand-in for Minecraft's MenuScreens: the screen constructor of each menu type, as the menu-screens event registers them; the game itself is not served here.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.put(type, constructor) != null) throw new IllegalStateException("Duplicate attempt to register screen for " + type);
    }

    /** Opens the screen of a menu that the server opened, its menu made from the server's extra data. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int windowId, Component title,
            RegistryFriendlyByteBuf extraData) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // An unregistered type just returns here; Minecraft also logs a warning.
        if (constructor == null) return;
        T menu = type.create(windowId, minecraft.player.getInventory(), extraData);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(constructor.create(menu, minecraft.player.getInventory(), title));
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
