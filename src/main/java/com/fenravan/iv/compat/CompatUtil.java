/*
 * Wraps menu-type creation and menu opening so that callers use one FriendlyByteBuf-based
 * signature for both.
 */
package com.fenravan.iv.compat;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * 版本兼容工具类。
 */
public final class CompatUtil {

    /** 菜单工厂（Lambda 友好） */
    @FunctionalInterface
    public interface MenuFactory<T extends AbstractContainerMenu> {
        T create(int id, Inventory inv, FriendlyByteBuf buf);
    }

    private CompatUtil() {}

    /**
     * 创建 MenuType；工厂收到一个空的 FriendlyByteBuf。
     */
    public static <T extends AbstractContainerMenu> MenuType<T> createMenuType(MenuFactory<T> factory) {
        // Each construction gets a new, empty, unpooled buffer, so the factory receives no extra
        // data and any read from buf fails. The menu type uses the default feature flags.
        return new MenuType<>(
            (id, inv) -> factory.create(id, inv, new FriendlyByteBuf(Unpooled.buffer())),
            FeatureFlags.DEFAULT_FLAGS);
    }

    /**
     * 打开 GUI 屏幕（extraData 写入 RegistryFriendlyByteBuf）。
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider,
                                   java.util.function.Consumer<FriendlyByteBuf> dataWriter) {
        // The explicit cast selects the openMenu overload that takes a RegistryFriendlyByteBuf
        // writer. Because that type extends FriendlyByteBuf, the caller's writer accepts it as it
        // is.
        player.openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) buf -> dataWriter.accept(buf));
    }

}
