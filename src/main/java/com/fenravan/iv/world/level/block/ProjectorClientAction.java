/*
 * Opens and closes the projector's browser screen on the client. openBrowser copies the
 * ProjectorBlockEntity's URL, distance, size and angle into a new ProjectorScreen, and does
 * nothing if no projector is at the position. closeBrowser closes the current screen only if it
 * belongs to that same position, but it always removes the browser kept for that position.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.client.browser.ProjectorBrowserManager;
import com.fenravan.iv.client.browser.ProjectorScreen;
import com.fenravan.iv.world.level.block.entity.ProjectorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * 클라이언트 전용 액션.
 */
public final class ProjectorClientAction {

    private ProjectorClientAction() {}

    public static void openBrowser(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof ProjectorBlockEntity be)) return;
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new ProjectorScreen(pos, be.getUrl(), be.getProjectionDistance(),
                be.getScreenWidth(), be.getScreenHeight(), be.getAngle()));
    }

    public static void closeBrowser(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof ProjectorScreen ps && pos.equals(ps.getBlockPos())) {
            mc.setScreen(null);  // 현재 브라우저 창 닫기
        }
        ProjectorBrowserManager.removeBrowser(pos);  // 브라우저 정리
    }
}
