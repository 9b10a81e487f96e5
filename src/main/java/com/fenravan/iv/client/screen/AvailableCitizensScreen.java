/*
 * Shows a paged list of recruitment candidates for one home position and lets the player pick one.
 * The constructor copies the server-sent candidates into a local record list. init builds one
 * recruit button per candidate on the current page, and render draws the numbered names at the
 * same y offsets, so each button sits beside its name. Scrolling changes the page and calls init
 * again to rebuild the buttons. Clicking recruit sends an assignment packet to the server and
 * closes the screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.villagershome.VHAssignC2S;
import com.fenravan.iv.net.s2c.villagershome.VillagersHomeCandidatesS2C;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class AvailableCitizensScreen extends Screen {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/available_citizens.png");

    private final BlockPos homePos;
    /**
     * Local copy built in the constructor. init and render both index into it and must slice pages
     * the same way.
     */
    private final List<Candidate> candidates;
    /**
     * Holds the current page's buttons so init can remove them before it builds the next page's
     * set.
     */
    private final List<Button> recruitButtons = new ArrayList<>();
    /**
     * Page index, not a row offset: page p covers candidates p*8 through p*8+7.
     */
    private int scrollOffset = 0;
    private static final int CITIZENS_PER_PAGE = 8;

    // 内部 record
    public record Candidate(UUID id, String name) {}

    /**
     * Converts each network candidate into the screen's own record, keeping only id and name in
     * the order received.
     */
    public AvailableCitizensScreen(BlockPos homePos, List<VillagersHomeCandidatesS2C.Candidate> s2cCandidates) {
        super(Component.translatable("screen.intelligentvillagers.available_citizens.title"));
        this.homePos = homePos;
        this.candidates = new ArrayList<>();
        for (VillagersHomeCandidatesS2C.Candidate c : s2cCandidates) {
            candidates.add(new Candidate(c.id(), c.name()));
        }
    }

    @Override
    protected void init() {
        super.init();

        // 清理旧按钮
        for (Button btn : recruitButtons) {
            removeWidget(btn);
        }
        recruitButtons.clear();

        // 计算当前页显示的公民
        int startIdx = scrollOffset * CITIZENS_PER_PAGE;
        // endIdx is clipped to the list size, so the last page may be short. With 19 candidates on
        // page 2, only indices 16 to 18 get buttons.
        int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, candidates.size());

        String recruitText = UITranslationHelper.getScreenText("screen.intelligentvillagers.villagers_home.recruit");

        // 创建招募按钮 - 位置在公民名字右侧
        for (int i = startIdx; i < endIdx; i++) {
            Candidate candidate = candidates.get(i);
            int displayIdx = i - startIdx;
            int x = width / 2 + 50;
            // Rows are 25 pixels apart starting at y=60, the same spacing render uses for the
            // names.
            int y = 60 + displayIdx * 25;

            // The lambda captures this iteration's candidate, so each button assigns its own
            // citizen. The packet carries the home position, the candidate id and the player's
            // current block position. The screen closes even when there is no player and nothing
            // is sent.
            Button btn = Button.builder(Component.literal(recruitText), b -> {
                        // 发送招募数据包
                        if (Minecraft.getInstance().player != null) {
                            PacketDistributor.sendToServer(
                                    new VHAssignC2S(homePos, candidate.id(),
                                            Minecraft.getInstance().player.blockPosition())
                            );
                        }
                        this.onClose();
                    })
                    .bounds(x, y, 80, 20)
                    .build();

            recruitButtons.add(btn);
            addRenderableWidget(btn);
        }

        // 关闭按钮
        Button closeBtn = Button.builder(Component.literal("§c" + Component.translatable("screen.intelligentvillagers.available_citizens.close").getString()), b -> this.onClose())
                .bounds(width / 2 - 40, height - 30, 80, 20)
                .build();
        // The close button is added after the recruit buttons. The §c prefix colours its
        // translated label red.
        addRenderableWidget(closeBtn);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // 渲染背景
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0101010);

        // 渲染标题
        guiGraphics.fill(width / 2 - 150, 20, width / 2 + 150, height - 40, 0xC0202020);
        String title = Component.translatable("screen.intelligentvillagers.available_citizens.recruitment_title").getString();
        int titleWidth = this.minecraft.font.width(title);
        // The title is centred by measuring its pixel width and moving half of it left of the
        // screen centre.
        int titleX = width / 2 - titleWidth / 2;
        guiGraphics.drawString(this.minecraft.font, title, titleX, 30, 0xFFD700, false);

        // 渲染公民列表提示
        String subTitle = UITranslationHelper.getScreenText("screen.intelligentvillagers.villagers_home.available_citizens");
        guiGraphics.drawString(this.minecraft.font, subTitle + ":", width / 2 - 140, 50, 0xCCCCFF, false);

        // 渲染公民名字
        int startIdx = scrollOffset * CITIZENS_PER_PAGE;
        int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, candidates.size());

        for (int i = startIdx; i < endIdx; i++) {
            Candidate candidate = candidates.get(i);
            int displayIdx = i - startIdx;
            int y = 60 + displayIdx * 25;

            // Numbering uses displayIdx, so it restarts at 1 on each page: the ninth candidate
            // shows as "1." on page 2.
            guiGraphics.drawString(this.minecraft.font,
                    (displayIdx + 1) + ". " + candidate.name(),
                    width / 2 - 140, y, 0x00FF00, false);
        }

        // 渲染页码
        if (candidates.size() > CITIZENS_PER_PAGE) {
            // The translated text is used as a format pattern with two integer arguments: the
            // current page (offset + 1) and the page count by ceiling division. For example, 19
            // candidates give (19 + 7) / 8 = 3.
            String paging = String.format(
                    Component.translatable("screen.intelligentvillagers.available_citizens.page").getString(),
                    scrollOffset + 1,
                    (candidates.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE
            );
            int pagingWidth = this.minecraft.font.width(paging);
            int pagingX = width / 2 - pagingWidth / 2;
            guiGraphics.drawString(this.minecraft.font, paging, pagingX, height - 50, 0x888888, false);
        }

        // Drawn last so the buttons appear over the panel and text.
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean mouseScrolled(double pMouseX, double pMouseY, double pScrollX, double pScrollY) {
        // With no candidates maxPages is 0, so the forward bound maxPages - 1 is -1 and scrolling
        // down never advances.
        int maxPages = (candidates.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;

        // Positive scrollY (wheel up) goes back a page and negative moves forward. Each change
        // calls init to rebuild the buttons. At either end the event passes to the superclass.
        if (pScrollY > 0 && scrollOffset > 0) {
            scrollOffset--;
            init();
            return true;
        }

        if (pScrollY < 0 && scrollOffset < maxPages - 1) {
            scrollOffset++;
            init();
            return true;
        }

        return super.mouseScrolled(pMouseX, pMouseY, pScrollX, pScrollY);
    }

    @Override
    public void onClose() {
        // 检查是否真的应该关闭界面
        if (this.minecraft.screen instanceof AvailableCitizensScreen) {
            // Only clears the screen while one of this type is active. A call made after another
            // screen has replaced it leaves that screen open.
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the list is open.
        return false;
    }
}
