/*
 * Lets a city owner issue an arrest warrant against a player, optionally citing a numbered
 * paragraph from their city law book. The issuer must own a city and hold jurisdiction over the
 * target at the issuer's position. A cited paragraph must exist in an enabled book and apply to
 * players. A court case is then filed, using a nearby court block if one is found and otherwise
 * the issuer's position. A warrant is also issued through CrimeManager, and both the issuer and
 * the target are told.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.citycourt.CityLawBook;
import com.fenravan.iv.citycourt.CityLawBookManager;
import com.fenravan.iv.citycourt.CityLawParagraph;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CityWarrantCommand {
    /**
     * Only player sources can run the command. The form without a paragraph passes -1 as the
     * number, and issue treats any value of 0 or below as "no paragraph".
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("citywarrant")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> issue(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), -1))
                        .then(Commands.argument("paragraph", IntegerArgumentType.integer(1, 9999))
                                .executes(ctx -> issue(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), IntegerArgumentType.getInteger(ctx, "paragraph"))))));
    }

    private static int issue(CommandSourceStack source, ServerPlayer target, int paragraphNumber) {
        // The register requirement already limits the command to players. This pattern match also
        // binds the issuer.
        if (!(source.getEntity() instanceof ServerPlayer issuer)) return 0;
        ServerLevel level = issuer.serverLevel();
        if (!CityJurisdiction.ownsCity(issuer.getUUID())) {
            source.sendFailure(Component.translatable("message.intelligentvillagers.citylawbook.not_owner"));
            return 0;
        }
        if (!CityJurisdiction.hasJurisdictionOver(issuer.getUUID(), target.getUUID(), issuer.blockPosition())) {
            source.sendFailure(Component.translatable("message.intelligentvillagers.warrant.no_jurisdiction", target.getGameProfile().getName()));
            return 0;
        }

        CityLawBookManager books = CityLawBookManager.get(level);
        CityLawBook book = books.getBook(issuer.getUUID());
        CityLawParagraph paragraph = null;
        // The law book is needed only when a paragraph is cited. A warrant without a paragraph
        // goes ahead even if the owner has no book or it is disabled.
        if (paragraphNumber > 0) {
            if (book == null || !book.isEnabled()) {
                source.sendFailure(Component.translatable("message.intelligentvillagers.warrant.no_lawbook"));
                return 0;
            }
            paragraph = book.getByNumber(paragraphNumber);
            if (paragraph == null || !paragraph.getScope().appliesToPlayer()) {
                source.sendFailure(Component.translatable("message.intelligentvillagers.warrant.bad_paragraph", paragraphNumber));
                return 0;
            }
        }

        BlockPos courtPos = findCityCourt(level, issuer.blockPosition());
        CityCourtManager manager = CityCourtManager.get(level);
        // The crime type is THEFT unless a cited paragraph maps to an NPC crime type. The location
        // text is the issuer's short block position. The court position falls back to the issuer's
        // position when no court block is found.
        CityCourtCase courtCase = manager.fileCaseAgainstPlayer(level, target.getUUID(), target.getGameProfile().getName(),
                paragraph != null && paragraph.getMappedNpcCrimeType() != null ? paragraph.getMappedNpcCrimeType() : CityCourtCase.CrimeType.THEFT,
                issuer.blockPosition().toShortString(), courtPos != null ? courtPos : issuer.blockPosition());
        courtCase.setCityOwnerUUID(issuer.getUUID());
        if (paragraph != null) {
            courtCase.setParagraphRef(paragraph.getParagraphId(), paragraph.getFormattedLabel());
            courtCase.setCrimeDescription(paragraph.getFormattedLabel());
        }
        // Marks the manager dirty after the owner and paragraph fields are set on the filed case,
        // so those changes are flagged for saving.
        manager.setDirty();

        CrimeManager.get(level).issueArrestWarrantByUUID(target.getUUID(), target.getGameProfile().getName(),
                paragraph != null ? paragraph.getFormattedLabel() : "Regelverstoss", issuer.getUUID());

        // "Regelverstoss" is the charge text used for both the warrant and the messages when no
        // paragraph is cited.
        String charge = paragraph != null ? paragraph.getFormattedLabel() : "Regelverstoss";
        // Shows only the first 8 characters of the case ID to keep the message short.
        source.sendSuccess(() -> Component.translatable("message.intelligentvillagers.warrant.issued",
                target.getGameProfile().getName(), charge, courtCase.getCaseId().toString().substring(0, 8)).withStyle(ChatFormatting.GREEN), false);
        target.sendSystemMessage(Component.translatable("message.intelligentvillagers.warrant.against_you", charge).withStyle(ChatFormatting.RED));
        if (courtPos == null) {
            source.sendSuccess(() -> Component.translatable("message.intelligentvillagers.warrant.no_court").withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    private static BlockPos findCityCourt(ServerLevel level, BlockPos origin) {
        // Scans a box of 96 blocks each way horizontally and 24 vertically, 193×49×193 positions,
        // about 1.8 million. Unloaded positions are skipped, so a court in an unloaded chunk is
        // not found. The result is the first court in iteration order, which need not be the
        // nearest.
        for (BlockPos check : BlockPos.betweenClosed(origin.offset(-96, -24, -96), origin.offset(96, 24, 96))) {
            if (!level.isLoaded(check)) continue;
            // betweenClosed reuses one mutable position, so the match is copied with immutable()
            // before it is returned.
            if (level.getBlockEntity(check) instanceof CityCourtBlockEntity) return check.immutable();
        }
        return null;
    }
}
