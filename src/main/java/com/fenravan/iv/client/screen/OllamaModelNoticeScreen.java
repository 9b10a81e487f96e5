/*
 * Shows a notice that the chosen chat model is retired, missing or unlisted, and offers two ways
 * out: opening the chat model settings, or going back to the parent screen. Both constructors
 * reduce the reason to one of three keys, and that key picks the title and body translations. init
 * sizes the panel and buttons from the window, then wraps each paragraph into the lines list,
 * where each row holds a y offset measured from the content top. render draws those rows clipped
 * to the text area and shifted up by scroll. Mouse wheel and keys change scroll, and scrollBy
 * clamps it between 0 and maxScroll().
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.OllamaCloudCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class OllamaModelNoticeScreen extends Screen {
    /**
     * Prefix for every translation key used here; suffixes such as title.retired or body.missing
     * are appended to it.
     */
    private static final String KEY = "iv.ollama_model_notice.";

    private final Screen parent;
    private final String model;
    private final String reason;
    /**
     * Wrapped rows built by init, each with its y measured from the content top before scroll is
     * subtracted.
     */
    private final List<Line> lines = new ArrayList<>();
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int textX;
    private int textTop;
    private int textWidth;
    private int textBottom;
    private int hintY;
    private int contentHeight;
    /**
     * Pixel offset of the content within the text area, kept between 0 and maxScroll(); it
     * survives a re-init and is clamped again there.
     */
    private int scroll;

    public OllamaModelNoticeScreen(Screen parent, String model, OllamaCloudCatalog.Availability status) {
        // Any status other than RETIRED, null included, maps to the unlisted notice, so the
        // missing notice can only come through the String constructor.
        this(parent, model, status == OllamaCloudCatalog.Availability.RETIRED ? "retired" : "unlisted");
    }

    public OllamaModelNoticeScreen(Screen parent, String model, String problemReason) {
        // normalizeReason is called here as well as below because super must run before the reason
        // field can be assigned.
        super(Component.translatable(KEY + "title." + normalizeReason(problemReason)));
        this.parent = parent;
        this.model = model;
        this.reason = normalizeReason(problemReason);
    }

    /**
     * Both the short and the model_-prefixed spellings map to one key, and null, empty or unknown
     * input falls back to unlisted, so every key built from reason has one of three suffixes.
     */
    private static String normalizeReason(String reason) {
        return switch (reason == null ? "" : reason) {
            case "retired", "model_retired" -> "retired";
            case "missing", "model_missing" -> "missing";
            default -> "unlisted";
        };
    }

    @Override
    protected void init() {
        // The panel is capped at 460x320 and keeps a margin of up to 16 pixels, or a quarter of
        // the dimension on tiny windows: width 300 gives 300-16=284, while width 40 gives
        // 40-10=30; the max with 1 keeps it positive.
        this.panelWidth = Math.max(1, Math.min(460, this.width - Math.min(16, this.width / 4)));
        this.panelHeight = Math.max(1, Math.min(320, this.height - Math.min(16, this.height / 4)));
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;

        int padding = Math.max(1, Math.min(12, this.panelWidth / 12));
        int buttonHeight = Math.max(1, Math.min(20, this.panelHeight / 7));
        // Below 340 pixels the buttons stack, with select above later and each at full text width;
        // wider panels put them side by side, each half the text width less the gap.
        boolean stacked = this.panelWidth < 340;
        int gap = 4;
        this.textX = this.panelX + padding;
        this.textWidth = Math.max(1, this.panelWidth - 2 * padding);
        int bottomButtonY = this.panelY + this.panelHeight - padding - buttonHeight;
        int topButtonY = stacked ? bottomButtonY - buttonHeight - gap : bottomButtonY;
        int buttonWidth = stacked ? this.textWidth : Math.max(1, (this.textWidth - gap) / 2);
        // The scroll hint sits just above the upper button, and the text ends 6 pixels above the
        // hint; textBottom never goes above textTop, so a cramped panel gives an empty text area,
        // never a negative height.
        this.hintY = topButtonY - this.font.lineHeight - 4;
        this.textTop = this.panelY + padding;
        this.textBottom = Math.max(this.textTop, this.hintY - 6);

        // Passes this notice's parent along, not the notice itself, to the settings screen.
        addRenderableWidget(Button.builder(Component.translatable(KEY + "action.select"), button -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(new ChatModelConfigScreen(this.parent));
            }
        }).bounds(this.textX, topButtonY, buttonWidth, buttonHeight)
                .tooltip(Tooltip.create(Component.translatable(KEY + "hint.settings")))
                .build());
        addRenderableWidget(Button.builder(Component.translatable(KEY + "action.later"), button -> onClose())
                .bounds(stacked ? this.textX : this.textX + buttonWidth + gap, bottomButtonY,
                        buttonWidth, buttonHeight)
                .build());

        // Rows are rebuilt on every init because wrapping depends on textWidth, which changes with
        // window size; without the clear, a resize would append duplicate paragraphs.
        this.lines.clear();
        this.contentHeight = 0;
        paragraph(this.title, 0xFFFFCE70);
        paragraph(Component.translatable(KEY + "model", this.model), 0xFF91C7FF);
        paragraph(Component.translatable(KEY + "body." + this.reason), 0xFFFFFFFF);
        paragraph(Component.translatable(KEY + "hint.safe"), 0xFFC3CCDD);
        paragraph(Component.translatable(KEY + "hint.settings"), 0xFFC3CCDD);
        this.scroll = Math.min(this.scroll, maxScroll());
    }

    private void paragraph(Component text, int color) {
        // Each row adds the font height plus 2 and each paragraph adds 8 more: with a 9-pixel
        // font, three wrapped rows add 3*11+8=41.
        for (FormattedCharSequence line : this.font.split(text, this.textWidth)) {
            this.lines.add(new Line(line, this.contentHeight, color));
            this.contentHeight += this.font.lineHeight + 2;
        }
        this.contentHeight += 8;
    }

    private int maxScroll() {
        // The range is the content height minus the visible height: 200 pixels of content in a
        // 150-pixel area can scroll 50, and content that fits gives 0.
        return Math.max(0, this.contentHeight - Math.max(0, this.textBottom - this.textTop));
    }

    private void scrollBy(int amount) {
        this.scroll = Math.max(0, Math.min(maxScroll(), this.scroll + amount));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xF00B101B);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(this.panelX, this.panelY, this.panelX + this.panelWidth,
                this.panelY + this.panelHeight, 0xFF162235);
        graphics.enableScissor(this.textX, this.textTop, this.textX + this.textWidth, this.textBottom);
        try {
            for (Line line : this.lines) {
                int y = this.textTop + line.y() - this.scroll;
                // Rows wholly outside the text area are skipped; the scissor clips rows that only
                // partly overlap.
                if (y + this.font.lineHeight < this.textTop || y >= this.textBottom) {
                    continue;
                }
                graphics.drawString(this.font, line.text(), this.textX, y, line.color(), false);
            }
        } finally {
            // Popping the scissor in finally keeps a throw while drawing from leaving later
            // widgets clipped.
            graphics.disableScissor();
        }
        // The hint shows only when content overflows and its row lies inside the panel.
        if (maxScroll() > 0 && this.hintY >= this.panelY) {
            graphics.enableScissor(this.textX, this.hintY, this.textX + this.textWidth,
                    this.hintY + this.font.lineHeight);
            try {
                graphics.drawString(this.font, Component.translatable(KEY + "hint.scroll"), this.textX, this.hintY,
                        0xFF91A5BF, false);
            } finally {
                graphics.disableScissor();
            }
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (mouseX >= this.textX && mouseX < this.textX + this.textWidth
                && mouseY >= this.textTop && mouseY < this.textBottom) {
            // One wheel notch scrolls three rows, negated so that wheeling up lowers scroll:
            // vertical 1.0 with a 9-pixel font gives -33.
            scrollBy((int) Math.round(-vertical * (this.font.lineHeight + 2) * 3));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 265 and 264 move one row, 266 and 267 one visible text height, and 268 and 269 the full
        // range; since scrollBy clamps, the last two land exactly at the top or bottom.
        int amount = switch (keyCode) {
            case 265 -> -(this.font.lineHeight + 2);
            case 264 -> this.font.lineHeight + 2;
            case 266 -> -Math.max(1, this.textBottom - this.textTop);
            case 267 -> Math.max(1, this.textBottom - this.textTop);
            case 268 -> -maxScroll();
            case 269 -> maxScroll();
            default -> 0;
        };
        if (amount != 0) {
            scrollBy(amount);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads the same paragraphs as the panel, joined without wrapping.
        return this.title.copy()
                .append(". ").append(Component.translatable(KEY + "model", this.model))
                .append(". ").append(Component.translatable(KEY + "body." + this.reason))
                .append(" ").append(Component.translatable(KEY + "hint.safe"))
                .append(" ").append(Component.translatable(KEY + "hint.settings"));
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen, not to no screen.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    /**
     * One wrapped row with its content-relative y offset and its ARGB colour.
     */
    private record Line(FormattedCharSequence text, int y, int color) {
    }
}
