/*
 * Lets the player pick a diplomatic action toward a target city and shows the relationship between
 * the two cities, without pausing the game. The four type buttons store the choice in
 * currentNegotiation. Accept reads that choice to pick a translated chat message, and Reject
 * resets it to NONE; every outcome is shown only through player.displayClientMessage. render
 * queries CityRelationshipSystem.getInstance() on every frame for the status and reputation
 * between cityId and targetCityId, so the panel follows changes without the screen being reopened.
 */
package com.fenravan.iv.client.ui.screens;

import com.fenravan.iv.city.CityRelationshipSystem;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Inter-City Negotiation Screen - Handle city-to-city relationships and diplomacy.
 * Shows relationship status, reputation, and pending negotiations.
 */
public class RelationshipNegotiationScreen extends Screen {

    private final Player player;
    private final UUID cityId;
    private final UUID targetCityId;

    private static final int WINDOW_WIDTH = 280;
    private static final int WINDOW_HEIGHT = 240;

    /**
     * Selection shared by the button handlers and render; NONE means nothing is chosen, and it
     * also hides the current-negotiation line.
     */
    private NegotiationType currentNegotiation = NegotiationType.NONE;

    /**
     * Each constant carries the translation key for its label, and getDisplayName passes that key
     * to UITranslationHelper.getScreenText.
     */
    enum NegotiationType {
        NONE("screen.intelligentvillagers.negotiation.type.none"),
        TRADE("screen.intelligentvillagers.negotiation.type.trade"),
        ALLIANCE("screen.intelligentvillagers.negotiation.type.alliance"),
        PEACE("screen.intelligentvillagers.negotiation.type.peace"),
        TRIBUTE("screen.intelligentvillagers.negotiation.type.tribute");

        public final String translationKey;
        NegotiationType(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getDisplayName() {
            return UITranslationHelper.getScreenText(translationKey);
        }
    }

    public RelationshipNegotiationScreen(Player player, UUID cityId, UUID targetCityId) {
        super(Component.translatable("screen.intelligentvillagers.negotiation.title"));
        this.player = player;
        this.cityId = cityId;
        this.targetCityId = targetCityId;
    }

    @Override
    protected void init() {
        // Header shown as an inert button
        addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.negotiation.header"), b -> {})
                .bounds(width / 2 - WINDOW_WIDTH / 2, 15, WINDOW_WIDTH, 20)
                .build()
        );

        // Back button
        addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.negotiation.back"), b -> onClose())
                .bounds(width / 2 - 40, height - 30, 80, 20)
                .build()
        );

        // Negotiation type buttons
        int buttonWidth = 120;
        int buttonHeight = 20;
        // The type buttons form a two-by-two grid of 120-wide buttons, placed 10 pixels either
        // side of center on rows 60 and 90, and Accept and Reject form a third row at 140. These y
        // values are absolute, unlike the vertically centered panel drawn in render, so on short
        // screens the two layouts drift apart.
        int buttonY = 60;

        addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.negotiation.btn_trade"), b -> startNegotiation(NegotiationType.TRADE))
                .bounds(width / 2 - buttonWidth - 10, buttonY, buttonWidth, buttonHeight)
                .build()
        );

        addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.negotiation.btn_alliance"), b -> startNegotiation(NegotiationType.ALLIANCE))
                .bounds(width / 2 + 10, buttonY, buttonWidth, buttonHeight)
                .build()
        );

        addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.negotiation.btn_peace"), b -> startNegotiation(NegotiationType.PEACE))
                .bounds(width / 2 - buttonWidth - 10, buttonY + 30, buttonWidth, buttonHeight)
                .build()
        );

        addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.negotiation.btn_tribute"), b -> startNegotiation(NegotiationType.TRIBUTE))
                .bounds(width / 2 + 10, buttonY + 30, buttonWidth, buttonHeight)
                .build()
        );

        // Action buttons
        addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.negotiation.accept"), b -> confirmNegotiation())
                .bounds(width / 2 - buttonWidth - 10, buttonY + 80, buttonWidth, buttonHeight)
                .build()
        );

        addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.negotiation.reject"), b -> rejectNegotiation())
                .bounds(width / 2 + 10, buttonY + 80, buttonWidth, buttonHeight)
                .build()
        );
    }

    private void startNegotiation(NegotiationType type) {
        // Selecting a type only records it and posts a pending chat message; a later selection
        // overwrites an earlier one.
        currentNegotiation = type;
        player.displayClientMessage(Component.translatable("screen.intelligentvillagers.negotiation.pending", type.getDisplayName()), false);
    }

    private void confirmNegotiation() {
        // Accepting with nothing selected posts a warning and leaves the state unchanged.
        if (currentNegotiation == NegotiationType.NONE) {
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.negotiation.none_selected"), false);
            return;
        }

        String translationKey;
        // The message key depends on the chosen type. The selection is not reset afterwards, so
        // pressing Accept again repeats the same message.
        switch (currentNegotiation) {
            case TRADE:
                translationKey = "screen.intelligentvillagers.negotiation.trade_accepted";
                break;
            case ALLIANCE:
                translationKey = "screen.intelligentvillagers.negotiation.alliance_formed";
                break;
            case PEACE:
                translationKey = "screen.intelligentvillagers.negotiation.peace_concluded";
                break;
            case TRIBUTE:
                translationKey = "screen.intelligentvillagers.negotiation.tribute_demanded";
                break;
            default:
                translationKey = "screen.intelligentvillagers.negotiation.accepted";
                break;
        }

        player.displayClientMessage(Component.translatable(translationKey), false);
    }

    private void rejectNegotiation() {
        // Clearing the choice also hides the current-negotiation line from the next frame onward.
        currentNegotiation = NegotiationType.NONE;
        player.displayClientMessage(Component.translatable("screen.intelligentvillagers.negotiation.rejected"), false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw background
        int startX = width / 2 - WINDOW_WIDTH / 2;
        // The panel is centered both ways: on a 480-high screen, startY is 240 - 120 = 120 and the
        // panel ends at 360.
        int startY = height / 2 - WINDOW_HEIGHT / 2;
        int endX = startX + WINDOW_WIDTH;
        int endY = startY + WINDOW_HEIGHT;

        // The fill is drawn first so the text and widgets drawn afterwards sit on top of it. The
        // city label shows only the first 8 characters of the target UUID's string form; that form
        // is always 36 characters long, so substring(0, 8) stays in range.
        guiGraphics.fill(startX, startY, endX, endY, 0xAA000000);

        // Draw city info
        guiGraphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.negotiation.city_label") + targetCityId.toString().substring(0, 8),
            startX + 15, startY + 40, 0xFFFFFF);

        // Draw relationship status
        CityRelationshipSystem relationshipSystem = CityRelationshipSystem.getInstance();
        CityRelationshipSystem.RelationshipStatus relationship = relationshipSystem.getStatus(cityId, targetCityId);
        int reputation = relationshipSystem.getReputation(cityId, targetCityId);

        // The status picks its color by enum name through getRelationshipColor and is then printed
        // as that raw name.
        guiGraphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.negotiation.relationship_label") + getRelationshipColor(relationship.name()) + relationship.name(),
            startX + 15, startY + 55, 0xFFFFFF);

        guiGraphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.negotiation.reputation_label") + reputation,
            startX + 15, startY + 70, 0xFFFFFF);

        // Draw current negotiation status
        if (currentNegotiation != NegotiationType.NONE) {
            guiGraphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.negotiation.current_label") + currentNegotiation.getDisplayName(),
                startX + 15, startY + 120, 0xFFFFFF);
        }

        // Draw widgets
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Maps relationship names to formatting codes; any name not listed gets the default code.
     */
    private String getRelationshipColor(String relationship) {
        return switch (relationship) {
            case "ALLIED" -> "§a";
            case "FRIENDLY" -> "§b";
            case "NEUTRAL" -> "§f";
            case "HOSTILE" -> "§c";
            case "AT_WAR" -> "§4";
            default -> "§7";
        };
    }

    @Override
    public void onClose() {
        // Closes by setting the client's screen to null, and the Back button routes here as well.
        minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game world running while the screen is open.
        return false;
    }
}
