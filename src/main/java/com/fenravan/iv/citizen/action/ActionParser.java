/*
 * Turns AI replies and player chat into CitizenAction objects. parseActions first tries a JSON
 * object with an "actions" array; each entry's type selects a case in parseJsonAction, and missing
 * optional fields get defaults. If that gives nothing, German phrase patterns run and can add one
 * action per kind, and if still nothing matched, the whole text is wrapped in a ChatAction.
 * Free-text names for resources, structures and redstone builds map to enum values through
 * substring checks in a fixed order. Positions are read from the JSON or taken as offsets from the
 * citizen's position.
 */
package com.fenravan.iv.citizen.action;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses AI responses and user commands to extract actionable tasks
 * Supports both natural language and structured JSON responses
 */
public class ActionParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActionParser.class);
    
    // Pattern definitions for natural language parsing
    private static final Pattern MOVE_PATTERN = Pattern.compile(
            "(?i)(gehe?|laufe?|bewege?|komme?) (?:zu|nach|an) (.+?)(?:\\.|$|,)");

    /**
     * In every pattern, group 1 is the verb and group 2 the target, and the lazy group 2 stops at
     * the first full stop, comma or end of text. The e? makes a trailing e optional ("geh" or
     * "gehe"), and (?i) ignores case.
     */
    private static final Pattern BUILD_PATTERN = Pattern.compile(
            "(?i)(baue?|errichte?|konstruiere?) (?:ein |eine |einen )?(.+?)(?:\\.|$|,)");

    private static final Pattern CRAFT_PATTERN = Pattern.compile(
            "(?i)(crafte?|stelle? her|fertige?) (?:ein |eine |einen )?(.+?)(?:\\.|$|,)");

    private static final Pattern GATHER_PATTERN = Pattern.compile(
            "(?i)(sammle?|hole?|besorge?|beschaffe?) (?:mir )?(.+?)(?:\\.|$|,)");

    /**
     * Group 2 ends right before "trank" or "potion", so "braue einen Heiltrank." gives "Heil".
     */
    private static final Pattern BREW_PATTERN = Pattern.compile(
            "(?i)(braue?|stelle? her) (?:ein |eine |einen )?(.+?)(?:trank|potion)(?:\\.|$|,)");

    /**
     * "Baue eine Lampe mit Redstone." gives group 2 "Lampe mit ", which parseRedstoneType maps to
     * LAMP. The same sentence also matches BUILD_PATTERN, so parseNaturalLanguage returns both a
     * CUSTOM build and a redstone action for it.
     */
    private static final Pattern REDSTONE_PATTERN = Pattern.compile(
            "(?i)(baue?|erstelle?) (?:ein |eine |einen )?(.+?)(?:redstone|mechanik|schaltung)(?:\\.|$|,)");

    /**
     * "Plane ein kleines Haus." gives group 2 "kleines ", which becomes the style of a 7 by 4 by 7
     * PlanHouse.
     */
    private static final Pattern PLAN_PATTERN = Pattern.compile(
            "(?i)(plane?|entwerfe?|designe?) (?:ein |eine |einen )?(.+?)(?:haus|gebäude)(?:\\.|$|,)");

    /**
     * Parse AI response and extract actions
     * First tries JSON parsing, then falls back to natural language
     */
    public static List<CitizenAction> parseActions(String aiResponse, BlockPos citizenPos) {
        List<CitizenAction> actions = new ArrayList<>();
        
        // Try JSON parsing first
        try {
            // Only text that starts with { or [ after trimming is tried as JSON. A top-level array
            // makes getAsJsonObject throw inside parseJsonActions, which then returns an empty
            // list, so such text goes on to the phrase parser.
            if (aiResponse.trim().startsWith("{") || aiResponse.trim().startsWith("[")) {
                actions.addAll(parseJsonActions(aiResponse, citizenPos));
                // JSON that parses but yields no usable action also falls through, so the same
                // text is then scanned as natural language.
                if (!actions.isEmpty()) {
                    LOGGER.info("Parsed {} actions from JSON", actions.size());
                    return actions;
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Not a JSON response, trying natural language parsing");
        }
        
        // Fall back to natural language parsing
        actions.addAll(parseNaturalLanguage(aiResponse, citizenPos));
        
        // If no actions found, just return as chat
        if (actions.isEmpty()) {
            // Because of this fallback, parseActions never returns an empty list.
            actions.add(new ChatAction(aiResponse));
        }
        
        return actions;
    }

    /**
     * Parse structured JSON actions from AI response
     */
    private static List<CitizenAction> parseJsonActions(String json, BlockPos citizenPos) {
        List<CitizenAction> actions = new ArrayList<>();
        
        try {
            JsonElement element = JsonParser.parseString(json);
            JsonObject root = element.getAsJsonObject();
            
            // A root without an "actions" key gives an empty list, not an error.
            if (root.has("actions")) {
                JsonArray actionsArray = root.getAsJsonArray("actions");
                
                for (JsonElement actionElement : actionsArray) {
                    JsonObject actionObj = actionElement.getAsJsonObject();
                    // A missing "type" field throws here, outside parseJsonAction's own catch, so
                    // the outer catch ends the loop and only the actions added before it are
                    // returned. toLowerCase makes type matching case-insensitive.
                    String type = actionObj.get("type").getAsString().toLowerCase();
                    
                    CitizenAction action = parseJsonAction(type, actionObj, citizenPos);
                    if (action != null) {
                        actions.add(action);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error parsing JSON actions", e);
        }
        
        return actions;
    }

    /**
     * Parse a single JSON action object
     */
    private static CitizenAction parseJsonAction(String type, JsonObject obj, BlockPos citizenPos) {
        // A missing required field or a wrong value type throws inside this try and returns null,
        // so only that entry is skipped; unknown types also give null.
        try {
            return switch (type) {
                case "move_to", "move" -> {
                    int x = obj.get("x").getAsInt();
                    int y = obj.get("y").getAsInt();
                    int z = obj.get("z").getAsInt();
                    // Defaults for optional fields: speed 1.0 here, amount 1 and radius 32 for
                    // gathering, the citizen's own coordinates for build and redstone targets,
                    // needs_table true for crafting, and a 7 by 4 by 7 "simple" house for
                    // plan_house.
                    double speed = obj.has("speed") ? obj.get("speed").getAsDouble() : 1.0;
                    yield new CitizenAction.MoveTo(new BlockPos(x, y, z), speed);
                }

                case "gather", "collect" -> {
                    String resource = obj.get("resource").getAsString();
                    int amount = obj.has("amount") ? obj.get("amount").getAsInt() : 1;
                    int radius = obj.has("radius") ? obj.get("radius").getAsInt() : 32;

                    CitizenAction.GatherResource.ResourceType resourceType = parseResourceType(resource);
                    yield new CitizenAction.GatherResource(resourceType, amount, citizenPos, radius);
                }

                case "build" -> {
                    String structure = obj.get("structure").getAsString();
                    int x = obj.has("x") ? obj.get("x").getAsInt() : citizenPos.getX();
                    int y = obj.has("y") ? obj.get("y").getAsInt() : citizenPos.getY();
                    int z = obj.has("z") ? obj.get("z").getAsInt() : citizenPos.getZ();

                    CitizenAction.BuildStructure.StructureType structureType = parseStructureType(structure);
                    yield new CitizenAction.BuildStructure(structureType, new BlockPos(x, y, z), structure);
                }

                case "craft" -> {
                    String item = obj.get("item").getAsString();
                    int amount = obj.has("amount") ? obj.get("amount").getAsInt() : 1;
                    boolean needsTable = obj.has("needs_table") ? obj.get("needs_table").getAsBoolean() : true;

                    // tryParse accepts "stick" or "minecraft:stick" (no namespace means minecraft)
                    // and returns null for invalid characters. "Oak Planks" fails on the capitals
                    // and the space, so the fallback builds minecraft:oak_planks; if that path is
                    // still invalid, fromNamespaceAndPath throws and the catch skips the entry.
                    ResourceLocation itemId = ResourceLocation.tryParse(item);
                    if (itemId == null) {
                        itemId = ResourceLocation.fromNamespaceAndPath("minecraft", item.toLowerCase().replace(" ", "_"));
                    }

                    yield new CitizenAction.CraftItem(itemId, amount, needsTable);
                }

                case "brew" -> {
                    String potion = obj.get("potion").getAsString();
                    int amount = obj.has("amount") ? obj.get("amount").getAsInt() : 1;
                    yield new CitizenAction.BrewPotion(potion, amount);
                }

                case "redstone" -> {
                    String redstoneType = obj.get("contraption").getAsString();
                    int x = obj.has("x") ? obj.get("x").getAsInt() : citizenPos.getX();
                    int y = obj.has("y") ? obj.get("y").getAsInt() : citizenPos.getY();
                    int z = obj.has("z") ? obj.get("z").getAsInt() : citizenPos.getZ();

                    CitizenAction.BuildRedstone.RedstoneType redType = parseRedstoneType(redstoneType);
                    yield new CitizenAction.BuildRedstone(redType, new BlockPos(x, y, z));
                }

                case "plan_house" -> {
                    int width = obj.has("width") ? obj.get("width").getAsInt() : 7;
                    int height = obj.has("height") ? obj.get("height").getAsInt() : 4;
                    int depth = obj.has("depth") ? obj.get("depth").getAsInt() : 7;
                    String style = obj.has("style") ? obj.get("style").getAsString() : "simple";
                    yield new CitizenAction.PlanHouse(width, height, depth, style);
                }

                default -> null;
            };
        } catch (Exception e) {
            LOGGER.error("Error parsing action type: " + type, e);
            return null;
        }
    }

    /**
     * Parse natural language commands
     */
    private static List<CitizenAction> parseNaturalLanguage(String text, BlockPos citizenPos) {
        List<CitizenAction> actions = new ArrayList<>();

        // Move command
        Matcher moveMatcher = MOVE_PATTERN.matcher(text);
        // Each pattern is tried on the whole text with a single find, so one text can give several
        // actions, at most one of each kind, in the order move, build, craft, gather, brew,
        // redstone, plan.
        if (moveMatcher.find()) {
            String destination = moveMatcher.group(2);
            LOGGER.info("Detected move command to: {}", destination);
            // Placeholder - would need to resolve destination name to BlockPos
            actions.add(new CitizenAction.MoveTo(citizenPos.offset(10, 0, 10), 1.0));
        }

        // Build command
        Matcher buildMatcher = BUILD_PATTERN.matcher(text);
        if (buildMatcher.find()) {
            String structure = buildMatcher.group(2);
            LOGGER.info("Detected build command: {}", structure);
            CitizenAction.BuildStructure.StructureType type = parseStructureType(structure);
            // Build targets sit 5 blocks along x and z from the citizen; redstone builds below use
            // 3.
            actions.add(new CitizenAction.BuildStructure(type, citizenPos.offset(5, 0, 5), structure));
        }

        // Craft command
        Matcher craftMatcher = CRAFT_PATTERN.matcher(text);
        if (craftMatcher.find()) {
            String item = craftMatcher.group(2);
            LOGGER.info("Detected craft command: {}", item);
            // Names with characters other than spaces that are not allowed in a path give no
            // craft action.
            ResourceLocation itemId = ResourceLocation.tryBuild("minecraft", item.toLowerCase().replace(" ", "_"));
            // The name always goes under the minecraft namespace, and a colon is not valid in a
            // path, so "crafte minecraft:stick" gives no craft action.
            if (itemId != null) {
                actions.add(new CitizenAction.CraftItem(itemId, 1, true));
            }
        }

        // Gather command
        Matcher gatherMatcher = GATHER_PATTERN.matcher(text);
        if (gatherMatcher.find()) {
            String resource = gatherMatcher.group(2);
            LOGGER.info("Detected gather command: {}", resource);
            CitizenAction.GatherResource.ResourceType type = parseResourceType(resource);
            // Phrase-based gathering always asks for 10 units within radius 32 around the citizen.
            actions.add(new CitizenAction.GatherResource(type, 10, citizenPos, 32));
        }

        // Brew command
        Matcher brewMatcher = BREW_PATTERN.matcher(text);
        if (brewMatcher.find()) {
            String potion = brewMatcher.group(2);
            LOGGER.info("Detected brew command: {}", potion);
            actions.add(new CitizenAction.BrewPotion(potion, 1));
        }

        // Redstone command
        Matcher redstoneMatcher = REDSTONE_PATTERN.matcher(text);
        if (redstoneMatcher.find()) {
            String contraption = redstoneMatcher.group(2);
            LOGGER.info("Detected redstone command: {}", contraption);
            CitizenAction.BuildRedstone.RedstoneType type = parseRedstoneType(contraption);
            actions.add(new CitizenAction.BuildRedstone(type, citizenPos.offset(3, 0, 3)));
        }

        // Plan house command
        Matcher planMatcher = PLAN_PATTERN.matcher(text);
        if (planMatcher.find()) {
            String building = planMatcher.group(2);
            LOGGER.info("Detected plan command: {}", building);
            // The captured words before "haus" or "gebäude" become the style, while the size is
            // fixed at 7, 4, 7.
            actions.add(new CitizenAction.PlanHouse(7, 4, 7, building));
        }

        return actions;
    }

    /**
     * Parse user text commands in German
     * This is useful for processing player chat commands directly
     */
    public static List<CitizenAction> parseCommandsFromUserText(String text, BlockPos citizenPos) {
        // Runs only the phrase step of parseActions, without the JSON attempt or the ChatAction
        // fallback, so it returns an empty list when nothing matches.
        return parseNaturalLanguage(text, citizenPos);
    }

    /**
     * Parse resource type from text
     */
    private static CitizenAction.GatherResource.ResourceType parseResourceType(String resource) {
        // Spaces become underscores so multi-word names can equal enum names. Enum values are
        // checked in declaration order, and the first whose lowercase name occurs in the text
        // wins; if none does, WOOD is returned.
        String normalized = resource.toLowerCase().replace(" ", "_");
        
        for (CitizenAction.GatherResource.ResourceType type : CitizenAction.GatherResource.ResourceType.values()) {
            if (type.name().toLowerCase().equals(normalized) || 
                normalized.contains(type.name().toLowerCase())) {
                return type;
            }
        }
        
        // Default fallback
        return CitizenAction.GatherResource.ResourceType.WOOD;
    }

    /**
     * Parse structure type from text
     */
    private static CitizenAction.BuildStructure.StructureType parseStructureType(String structure) {
        // Checks run in this order and the first hit wins, so "farmhaus" becomes HOUSE, not FARM.
        // Text with none of these German or English keywords gives CUSTOM.
        String normalized = structure.toLowerCase();
        
        if (normalized.contains("haus") || normalized.contains("house")) {
            return CitizenAction.BuildStructure.StructureType.HOUSE;
        } else if (normalized.contains("scheune") || normalized.contains("barn")) {
            return CitizenAction.BuildStructure.StructureType.BARN;
        } else if (normalized.contains("turm") || normalized.contains("tower")) {
            return CitizenAction.BuildStructure.StructureType.TOWER;
        } else if (normalized.contains("mauer") || normalized.contains("wall")) {
            return CitizenAction.BuildStructure.StructureType.WALL;
        } else if (normalized.contains("brücke") || normalized.contains("bridge")) {
            return CitizenAction.BuildStructure.StructureType.BRIDGE;
        } else if (normalized.contains("farm")) {
            return CitizenAction.BuildStructure.StructureType.FARM;
        } else if (normalized.contains("mine") || normalized.contains("bergwerk")) {
            return CitizenAction.BuildStructure.StructureType.MINE;
        }
        
        return CitizenAction.BuildStructure.StructureType.CUSTOM;
    }

    /**
     * Parse redstone type from text
     */
    private static CitizenAction.BuildRedstone.RedstoneType parseRedstoneType(String contraption) {
        // "piston door" contains "door" and so returns DOOR; PISTON_DOOR is only reached for text
        // with "piston" but neither "tür" nor "door". Likewise "Lichtuhr" gives LAMP before the
        // clock check.
        String normalized = contraption.toLowerCase();
        
        if (normalized.contains("tür") || normalized.contains("door")) {
            return CitizenAction.BuildRedstone.RedstoneType.DOOR;
        } else if (normalized.contains("lampe") || normalized.contains("lamp") || normalized.contains("licht")) {
            return CitizenAction.BuildRedstone.RedstoneType.LAMP;
        } else if (normalized.contains("piston")) {
            return CitizenAction.BuildRedstone.RedstoneType.PISTON_DOOR;
        } else if (normalized.contains("farm")) {
            return CitizenAction.BuildRedstone.RedstoneType.FARM;
        } else if (normalized.contains("falle") || normalized.contains("trap")) {
            return CitizenAction.BuildRedstone.RedstoneType.TRAP;
        } else if (normalized.contains("clock") || normalized.contains("uhr")) {
            return CitizenAction.BuildRedstone.RedstoneType.CLOCK;
        }
        
        return CitizenAction.BuildRedstone.RedstoneType.CUSTOM;
    }

    /**
     * Chat-only action (no actual task)
     */
    public static class ChatAction extends CitizenAction {
        private final String message;

        /**
         * Tagged ActionType.CHAT and holding the whole unparsed text given to parseActions.
         */
        public ChatAction(String message) {
            super(ActionType.CHAT);
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
