/*
 * Collects a defendant name, a case type and a description for the court block at a given
 * position, and sends them to the server as a FileCaseC2S packet. Each call to init rebuilds every
 * widget but carries over the typed text. The chosen type survives in a field. Filing closes all
 * screens, while Close returns to the parent screen.
 */
package com.fenravan.iv.client.court;

import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.net.c2s.court.FileCaseC2S;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CourtFilingScreen extends Screen {
    private final Screen parent;
    private final BlockPos pos;
    private EditBox defendant;
    private EditBox description;
    /**
     * Index into CaseType.values(). The cycle button wraps back to 1, so once cycling starts it
     * never picks the constant at index 0.
     */
    private int type = 1;

    public CourtFilingScreen(Screen parent, BlockPos pos) {
        super(CourtHearingClient.text("file"));
        this.parent = parent;
        this.pos = pos;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // The panel is at most 340 wide and keeps 12 px margins on narrow windows. For example, a
        // window 300 wide gives a panel 276 wide at x 12.
        int width = Math.min(340, this.width - 24), x = (this.width - width) / 2;
        int top = Math.max(42, this.height / 2 - 58);
        // init runs again on resize, so the old boxes' text is read before new boxes replace them.
        String name = defendant == null ? "" : defendant.getValue();
        String draft = description == null ? "" : description.getValue();
        defendant = new EditBox(font, x, top, width, 20, CourtHearingClient.text("defendant"));
        defendant.setMaxLength(32);
        defendant.setHint(CourtHearingClient.text("defendant"));
        defendant.setValue(name);
        addRenderableWidget(defendant);

        addRenderableWidget(Button.builder(Component.literal(CourtCase.CaseType.values()[type].getDisplayName()), button -> {
            // With four constants the cycle goes 1, 2, 3, 1.
            type = type == CourtCase.CaseType.values().length - 1 ? 1 : type + 1;
            button.setMessage(Component.literal(CourtCase.CaseType.values()[type].getDisplayName()));
        }).bounds(x, top + 25, width, 20).build());

        description = new EditBox(font, x, top + 50, width, 20, CourtHearingClient.text("description"));
        description.setMaxLength(200);
        description.setHint(CourtHearingClient.text("description"));
        description.setValue(draft);
        addRenderableWidget(description);

        addRenderableWidget(Button.builder(CourtHearingClient.text("file"), b -> {
            // A blank field makes the click do nothing, and the screen stays open.
            if (defendant.getValue().isBlank() || description.getValue().isBlank()) return;
            // The packet carries the enum constant's name, not its display name.
            PacketDistributor.sendToServer(new FileCaseC2S(pos, defendant.getValue(),
                    CourtCase.CaseType.values()[type].name(), description.getValue()));
            minecraft.setScreen(null);
        }).bounds(x, top + 80, width / 2 - 2, 20).build());
        addRenderableWidget(Button.builder(CourtHearingClient.text("close"), b -> onClose())
                .bounds(x + width / 2 + 2, top + 80, width / 2 - 2, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The dim backdrop is drawn before super.render so the widgets appear on top of it.
        g.fill(0, 0, width, height, 0xDD0D121B);
        g.drawCenteredString(font, title, width / 2, 20, 0xFFE8C47C);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
}
