/*
 * Shows a centered card for one upcoming stream: the localized title, the start time in the
 * player's time zone, an optional note and three buttons. The constructor fixes which platform the
 * card is about. init places the buttons using the same height formula that render uses for the
 * card, so the buttons land inside it. Watching on the website or choosing later returns to the
 * parent screen, while watching in-game hands the parent on to the live viewer.
 */
package com.fenravan.iv.client.browser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Reminder card for an upcoming stream, offering to watch it on the website
 * or in-game, or to dismiss it.
 */
public final class KickStreamReminderScreen extends Screen {
    private static final String K = "iv.ui.kick_reminder.";
    private static final int COLOR_ACCENT = 0xFF53FC18;
    private static final int COLOR_MUTED = 0xFF9AA8B5;
    private static final int COLOR_TEXT = 0xFFD8E0E8;
    private static final int CARD_BG = 0xFF11161C;
    private static final int CARD_BORDER = 0xFF26313D;

    private final Screen parent;
    private final WixGroupsApiService.StreamDate date;
    private final String platform;

    public KickStreamReminderScreen(Screen parent, WixGroupsApiService.StreamDate date) {
        this(parent, date, VrrwCommunityPlatform.selectedId());
    }

    public KickStreamReminderScreen(Screen parent, WixGroupsApiService.StreamDate date, String selectedPlatform) {
        super(Component.translatable("iv.ui.kick_reminder.title"));
        this.parent = parent;
        this.date = date;
        // A platform named by the stream date wins only when it is Twitch or Kick in any letter
        // case, and it is normalized to upper case. Any other value, including null, falls back to
        // the passed selection: "kick" becomes "KICK", while "youtube" keeps the selection.
        this.platform = "TWITCH".equalsIgnoreCase(date.platform()) ? "TWITCH"
                : "KICK".equalsIgnoreCase(date.platform()) ? "KICK" : selectedPlatform;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        // The 184 matches boxH in render, so both agree on the card's top edge, which is clamped
        // to 8 on short windows. Example: height 480 gives boxY 148, so the button rows sit at 264
        // and 289.
        int boxY = Math.max(8, (this.height - 184) / 2);
        // Two buttons and an 8-pixel gap share the row, and each button is 40 to 150 wide.
        // Example: width 854 gives 830 / 2 - 4 = 411, capped to 150; width 200 gives 84.
        int buttonW = Math.max(40, Math.min(150, (this.width - 24) / 2 - 4));
        int y = boxY + 116;
        this.addRenderableWidget(Button.builder(VrrwCommunityUi.c("website"), b -> watch(false))
                .bounds(cx - buttonW - 4, y, buttonW, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.kick_reminder.watch_ingame"), b -> watch(true))
                .bounds(cx + 4, y, buttonW, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.kick_reminder.later"), b -> onClose())
                .bounds(cx - buttonW - 4, y + 25, buttonW * 2 + 8, 20).build());
    }

    private void watch(boolean inGame) {
        if (inGame) {
            // The viewer gets this screen's parent, not this screen, so leaving the viewer skips
            // back past the reminder.
            Minecraft.getInstance().setScreen(new CommunityLiveViewerScreen(parent, platform));
        } else {
            VrrwCommunityUi.openWebsite(platform);
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        this.renderBackground(g, mx, my, pt);
        g.fill(0, 0, this.width, this.height, 0xC0000000);

        int cx = this.width / 2;
        int boxW = Math.max(80, Math.min(320, this.width - 16));
        int boxH = 184;
        int boxX = cx - boxW / 2;
        int boxY = Math.max(8, (this.height - boxH) / 2);
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, CARD_BG);
        g.renderOutline(boxX, boxY, boxW, boxH, CARD_BORDER);

        int accent = "TWITCH".equals(platform) ? 0xFFBF94FF : COLOR_ACCENT;
        g.drawCenteredString(this.font, VrrwCommunityUi.t("stream_starts", platform), cx, boxY + 10, accent);

        boolean german = isGerman();
        // Non-German players get the English title when it is present. German players, or a blank
        // English title, get the base title, and a blank result becomes a translated placeholder.
        String title = !german && !date.titleEn().isBlank() ? date.titleEn() : date.title();
        if (title.isBlank()) {
            title = Component.translatable("iv.ui.kick_reminder.fallback").getString();
        }
        // Truncate to a single line so a long title does not run off the card.
        title = this.font.plainSubstrByWidth(title, boxW - 16);
        g.drawCenteredString(this.font, title, cx, boxY + 28, COLOR_TEXT);

        String when = whenText();
        g.drawCenteredString(this.font, when, cx, boxY + 44, COLOR_MUTED);

        String note = !german && !date.noteEn().isBlank() ? date.noteEn() : date.note();
        int ny = boxY + 62;
        if (!note.isBlank()) {
            // Wrap long notes onto a few centered lines within the card.
            for (FormattedCharSequence line : this.font.split(net.minecraft.network.chat.Component.literal(note), boxW - 20)) {
                g.drawCenteredString(this.font, line, cx, ny, COLOR_MUTED);
                ny += this.font.lineHeight;
                // Stops once the next line would start at or below boxY + 88, leaving room for the
                // prompt at 98. With a 9-pixel line height, lines at 62, 71 and 80 are drawn and
                // then ny reaches 89.
                if (ny >= boxY + 88) {
                    break;
                }
            }
        }

        g.drawCenteredString(this.font, this.font.plainSubstrByWidth(VrrwCommunityUi.t("reminder_watch_choice"), boxW - 20), cx, boxY + 98, COLOR_MUTED);
        for (Renderable renderable : this.renderables) {
            renderable.render(g, mx, my, pt);
        }
    }

    /** Format {@link WixGroupsApiService.StreamDate#startsAt()} (ISO instant) in the player timezone. */
    private String whenText() {
        try {
            // German players get a day.month form with German weekday names, and others get a
            // day/month form with English ones; the instant is shown in the JVM default zone. A
            // missing or non-ISO startsAt, or any other failure, yields an empty string, so the
            // card shows a blank line there.
            DateTimeFormatter format = DateTimeFormatter.ofPattern(isGerman() ? "EEE dd.MM. · HH:mm" : "EEE dd/MM · HH:mm")
                    .withLocale(isGerman() ? Locale.GERMAN : Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault());
            return format.format(Instant.parse(date.startsAt()));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean isGerman() {
        try {
            String code = Minecraft.getInstance().getLanguageManager().getSelected();
            // Any selected language code starting with "de" counts as German; a null code or any
            // exception means English formatting.
            return code != null && code.toLowerCase(Locale.ROOT).startsWith("de");
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
