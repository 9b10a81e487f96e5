/*
 * Shows a split preview for one creator video: a placeholder video box with chips and description
 * on the left, and a creator profile card with channel buttons on the right. Either factory builds
 * the screen; the link path first waits for a server preview, while the tutorial path uses the
 * tile's own data. init and render each derive the same layout from the screen width, so buttons
 * land on the boxes that render paints. Every button opens its URL externally, and back or close
 * returns to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Split-Screen-Preview für ein Creator-Video.
 *
 * <p>Linke Hälfte: Video-Bereich. Rechte Hälfte: Creator-Profil (Avatar,
 * Name, Bio, Social-Links, Kanal- und Abonnieren-Button).
 *
 * <p>Das Video wird NICHT automatisch abgespielt. Der Button
 * "Auf YouTube ansehen" öffnet es im System-Browser.
 */
public class VideoPreviewScreen extends Screen {

    private final Screen parent;
    private final String linkId;
    private final String tutorialId;
    private final String videoUrl;
    private final String label;
    private final String description;
    private final String category;
    private final List<String> tags;
    private final GroupData.CreatorProfile owner;

    /** Static factory — für Creator-Tile-Clicks mit linkId. Macht serverseitigen Lookup. */
    public static void openFromLinkId(Screen parent, String linkId) {
        // The screen only opens if the callback delivers a preview; a null preview returns
        // silently and the error argument is not read.
        WixGroupsApiService.fetchCreatorLinkPreview(linkId, (preview, err) -> {
            if (preview == null) return;
            // Klick zählen
            WixGroupsApiService.trackCreatorClick("groupLink", linkId);
            // Link previews carry no category or tags, so an empty category and an empty tag list
            // are passed.
            Minecraft.getInstance().setScreen(new VideoPreviewScreen(
                    parent, linkId, "",
                    preview.videoUrl(), preview.label(), preview.description(),
                    "", Collections.emptyList(), preview.owner()));
        });
    }

    /** Static factory — für Tutorial-Tile-Clicks. Kein Lookup nötig, alles im Tile. */
    public static void openFromTutorial(Screen parent, GroupData.CreatorTutorialCard tut,
                                        GroupData.CreatorProfile owner) {
        // The tutorial click is counted at once, because the tile already holds everything the
        // screen needs.
        WixGroupsApiService.trackCreatorClick("tutorial", tut.tutorialId());
        Minecraft.getInstance().setScreen(new VideoPreviewScreen(
                parent, "", tut.tutorialId(),
                tut.videoUrl(), tut.title(), tut.description(),
                tut.category() == null ? "" : tut.category(),
                tut.tags() == null ? Collections.emptyList() : tut.tags(),
                owner));
    }

    public VideoPreviewScreen(Screen parent, String linkId, String tutorialId,
                              String videoUrl, String label, String description,
                              String category, List<String> tags,
                              GroupData.CreatorProfile owner) {
        super(Component.translatable("iv.ui.video_preview.video"));
        this.parent = parent;
        // The string and list fields are normalised to empty here so init and render can call
        // isEmpty without null checks; owner is the only field left nullable, and both init and
        // render test it.
        this.linkId = linkId == null ? "" : linkId;
        this.tutorialId = tutorialId == null ? "" : tutorialId;
        this.videoUrl = videoUrl == null ? "" : videoUrl;
        this.label = label == null ? "" : label;
        this.description = description == null ? "" : description;
        this.category = category == null ? "" : category;
        this.tags = tags == null ? Collections.emptyList() : tags;
        this.owner = owner;
    }

    @Override
    protected void init() {
        super.init();
        // Layout: oben breites Video (16:9-Verhältnis), darunter CTA.
        // Rechts neben Video: Creator-Profil-Card.
        int profileW = Math.min(300, width / 3);
        // The 16 pixels are the two outer 8-pixel margins. For width 480: profileW = min(300, 160)
        // = 160, videoW = 480 - 160 - 16 = 304, videoH = 304 * 9 / 16 = 171. The video box then
        // ends at x 312, exactly where the profile card starts.
        int videoW = width - profileW - 16;
        int videoH = (int) (videoW * 9.0 / 16.0);
        int videoX = 8;
        int videoY = 40;

        // Video-Embed — wir bauen KEIN JCEF-Embed auf, nur einen Launcher.
        if (OptionalMcefBrowser.isRuntimeUsable() && !videoUrl.isEmpty()) {
        }
        // CTA: explizit browser-open des Videos.
        addRenderableWidget(new VrrwButton(
                videoX, videoY + videoH + 8, 180, 20,
                Component.translatable("iv.ui.video_preview.auf_youtube_ansehen"), b -> {
            // A malformed URL makes URI.create throw, and the exception is swallowed, so the click
            // simply does nothing.
            try { OptionalMcefBrowser.openExternalAndMinimize(URI.create(videoUrl)); }
            catch (Exception ignored) {}
        }, 0xFF6FE7FF));

        // Creator-Profil rechts
        int pX = width - profileW - 8;
        int pY = 40;
        // Kanal öffnen + Abonnieren-Button
        if (owner != null) {
            // The button rows at pY+120 and pY+144 sit inside the profile card. That card is at
            // least 220 pixels tall in render, so both rows stay on it.
            addRenderableWidget(new VrrwButton(
                    pX + 8, pY + 120, profileW - 16, 20,
                    Component.translatable("iv.ui.video_preview.kanal_offnen"), b -> {
                // The channel URL is checked for null and emptiness when the click happens.
                if (owner.channelUrl() != null && !owner.channelUrl().isEmpty()) {
                    try { OptionalMcefBrowser.openExternalAndMinimize(URI.create(owner.channelUrl())); }
                    catch (Exception ignored) {}
                }
            }, 0xFF6FE7FF));
            // Abonnieren: öffnet die Kanal-URL mit angehängtem sub_confirmation=1.
            addRenderableWidget(new VrrwButton(
                    pX + 8, pY + 144, profileW - 16, 20,
                    Component.translatable("iv.ui.video_preview.kanal_abonnieren"), b -> {
                // A null result, for an empty or non-YouTube channel URL, makes the subscribe
                // button do nothing.
                String url = buildSubscribeUrl(owner.channelUrl());
                if (url != null) {
                    try { OptionalMcefBrowser.openExternalAndMinimize(URI.create(url)); }
                    catch (Exception ignored) {}
                }
            }, 0xFF6FE7FF));
        }

        // Zurück
        addRenderableWidget(new VrrwButton(8, 8, 80, 20,
                Component.translatable("iv.ui.video_preview.zuruck"), b -> onClose(), 0xFF6FE7FF));
    }

    /** YouTube Subscribe-URL: hängt sub_confirmation=1 an die Kanal-URL an.
     *  Liefert null bei leerer oder Nicht-YouTube-URL.
     */
    private static String buildSubscribeUrl(String channelUrl) {
        if (channelUrl == null || channelUrl.isEmpty()) return null;
        String url = channelUrl.trim();
        // The host test is a plain substring match, so any URL containing either text passes.
        if (!url.contains("youtube.com") && !url.contains("youtu.be")) return null;
        // The separator keeps an existing query intact. A URL with no query gets
        // "?sub_confirmation=1", and one that already contains "?" gets "&sub_confirmation=1".
        String sep = url.contains("?") ? "&" : "?";
        return url + sep + "sub_confirmation=1";
    }

    /**
     * Drawing nothing here leaves the whole background to render, which starts with an opaque
     * full-screen fill.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xFF0B0F14);

        // These values must match the formulas in init; if one copy changes alone, the buttons
        // drift off the boxes drawn here.
        int profileW = Math.min(300, width / 3);
        int videoW = width - profileW - 16;
        int videoH = (int) (videoW * 9.0 / 16.0);
        int videoX = 8;
        int videoY = 40;

        // Video-Platzhalter — dunkler Kasten mit Label
        g.fill(videoX, videoY, videoX + videoW, videoY + videoH, 0xFF080C12);
        // A 2-pixel accent strip along the top edge of the video box.
        g.fill(videoX, videoY, videoX + videoW, videoY + 2, 0xFFE74C3C);
        if (!label.isEmpty()) {
            g.drawString(font, label, videoX + 10, videoY + 10, 0xFFFFFFFF, false);
        }
        // Statusanzeige des MCEF-Zustands — damit Nutzer wissen,
        // WIE der Klick gleich reagiert.
        OptionalMcefBrowser.RuntimeState mcefState = OptionalMcefBrowser.getRuntimeState();
        // A switch expression over an enum must cover every constant, so a new RuntimeState value
        // needs its own case here.
        String hint = switch (mcefState) {
            case READY         -> "(Video lädt im eingebetteten Browser — oder klicke \"Auf YouTube ansehen\")";
            case STARTING      -> "(MCEF erkannt — Browser-Laufzeit wird noch geladen)";
            case FAILED        -> "(MCEF erkannt — Laufzeitfehler; Reparatur im KI-/Browser-Setup verfügbar)";
            case NOT_INSTALLED -> "(Kein MCEF installiert — öffne das Video im System-Browser über den Button unten)";
        };
        // The hint is centred in the video box, while the label sits at its top-left corner.
        g.drawCenteredString(font, hint, videoX + videoW / 2, videoY + videoH / 2, 0xFF8A94B0);

        // Tags/Kategorie-Chips (kleine farbige Kasten). Erst Kategorie, dann Tags.
        int chipY = videoY + videoH + 34;
        int chipX = videoX;
        if (!category.isEmpty()) {
            String catLabel = categoryLabel(category);
            // The extra 10 pixels give 5 pixels of padding on each side of the text, matching the
            // +5 text offset.
            int cw = font.width(catLabel) + 10;
            g.fill(chipX, chipY, chipX + cw, chipY + 12, 0xFF2A4078);
            g.drawString(font, catLabel, chipX + 5, chipY + 2, 0xFFFFFFFF, false);
            chipX += cw + 6;
        }
        for (String tag : tags) {
            if (tag == null || tag.isEmpty()) continue;
            String t = "#" + tag;
            int tw = font.width(t) + 10;
            // The first tag that would pass the video box's right edge ends the loop, so later
            // tags are dropped even if they are shorter. Example: with the edge at 312, chipX 250
            // and a 70-pixel chip give 320 > 312, and the loop stops.
            if (chipX + tw > videoX + videoW) break;
            g.fill(chipX, chipY, chipX + tw, chipY + 12, 0xFF1A2A3A);
            g.drawString(font, t, chipX + 5, chipY + 2, 0xFFAEB8D4, false);
            chipX += tw + 4;
        }
        // Beschreibung darunter (max. 6 Zeilen)
        if (!description.isEmpty()) {
            // The chip row starts at +34 and is 12 pixels tall, so the description begins 6 pixels
            // below it.
            int descY = videoY + videoH + 52;
            List<FormattedCharSequence> lines =
                    font.split(Component.literal(description), videoW);
            // At most six wrapped lines are drawn, 10 pixels apart; the rest of the text is cut
            // off.
            for (int i = 0; i < Math.min(6, lines.size()); i++) {
                g.drawString(font, lines.get(i), videoX, descY + i * 10, 0xFFAEB8D4, false);
            }
        }

        // Creator-Profil rechts
        int pX = width - profileW - 8;
        int pY = 40;
        // The card is at least 220 pixels tall or video height plus 60. For videoH 171 that is
        // 231.
        int pH = Math.max(220, videoH + 60);
        g.fill(pX, pY, pX + profileW, pY + pH, 0xFF12151E);
        g.fill(pX, pY, pX + profileW, pY + 3, 0xFFE74C3C);
        // Widgets are drawn after the boxes, so the channel buttons show on the profile card, and
        // before the card's text, which the early return below may skip.
        for (Renderable w : this.renderables) w.render(g, mx, my, pt);

        // With no owner, init added no channel buttons, so this message and the return leave the
        // card empty apart from it.
        if (owner == null) {
            g.drawCenteredString(font, Component.translatable("iv.draw.video_preview.creator_info_nicht_verfugbar"),
                    pX + profileW / 2, pY + 20, 0xFF8A94B0);
            return;
        }
        int avY = pY + 14;
        // Avatar aus der Kanal-Bild-URL, sonst Platzhalter mit Anfangsbuchstabe.
        boolean avatarDrawn = false;
        String avatarUrl = owner.channelAvatar();
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // avatarDrawn is set once a URL exists, whatever the helper manages to draw.
            CreatorImageHelper.drawRemoteImage(g, avatarUrl, pX + 14, avY, 40, 40, 0xFF2A3C60);
            avatarDrawn = true;
        }
        if (!avatarDrawn) {
            g.fill(pX + 14, avY, pX + 54, avY + 40, 0xFF2A3C60);
            String cn = owner.channelName() == null ? "" : RenderSanitizer.clean(owner.channelName());
            String firstLetter = "?";
            if (!cn.isEmpty()) {
                // Reading a code point rather than a char keeps a surrogate pair together, so a
                // name starting with a character outside the Basic Multilingual Plane still yields
                // a whole letter.
                int cp = cn.codePointAt(0);
                firstLetter = new String(Character.toChars(cp)).toUpperCase();
            }
            g.drawCenteredString(font, firstLetter, pX + 34, avY + 16, 0xFFFFFFFF);
        }
        // The name is cleaned the same way as the initial above, so both show the same text.
        g.drawString(font, owner.channelName() == null ? "" : RenderSanitizer.clean(owner.channelName()), pX + 64, avY + 4, 0xFFFFFFFF, false);
        g.drawString(font, Component.translatable("iv.draw.video_preview.vrrw_creator"), pX + 64, avY + 16, 0xFFE74C3C, false);
        g.drawString(font, "by " + (owner.memberName() == null ? "?" : RenderSanitizer.clean(owner.memberName())),
                pX + 64, avY + 28, 0xFF8A94B0, false);

        // Bio
        if (owner.bio() != null && !owner.bio().isEmpty()) {
            List<FormattedCharSequence> bioLines =
                    font.split(Component.literal(RenderSanitizer.clean(owner.bio())), profileW - 28);
            // Bio lines run from avY+52 and end by avY+102 at most (5 lines of 10 pixels), just
            // above the social links at avY+106.
            int byl = avY + 52;
            for (int i = 0; i < Math.min(5, bioLines.size()); i++) {
                g.drawString(font, bioLines.get(i), pX + 14, byl + i * 10, 0xFFAEB8D4, false);
            }
        }

        // Sozial-Links als Text
        int socY = avY + 106;
        // Each social line is drawn only when present, and socY moves down 10 pixels per drawn
        // line, so missing entries leave no gaps.
        if (owner.twitter() != null && !owner.twitter().isEmpty()) {
            g.drawString(font, "Twitter/X: " + owner.twitter(), pX + 14, socY, 0xFF56C8FF, false); socY += 10;
        }
        if (owner.discord() != null && !owner.discord().isEmpty()) {
            g.drawString(font, "Discord: " + owner.discord(), pX + 14, socY, 0xFF7C8BFF, false); socY += 10;
        }
        if (owner.twitch() != null && !owner.twitch().isEmpty()) {
            g.drawString(font, "Twitch: " + owner.twitch(), pX + 14, socY, 0xFFB07AFF, false); socY += 10;
        }

        // Hinweis zum YouTube-Abonnieren
        int hintY = pY + 176;
        g.drawString(font, Component.translatable("iv.draw.video_preview.video_abonnieren_uber_youtube"), pX + 14, hintY, 0xFF8A94B0, false);
    }

    /** Wandelt das interne Kategorie-Label in einen kurzen deutschen
     *  Label-String für die Chip-Anzeige. Unbekannte Werte bleiben unverändert. */
    private static String categoryLabel(String raw) {
        // Null maps to an empty label. Values not in the switch come back unchanged, so an unknown
        // category still shows as its raw text.
        if (raw == null) return "";
        return switch (raw) {
            case "tutorial_basics"  -> "Basics";
            case "tutorial_redstone" -> "Redstone";
            case "tutorial_build"   -> "Build";
            case "tutorial_server"  -> "Server";
            case "showcase"         -> "Showcase";
            case "lets_play"        -> "Let's Play";
            case "other"            -> "Sonstiges";
            default -> raw;
        };
    }

    @Override public void onClose() {
        // The null check guards the case where the screen was never initialised with a Minecraft
        // instance.
        if (this.minecraft != null) this.minecraft.setScreen(parent);
    }

    /**
     * Returning false keeps a single-player game running while the preview is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
