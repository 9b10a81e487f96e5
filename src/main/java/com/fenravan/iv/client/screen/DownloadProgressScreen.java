/*
 * Shows a progress display for a download whose state is pushed in through setProgress,
 * setStatusMessage and then setComplete or setFailed, while render reads those volatile fields
 * each frame. Each frame it draws the title, the item name, the bar from renderProgressBar, a
 * rounded percentage, the status, any error and an estimated time left. init stamps the start time
 * that estimateTimeRemaining divides by, so estimates run from when the screen was initialized.
 * Until complete or failed is set, onClose leaves the screen in place. After that, onClose returns
 * to the screen that was shown before.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.music.MenuMusicManager;
import com.fenravan.iv.client.music.MusicControlWidget;
import com.fenravan.iv.client.ui.VrrwCosmos;
import com.fenravan.iv.client.ui.VrrwUiKit;
import com.fenravan.iv.translation.UITranslationHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 下载进度显示界面 / Download Progress Display Screen
 */
public class DownloadProgressScreen extends Screen {
    /**
     * Restored by onClose once the download has finished or failed.
     */
    private final Screen previousScreen;
    private final String downloadTitle;

    /**
     * The state fields are volatile so values written by the thread calling the setters are
     * visible to the render thread without locking; progress is a percentage from 0 to 100.
     */
    private volatile float progress = 0.0f;
    private volatile String statusMessage;
    private volatile boolean isComplete = false;
    private volatile boolean isFailed = false;
    private volatile String errorMessage = "";

    /**
     * Wall-clock start in milliseconds, set in init; estimatedTimeRemaining holds whole seconds
     * and keeps its last value when no new estimate is made.
     */
    private long startTime = 0L;
    private int estimatedTimeRemaining = 0;

    public DownloadProgressScreen(Screen previousScreen, String downloadTitle) {
        super(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_title") + downloadTitle));
        this.previousScreen = previousScreen;
        this.downloadTitle = downloadTitle;
        this.statusMessage = UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_preparing");
    }

    /**
     * 更新进度（线程安全） / Update progress (thread-safe)
     */
    public void setProgress(float progress) {
        // Clamps into 0..100, so 150 becomes 100 and -3 becomes 0, keeping the bar width and
        // percentage in range.
        this.progress = Math.max(0.0f, Math.min(100.0f, progress));
    }

    /**
     * 更新状态消息（线程安全） / Update status message (thread-safe)
     */
    public void setStatusMessage(String message) {
        // A null message falls back to the preparing text, so render never measures a null string.
        this.statusMessage = message != null ? message : UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_preparing");
    }

    /**
     * 设置为完成状态（线程安全） / Set to complete state (thread-safe)
     */
    public void setComplete() {
        // Forcing progress to 100 fills the bar and selects the finished color even if the last
        // reported value was lower; once isComplete is true render stops showing a time estimate.
        this.isComplete = true;
        this.progress = 100.0f;
        this.statusMessage = UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_complete");
    }

    /**
     * 设置为失败状态（线程安全） / Set to failed state (thread-safe)
     */
    public void setFailed(String errorMsg) {
        // Progress is left as it was, so the bar keeps its last width but turns red; a null
        // message is replaced so the error line still appears.
        this.isFailed = true;
        this.errorMessage = errorMsg != null ? errorMsg : UITranslationHelper.getScreenText("error.intelligentvillagers.unknown_error");
        this.statusMessage = UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_failed");
    }

    /**
     * 检查是否完成 / Check if complete
     */
    public boolean isDownloadComplete() {
        return isComplete;
    }

    /**
     * 检查是否失败 / Check if failed
     */
    public boolean isDownloadFailed() {
        return isFailed;
    }

    @Override
    protected void init() {
        super.init();
        // Re-stamped every time init runs, which Minecraft also does when the window is resized,
        // so the time estimate restarts from that moment.
        this.startTime = System.currentTimeMillis();

        // 启动设置界面专属音乐 / Start setup screen music
        MenuMusicManager.startMusic(MenuMusicManager.MusicContext.SETUP_SCREEN);

        // 添加音乐控制按钮（右上角）/ Add music control buttons (top-right)
        this.addRenderableWidget(
            MusicControlWidget.createFull(this.width - 180, 5)
        );
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 半透明背景
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // 标题
        Component dynamicTitle = Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_title") + downloadTitle);
        // Each element is centered on its own measured width and stacked at fixed offsets from the
        // window center: title at -55, item name at -40, bar around 0, percentage at +18, status
        // at +35, error at +49, time left at +63.
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        int titleWidth = this.font.width(dynamicTitle.getString());
        guiGraphics.drawString(this.font, dynamicTitle.getString(), centerX - titleWidth / 2, centerY - 55, 0xFFFFFF, true);

        // 下载项标题
    String downloadTitleText = this.downloadTitle;
    int downloadTitleWidth = this.font.width(downloadTitleText);
    guiGraphics.drawString(this.font, downloadTitleText, centerX - downloadTitleWidth / 2, centerY - 40, 0xFFFFAA00, true);

        // 绘制进度条
        renderProgressBar(guiGraphics);

        // 进度百分比（居中）
        String progressText = String.format("%.0f%%", progress);
        // %.0f prints a whole number, so 42.4 shows as 42%.
        int progressWidth = this.font.width(progressText);
        guiGraphics.drawString(this.font, progressText, centerX - progressWidth / 2, centerY + 18, 0xFFFFFF, true);

        // 状态消息（居中）
        int statusY = centerY + 35;
        int statusWidth = this.font.width(statusMessage);
        guiGraphics.drawString(this.font, statusMessage, centerX - statusWidth / 2, statusY, 0xFFAAAAAA, true);

        // 如果有错误消息，显示它
        if (isFailed && !errorMessage.isEmpty()) {
            // An empty error string passed by the caller skips this line even after a failure.
            int errorWidth = this.font.width(errorMessage);
            guiGraphics.drawString(this.font, errorMessage, centerX - errorWidth / 2, statusY + 14, 0xFFFF4444, true);
        }

        // 如果正在下载，显示预计剩余时间
        if (!isComplete && !isFailed && progress > 0 && progress < 100) {
            // Estimated only while the download is under way; the same bounds are checked again
            // inside estimateTimeRemaining.
            estimateTimeRemaining();
            // A zero estimate, for example in the first second, hides the line instead of showing
            // 0 seconds.
            if (estimatedTimeRemaining > 0) {
                String timeStr = formatTime(estimatedTimeRemaining);
                String timeLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_time_remaining_label") + timeStr;
                int timeWidth = this.font.width(timeLabel);
                guiGraphics.drawString(this.font, timeLabel, centerX - timeWidth / 2, statusY + 28, 0xFFAAAAAA, true);
            }
        }

        // 渲染子控件（如音乐控制按钮）/ render child widgets (e.g., music control buttons)
        for (var renderable : this.renderables) {
            // Widgets such as the music controls are drawn here, after the text, because this
            // method does not call super.render.
            renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws a 300 by 25 bar centered on the window with a 2 pixel grey border; at 42.5 percent the
     * fill is (int)(300 * 0.425) = 127 pixels.
     */
    private void renderProgressBar(GuiGraphics guiGraphics) {
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int barWidth = 300;
        int barHeight = 25;
        int barX = centerX - barWidth / 2;
        int barY = centerY - barHeight / 2;

        // 绘制进度条边框
        guiGraphics.fill(barX - 2, barY - 2, barX + barWidth + 2, barY + barHeight + 2, 0xFF555555);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF222222);

        // 绘制进度条填充
        int filledWidth = (int)(barWidth * (progress / 100.0f));

        // 进度条颜色（根据进度变化）
        int progressColor;
        // Failure is checked first so a failed download shows red at whatever width it reached;
        // otherwise the color steps at 50, 75 and 100 percent.
        if (isFailed) {
            progressColor = 0xFFFF0000; // 红色 - 失败
        } else if (progress >= 100) {
            progressColor = 0xFF00AA00; // 深绿 - 完成
        } else if (progress >= 75) {
            progressColor = 0xFF00AAFF; // 蓝色
        } else if (progress >= 50) {
            progressColor = 0xFF00FF00; // 绿色
        } else {
            progressColor = 0xFFFFAA00; // 橙色
        }

        guiGraphics.fill(barX, barY, barX + filledWidth, barY + barHeight, progressColor);
    }

    /**
     * 估计剩余时间 / Estimate time remaining
     */
    private void estimateTimeRemaining() {
        // Linear extrapolation: with 20000 ms elapsed at 25 percent the total is 20000 / 25 * 100
        // = 80000 ms, leaving (80000 - 20000) / 1000 = 60 seconds.
        long elapsedMillis = System.currentTimeMillis() - startTime;
        // Guards the division so a progress of 0 never divides by zero and 100 yields no new
        // estimate.
        if (progress > 0 && progress < 100) {
            long totalEstimatedMillis = (long) ((elapsedMillis / progress) * 100);
            this.estimatedTimeRemaining = (int) ((totalEstimatedMillis - elapsedMillis) / 1000);
        }
    }

    /**
     * 格式化时间显示 / Format time display
     */
    private String formatTime(int seconds) {
        // Unit strings come from translations and are appended directly after each number, so 60
        // seconds gives 1, the minutes unit, 0, the seconds unit.
        String secondsUnit = UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_time_seconds");
        String minutesUnit = UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_time_minutes");
        String hoursUnit = UITranslationHelper.getScreenText("screen.intelligentvillagers.download_progress_time_hours");

        if (seconds < 60) {
            return seconds + secondsUnit;
        } else if (seconds < 3600) {
            int minutes = seconds / 60;
            int secs = seconds % 60;
            return minutes + minutesUnit + secs + secondsUnit;
        } else {
            // From one hour upwards the seconds are dropped: 3725 gives 1 hour and 2 minutes.
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            return hours + hoursUnit + minutes + minutesUnit;
        }
    }

    /**
     * 检查是否应该关闭 / Check if should close
     */
    public boolean shouldCloseOnEsc() {
        // 只有在完成或失败时才允许关闭 / Only allow closing when complete or failed
        return isComplete || isFailed;
    }

    /**
     * While the download is still running this does nothing, so an Escape press or any other close
     * request leaves the screen open.
     */
    @Override
    public void onClose() {
        // 只有在完成或失败时才能关闭 / Can only close when complete or failed
        if (isComplete || isFailed) {
            // The minecraft field is only set once the screen has been initialized, so the check
            // covers a close request before init.
            if (minecraft != null) {
                minecraft.setScreen(previousScreen);
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the backdrop and then a panel inset 8 pixels at the sides and 36 at top and
        // bottom; Math.max keeps the size at zero on windows too small for the insets.
        VrrwCosmos.draw(graphics, width, height);
        VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, width - 16), Math.max(0, height - 72));
    }
}
