/*
 * Shows a citizen's question with one button per answer plus a final button that switches to
 * answering in chat. Picking an answer sends the citizen's entity id and "answer|" plus that
 * answer to the server, then closes the screen. The chat button instead clears a static flag
 * shared by every instance and closes.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.RentalCitizenActionC2S;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class RentalCitizenPromptScreen extends Screen {
    /**
     * Shared by all instances for the client session; once the chat button clears it, nothing in
     * this class sets it back to true.
     */
    private static boolean promptScreensEnabled = true;

    private static final int WIDTH = 220;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 4;

    private final int citizenEntityId;
    private final Component question;
    private final List<String> labels;
    private final List<String> answers;

    public RentalCitizenPromptScreen(int citizenEntityId, String question, List<String> labels, List<String> answers) {
        super(Component.translatable("screen.intelligentvillagers.rental_prompt.title"));
        this.citizenEntityId = citizenEntityId;
        this.question = Component.literal(question);
        this.labels = labels;
        this.answers = answers;
    }

    public static boolean promptScreensEnabled() {
        return promptScreensEnabled;
    }

    @Override
    protected void init() {
        // Labels and answers pair by index; the shorter list sets the count, and extra entries in
        // the longer one are ignored.
        int count = Math.min(this.labels.size(), this.answers.size());
        // One more row than answers, for the chat button: 3 answers give 4 * 24 = 96 pixels,
        // centered vertically.
        int totalHeight = (count + 1) * (BUTTON_HEIGHT + GAP);
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - totalHeight) / 2;

        for (int i = 0; i < count; i++) {
            // Read into a local so each button's lambda keeps its own answer.
            String answer = this.answers.get(i);
            this.addRenderableWidget(Button.builder(Component.literal(this.labels.get(i)), b -> answer(answer))
                    .bounds(left, top + i * (BUTTON_HEIGHT + GAP), WIDTH, BUTTON_HEIGHT).build());
        }

        this.addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.rental_prompt.use_chat"), b -> {
            promptScreensEnabled = false;
            this.onClose();
        }).bounds(left, top + count * (BUTTON_HEIGHT + GAP), WIDTH, BUTTON_HEIGHT).build());
    }

    private void answer(String answer) {
        PacketDistributor.sendToServer(new RentalCitizenActionC2S(this.citizenEntityId, "answer|" + answer));
        this.onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // Repeats the layout math from init, since top is not stored, to place the question 24
        // pixels above the first button; the two must change together.
        int count = Math.min(this.labels.size(), this.answers.size());
        int totalHeight = (count + 1) * (BUTTON_HEIGHT + GAP);
        int top = (this.height - totalHeight) / 2;
        graphics.drawCenteredString(this.font, this.question, this.width / 2, top - 24, 0xFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void onCloseInternal() {
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void onClose() {
        onCloseInternal();
    }
}
