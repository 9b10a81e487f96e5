/*
 * Turns a raw model reply into the text a player may see plus at most one validated hidden control
 * line, and parses compact control wires into typed proposals or pending-reply verdicts.
 * splitModelOutput finds the control envelope, rewrites it into a compact wire such as
 * GATHER|minecraft:oak_log|16, and keeps that wire only if parse or parsePendingReply accepts it.
 * Callers can parse that wire again later, and canonicalCommand renders a proposal as a plain
 * command sentence. The two prompt builders describe the same grammar and limits that parse
 * enforces, so a change to one side needs a matching change to the other.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintLanguageCatalog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proposal-only controller boundary for optional Rental conversations.
 *
 * It has no mutable state. It splits and validates the hidden control line of a model reply;
 * it never enqueues an order itself.
 */
public final class RentalOllamaOrderProposal {
    public static final String MARKER_PREFIX = "[[IV_ACTION|";
    /**
     * Both parsers reject longer wires before running any regex.
     */
    public static final int MAX_WIRE_LENGTH = 192;

    /**
     * Constant names must equal the alternations in WIRE and ACTIONS, because parse maps the
     * matched text through Action.valueOf.
     */
    public enum Action {
        GATHER,
        CRAFT,
        BREW,
        BREW_SPLASH,
        BREW_LINGERING,
        GATHER_WOOD,
        DELIVER_WOOD,
        HUNT,
        BUILD,
        REPLACE_GATHER,
        REPLACE_CRAFT,
        REPLACE_BREW,
        REPLACE_BREW_SPLASH,
        REPLACE_BREW_LINGERING,
        REPLACE_HUNT,
        ASSIGN_STORAGE_NEAREST,
        ASSIGN_STORAGE_LOOKED_AT,
        UNASSIGN_STORAGE,
        STORAGE_STATUS,
        PAUSE,
        RESUME,
        DROP_ALL,
        DROP_ITEMS
    }

    /**
     * Result of classifyReply, which checks yes before no.
     */
    public enum ReplyKind {
        YES,
        NO,
        OTHER
    }

    /**
     * CONFIRM_PENDING, CANCEL_PENDING and CHAT must match PENDING_REPLY_WIRE, because
     * parsePendingReply maps them through valueOf.
     */
    public enum PendingReplyKind {
        CONFIRM_PENDING,
        CANCEL_PENDING,
        CORRECT,
        CHAT
    }

    /**
     * After parse, amount is 1..64 and target has passed the action-specific checks.
     */
    public record Proposal(Action action, String target, int amount) {}

    /**
     * correction is set only for CORRECT; the other kinds carry null.
     */
    public record PendingReply(PendingReplyKind kind, Proposal correction) {}

    /**
     * proposalWire is "" whenever no single, valid and permitted control line was found.
     */
    public record ModelOutput(String visibleText, String proposalWire) {}

    /**
     * Compact wire ACTION|target|amount, case-sensitive: an upper-case action, a lower-case target
     * with at most one colon, and one to three digits.
     */
    private static final Pattern WIRE = Pattern.compile(
            "^(GATHER|CRAFT|BREW|BREW_SPLASH|BREW_LINGERING|GATHER_WOOD|DELIVER_WOOD|HUNT|BUILD|REPLACE_GATHER|REPLACE_CRAFT|REPLACE_BREW|REPLACE_BREW_SPLASH|REPLACE_BREW_LINGERING|REPLACE_HUNT|ASSIGN_STORAGE_NEAREST|ASSIGN_STORAGE_LOOKED_AT|UNASSIGN_STORAGE|STORAGE_STATUS|PAUSE|RESUME|DROP_ALL|DROP_ITEMS)"
                    + "\\|([a-z0-9_.-]+(?::[a-z0-9_./-]+)?)\\|([0-9]{1,3})$");
    private static final String ACTIONS = "GATHER|CRAFT|BREW|BREW_SPLASH|BREW_LINGERING|GATHER_WOOD|DELIVER_WOOD|HUNT|BUILD|REPLACE_GATHER|REPLACE_CRAFT|REPLACE_BREW|REPLACE_BREW_SPLASH|REPLACE_BREW_LINGERING|REPLACE_HUNT|ASSIGN_STORAGE_NEAREST|ASSIGN_STORAGE_LOOKED_AT|UNASSIGN_STORAGE|STORAGE_STATUS|PAUSE|RESUME|DROP_ALL|DROP_ITEMS";
    /**
     * Leaves out the four storage actions, in line with isCorrectionAction.
     */
    private static final String CORRECTION_ACTIONS = "GATHER|CRAFT|BREW|BREW_SPLASH|BREW_LINGERING|GATHER_WOOD|DELIVER_WOOD|HUNT|BUILD|REPLACE_GATHER|REPLACE_CRAFT|REPLACE_BREW|REPLACE_BREW_SPLASH|REPLACE_BREW_LINGERING|REPLACE_HUNT|PAUSE|RESUME|DROP_ALL|DROP_ITEMS";
    private static final String TARGET = "[a-z0-9_.-]+(?::[a-z0-9_./-]+)?";
    /**
     * Case-insensitive and tolerant of inner spaces, so malformed or differently cased envelopes
     * still count as markers.
     */
    private static final Pattern CONTROL_START =
            Pattern.compile("(?i)\\[\\[\\s*IV_(?:ACTION|REPLY)\\s*\\|");
    /**
     * Anchored at the end and run with matches on the suffix, so the envelope plus trailing
     * whitespace must be everything from the marker on.
     */
    private static final Pattern FINAL_ENVELOPE = Pattern.compile(
            "(?i)\\[\\[\\s*IV_ACTION\\s*\\|\\s*(" + ACTIONS + ")\\s*\\|\\s*("
                    + TARGET + ")\\s*\\|\\s*([0-9]{1,3})\\s*]]\\s*$");
    private static final Pattern FINAL_PENDING_REPLY_ENVELOPE = Pattern.compile(
            "(?i)\\[\\[\\s*IV_REPLY\\s*\\|\\s*(CONFIRM_PENDING|CANCEL_PENDING|CHAT)\\s*]]"
                    + "\\s*$");
    private static final Pattern FINAL_PENDING_CORRECTION_ENVELOPE = Pattern.compile(
            "(?i)\\[\\[\\s*IV_REPLY\\s*\\|\\s*CORRECT\\s*\\|\\s*("
                    + CORRECTION_ACTIONS + ")\\s*\\|\\s*(" + TARGET
                    + ")\\s*\\|\\s*([0-9]{1,3})\\s*]]\\s*$");
    /**
     * Holds only the argument-free reply kinds; corrections go through PENDING_CORRECTION_PREFIX
     * instead.
     */
    private static final Pattern PENDING_REPLY_WIRE =
            Pattern.compile("^REPLY\\|(CONFIRM_PENDING|CANCEL_PENDING|CHAT)$");
    private static final String PENDING_CORRECTION_PREFIX = "REPLY|CORRECT|";

    private RentalOllamaOrderProposal() {}

    /**
     * Prompt text for the model; its target and amount rules mirror the checks in parse.
     */
    public static String modelProtocol() {
        return "Optional Rental order clarification: only for a clear, non-negated work request "
                + "that the strict parser did not start, ask a visible yes/no question and append "
                + "exactly [[IV_ACTION|ACTION|TARGET|AMOUNT]] as the final hidden line. ACTION is "
                + "GATHER, CRAFT, BREW, BREW_SPLASH, BREW_LINGERING, GATHER_WOOD, DELIVER_WOOD, "
                + "HUNT, BUILD, REPLACE_GATHER, REPLACE_CRAFT, REPLACE_BREW, REPLACE_BREW_SPLASH, "
                + "REPLACE_BREW_LINGERING, REPLACE_HUNT, ASSIGN_STORAGE_NEAREST, "
                + "ASSIGN_STORAGE_LOOKED_AT, UNASSIGN_STORAGE, STORAGE_STATUS, PAUSE, RESUME, "
                + "DROP_ALL or DROP_ITEMS. Storage actions use TARGET none and AMOUNT 1. Use "
                + "ASSIGN_STORAGE_NEAREST for a nearby/shared-depot request, "
                + "ASSIGN_STORAGE_LOOKED_AT only when the player clearly means the chest or barrel "
                + "they are looking at, UNASSIGN_STORAGE to remove the binding, and STORAGE_STATUS "
                + "for a question about the current binding. Item and potion actions use an exact "
                + "registry id; potion TARGET is a minecraft potion id such as "
                + "minecraft:strong_healing; wood actions use wood; HUNT and REPLACE_HUNT use only "
                + "zombie, skeleton, creeper or spider; BUILD uses exactly one of these blueprint ids: "
                + BlueprintLanguageCatalog.builderBlueprintIdProtocol() + ". PAUSE/RESUME/DROP_ALL use none. "
                + "Amount is 1..64; BUILD and none use exactly 1. Recognize the same storage intent "
                + "in the supported languages, for example: de 'nutze dieses Lager', en 'use this "
                + "storage', es 'usa este almacén', fr 'utilise ce stockage', hr 'koristi ovo "
                + "skladište'. Use REPLACE only for a clear correction of active work. Never append "
                + "a control line for normal chat, capability questions, examples, stories, "
                + "hypotheticals, uncertainty or negation. It proposes confirmation only and never "
                + "starts work. Do not explain it.";
    }

    /**
     * Prompt text for classifying a reply to an offer; its correction rules match
     * CORRECTION_ACTIONS and isCorrectionAction.
     */
    public static String pendingReplyProtocol() {
        return "Pending Rental-order reply classification: classify only the player's current "
                + "reply to the already visible offer. Append exactly one final hidden line. Use "
                + "[[IV_REPLY|CONFIRM_PENDING]] only for an unambiguous approval of that offer, "
                + "[[IV_REPLY|CANCEL_PENDING]] only for an unambiguous rejection, and "
                + "[[IV_REPLY|CHAT]] for unrelated chat, questions, hypotheticals, ambiguity or a "
                + "reply whose meaning is uncertain. For a clear correction, use "
                + "[[IV_REPLY|CORRECT|ACTION|TARGET|AMOUNT]]. ACTION is GATHER, CRAFT, GATHER_WOOD, "
                + "DELIVER_WOOD, HUNT, BUILD, REPLACE_GATHER, REPLACE_CRAFT, BREW, BREW_SPLASH, BREW_LINGERING, REPLACE_BREW, "
                + "REPLACE_BREW_SPLASH, REPLACE_BREW_LINGERING, REPLACE_HUNT, PAUSE, RESUME, DROP_ALL or DROP_ITEMS; use an exact registry "
                + "or blueprint TARGET and a 1..64 AMOUNT exactly as in the ordinary order "
                + "protocol. For BUILD, TARGET must be exactly one of "
                + BlueprintLanguageCatalog.builderBlueprintIdProtocol()
                + " and AMOUNT must be exactly 1. Do not silently turn unrelated chat into "
                + "approval. This classifies dialogue only; it never executes work.";
    }

    /**
     * Pending-reply envelopes are not accepted through this overload.
     */
    public static ModelOutput splitModelOutput(String raw, boolean proposalsAllowed) {
        return splitModelOutput(raw, proposalsAllowed, false);
    }

    public static ModelOutput splitModelOutput(
            String raw, boolean proposalsAllowed, boolean pendingRepliesAllowed) {
        // A null input becomes "", and NUL characters become spaces before trimming.
        String text = raw == null ? "" : raw.replace('\0', ' ').trim();
        // If neither kind of control line is permitted, the whole text stays visible and any
        // markers are kept in it.
        if ((!proposalsAllowed && !pendingRepliesAllowed) || text.isEmpty()) {
            return new ModelOutput(text, "");
        }
        Matcher starts = CONTROL_START.matcher(text);
        if (!starts.find()) {
            return new ModelOutput(text, "");
        }
        // The loop leaves marker at the last match and counts all matches, so a reply with two
        // markers is detected.
        int firstMarker = starts.start();
        int marker = firstMarker;
        int markerCount = 1;
        while (starts.find()) {
            marker = starts.start();
            markerCount++;
        }
        String suffix = text.substring(marker).trim();
        // Visible text always ends before the first marker, so a rejected or duplicated control
        // line is still hidden from the player.
        String visible = text.substring(0, firstMarker).trim();
        // More than one marker means no wire is returned, even if the last one is well formed.
        if (markerCount != 1) {
            return new ModelOutput(visible, "");
        }
        // Proposal envelopes are tried before pending replies when both are allowed.
        if (proposalsAllowed) {
            Matcher action = FINAL_ENVELOPE.matcher(suffix);
            if (action.matches()) {
                // Normalises case and spacing, e.g. "[[iv_action| gather | Minecraft:Oak_Log | 16
                // ]]" becomes "GATHER|minecraft:oak_log|16".
                String wire = action.group(1).toUpperCase(Locale.ROOT)
                        + "|" + action.group(2).toLowerCase(Locale.ROOT)
                        + "|" + action.group(3);
                // The envelope regex checks only syntax; parse adds the amount range and target
                // rules, so "GATHER|oak_log|16" is dropped here.
                return parse(wire) == null
                        ? new ModelOutput(visible, "")
                        : new ModelOutput(visible, wire);
            }
        }
        if (pendingRepliesAllowed) {
            Matcher reply = FINAL_PENDING_REPLY_ENVELOPE.matcher(suffix);
            if (reply.matches()) {
                // For example, "[[IV_REPLY|chat]]" becomes "REPLY|CHAT".
                String wire = "REPLY|" + reply.group(1).toUpperCase(Locale.ROOT);
                return parsePendingReply(wire) == null
                        ? new ModelOutput(visible, "")
                        : new ModelOutput(visible, wire);
            }
            Matcher correction = FINAL_PENDING_CORRECTION_ENVELOPE.matcher(suffix);
            if (correction.matches()) {
                String proposalWire = correction.group(1).toUpperCase(Locale.ROOT)
                        + "|" + correction.group(2).toLowerCase(Locale.ROOT)
                        + "|" + correction.group(3);
                String wire = PENDING_CORRECTION_PREFIX + proposalWire;
                return parsePendingReply(wire) == null
                        ? new ModelOutput(visible, "")
                        : new ModelOutput(visible, wire);
            }
        }
        // The suffix matched no permitted envelope, so only the visible part survives.
        return new ModelOutput(visible, "");
    }

    /**
     * Returns null for every malformed or out-of-rule wire instead of throwing.
     */
    public static Proposal parse(String wire) {
        if (wire == null || wire.isEmpty() || wire.length() > MAX_WIRE_LENGTH) {
            return null;
        }
        Matcher match = WIRE.matcher(wire);
        if (!match.matches()) {
            return null;
        }
        final Action action;
        final int amount;
        try {
            // The catch also covers NumberFormatException, which extends IllegalArgumentException.
            action = Action.valueOf(match.group(1));
            amount = Integer.parseInt(match.group(3));
        } catch (IllegalArgumentException failure) {
            return null;
        }
        // The regex allows 0..999, so this narrows the range, e.g. "000" or "065" is rejected.
        if (amount < 1 || amount > 64) {
            return null;
        }
        String target = match.group(2);
        // Item and potion actions need a namespaced registry id.
        if ((action == Action.GATHER || action == Action.CRAFT
                || action == Action.BREW || action == Action.BREW_SPLASH
                || action == Action.BREW_LINGERING
                || action == Action.REPLACE_GATHER || action == Action.REPLACE_CRAFT
                || action == Action.REPLACE_BREW
                || action == Action.REPLACE_BREW_SPLASH
                || action == Action.REPLACE_BREW_LINGERING
                || action == Action.DROP_ITEMS)
                && !target.contains(":")) {
            return null;
        }
        // Wood actions take only the literal target wood.
        if ((action == Action.GATHER_WOOD || action == Action.DELIVER_WOOD)
                && !target.equals("wood")) {
            return null;
        }
        // Hunt targets must resolve through the hostile hunt parser's wire names.
        if ((action == Action.HUNT || action == Action.REPLACE_HUNT)
                && RentalDirectHostileHuntOrderParser.Target.fromWireName(target) == null) {
            return null;
        }
        // Blueprint ids have no namespace, must be builder-selectable, and always use amount 1.
        if (action == Action.BUILD && (target.contains(":") || amount != 1
                || !BlueprintLanguageCatalog.isBuilderSelectable(target))) {
            return null;
        }
        // Actions without an item use the placeholder none with amount 1, e.g. "PAUSE|none|1".
        if ((action == Action.PAUSE
                || action == Action.RESUME
                || action == Action.DROP_ALL
                || action == Action.ASSIGN_STORAGE_NEAREST
                || action == Action.ASSIGN_STORAGE_LOOKED_AT
                || action == Action.UNASSIGN_STORAGE
                || action == Action.STORAGE_STATUS)
                && (!target.equals("none") || amount != 1)) {
            return null;
        }
        return new Proposal(action, target, amount);
    }

    /**
     * Accepts either REPLY|KIND or REPLY|CORRECT|ACTION|target|amount and returns null for
     * anything else.
     */
    public static PendingReply parsePendingReply(String wire) {
        if (wire == null || wire.isEmpty() || wire.length() > MAX_WIRE_LENGTH) {
            return null;
        }
        Matcher simple = PENDING_REPLY_WIRE.matcher(wire);
        if (simple.matches()) {
            return new PendingReply(PendingReplyKind.valueOf(simple.group(1)), null);
        }
        if (!wire.startsWith(PENDING_CORRECTION_PREFIX)) {
            return null;
        }
        // For example, "REPLY|CORRECT|CRAFT|minecraft:stick|4" is parsed as
        // "CRAFT|minecraft:stick|4".
        Proposal correction = parse(wire.substring(PENDING_CORRECTION_PREFIX.length()));
        // parse accepts storage actions, so this extra check keeps them out of corrections.
        return correction == null || !isCorrectionAction(correction.action())
                ? null
                : new PendingReply(PendingReplyKind.CORRECT, correction);
    }

    private static boolean isCorrectionAction(Action action) {
        return action != Action.ASSIGN_STORAGE_NEAREST
                && action != Action.ASSIGN_STORAGE_LOOKED_AT
                && action != Action.UNASSIGN_STORAGE
                && action != Action.STORAGE_STATUS;
    }

    /**
     * The two wire forms do not overlap, since proposal actions never begin with REPLY.
     */
    public static boolean isValidControlWire(String wire) {
        return parse(wire) != null || parsePendingReply(wire) != null;
    }

    /**
     * Returns "" for null. BUILD ignores the amount and the no-item actions ignore the target,
     * e.g. BREW_SPLASH, minecraft:healing, 3 gives "brew 3 splash minecraft:healing".
     */
    public static String canonicalCommand(Proposal proposal) {
        if (proposal == null) {
            return "";
        }
        return switch (proposal.action()) {
            case GATHER -> "gather " + proposal.amount() + " " + proposal.target();
            case CRAFT -> "craft " + proposal.amount() + " " + proposal.target();
            case BREW -> "brew " + proposal.amount() + " " + proposal.target();
            case BREW_SPLASH -> "brew " + proposal.amount()
                    + " splash " + proposal.target();
            case BREW_LINGERING -> "brew " + proposal.amount()
                    + " lingering " + proposal.target();
            case GATHER_WOOD -> "gather " + proposal.amount() + " wood";
            case DELIVER_WOOD -> "deliver " + proposal.amount() + " wood";
            case HUNT -> "hunt " + proposal.amount() + " " + proposal.target();
            case BUILD -> "build " + proposal.target();
            case REPLACE_GATHER -> "gather " + proposal.amount() + " "
                    + proposal.target() + " instead";
            case REPLACE_CRAFT -> "craft " + proposal.amount() + " "
                    + proposal.target() + " instead";
            case REPLACE_BREW -> "brew " + proposal.amount() + " "
                    + proposal.target() + " instead";
            case REPLACE_BREW_SPLASH -> "brew " + proposal.amount()
                    + " splash " + proposal.target() + " instead";
            case REPLACE_BREW_LINGERING -> "brew " + proposal.amount()
                    + " lingering " + proposal.target() + " instead";
            case REPLACE_HUNT -> "hunt " + proposal.amount() + " "
                    + proposal.target() + " instead";
            case ASSIGN_STORAGE_NEAREST -> "use the nearest storage";
            case ASSIGN_STORAGE_LOOKED_AT -> "use this storage";
            case UNASSIGN_STORAGE -> "remove the storage assignment";
            case STORAGE_STATUS -> "which storage do you use";
            case PAUSE -> "pause work";
            case RESUME -> "resume work";
            case DROP_ALL -> "drop everything";
            case DROP_ITEMS -> "drop " + proposal.amount() + " " + proposal.target();
        };
    }

    /**
     * Yes is tested first, so input that both checks accept counts as YES.
     */
    public static ReplyKind classifyReply(String raw) {
        if (RentalCitizenDialogueParser.isYes(raw)) return ReplyKind.YES;
        if (RentalCitizenDialogueParser.isNo(raw)) return ReplyKind.NO;
        return ReplyKind.OTHER;
    }
}
