package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser für Koordinaten und Blueprint-Daten aus natürlicher Chat-Sprache.
 * Unterstützt verschiedene Formate.
 */
public class ChatCoordinateParser {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatCoordinateParser.class);
    
    // Regex-Patterns für verschiedene Koordinaten-Formate
    
    // Format 1: "0 0 0" oder "x y z"
    private static final Pattern SIMPLE_COORDS = Pattern.compile(
        "(?:^|\\s)([-]?\\d+)\\s+([-]?\\d+)\\s+([-]?\\d+)(?=\\s|$)"
    );
    
    // Format 2: "[x, y, z]" oder "[x y z]"
    private static final Pattern BRACKET_COORDS = Pattern.compile(
        "\\[([-]?\\d+)[,\\s]+([-]?\\d+)[,\\s]+([-]?\\d+)\\]"
    );
    
    // Format 3: "X: ... Y: ... Z: ..." oder ähnlich
    private static final Pattern LABELED_COORDS = Pattern.compile(
        "(?:X|x)[:\\s]+([-]?\\d+).*?(?:Y|y)[:\\s]+([-]?\\d+).*?(?:Z|z)[:\\s]+([-]?\\d+)"
    );
    
    // Format 4: Tabellenzeile (z.B. "2 | gray_stained_glass | 0 | 5 | -5")
    // Erfasst: blockName | X | Y | Z
    private static final Pattern TABLE_ROW = Pattern.compile(
        "\\d+\\s*\\|\\s*([^|]+)\\s*\\|\\s*([-]?\\d+)\\s*\\|\\s*([-]?\\d+)\\s*\\|\\s*([-]?\\d+)"
    );
    
    /**
     * Extrahiert Koordinaten aus einem Nachrichtentext.
     * Die Formate werden der Reihe nach probiert; das erste Format mit Treffern liefert das Ergebnis.
     * @param text Der Text mit Koordinaten
     * @return Liste der gefundenen BlockPos
     */
    public static List<BlockPos> parseAllCoordinates(String text) {
        List<BlockPos> coordinates = new ArrayList<>();
        
        if (text == null || text.isEmpty()) {
            return coordinates;
        }
        
        // The order matters because the first format with any match wins. Table rows fail the
        // simple pattern because pipes separate the numbers, so they fall through to the table
        // parser.
        coordinates.addAll(parseSimpleFormat(text));
        if (!coordinates.isEmpty()) {
            return coordinates;
        }
        
        coordinates.addAll(parseBracketFormat(text));
        if (!coordinates.isEmpty()) {
            return coordinates;
        }
        
        coordinates.addAll(parseLabeledFormat(text));
        if (!coordinates.isEmpty()) {
            return coordinates;
        }
        
        coordinates.addAll(parseTableFormat(text));
        
        return coordinates;
    }
    
    /**
     * Format 1: "0 0 0" oder "x y z"
     */
    private static List<BlockPos> parseSimpleFormat(String text) {
        List<BlockPos> results = new ArrayList<>();
        Matcher matcher = SIMPLE_COORDS.matcher(text);
        
        // The pattern only looks ahead at the whitespace after a match, so in "1 2 3 4 5 6"
        // both (1,2,3) and (4,5,6) are found.
        while (matcher.find()) {
            try {
                // Digits beyond the int range make parseInt throw; that match is logged and
                // skipped.
                int x = Integer.parseInt(matcher.group(1));
                int y = Integer.parseInt(matcher.group(2));
                int z = Integer.parseInt(matcher.group(3));
                results.add(new BlockPos(x, y, z));
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse simple coordinate format", e);
            }
        }
        
        return results;
    }
    
    /**
     * Format 2: "[x, y, z]" oder "[x y z]"
     */
    private static List<BlockPos> parseBracketFormat(String text) {
        List<BlockPos> results = new ArrayList<>();
        Matcher matcher = BRACKET_COORDS.matcher(text);
        
        // The bracket pattern allows an optional minus sign, so negative values inside brackets
        // match here too.
        while (matcher.find()) {
            try {
                int x = Integer.parseInt(matcher.group(1));
                int y = Integer.parseInt(matcher.group(2));
                int z = Integer.parseInt(matcher.group(3));
                results.add(new BlockPos(x, y, z));
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse bracket coordinate format", e);
            }
        }
        
        return results;
    }
    
    /**
     * Format 3: "X: ... Y: ... Z: ..." oder ähnlich
     */
    private static List<BlockPos> parseLabeledFormat(String text) {
        List<BlockPos> results = new ArrayList<>();
        Matcher matcher = LABELED_COORDS.matcher(text);
        
        // The lazy .*? gaps let text sit between the labels. The matching is case-insensitive only
        // for X, Y and Z themselves.
        while (matcher.find()) {
            try {
                int x = Integer.parseInt(matcher.group(1));
                int y = Integer.parseInt(matcher.group(2));
                int z = Integer.parseInt(matcher.group(3));
                results.add(new BlockPos(x, y, z));
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse labeled coordinate format", e);
            }
        }
        
        return results;
    }
    
    /**
     * Format 4: Tabellenzeile (z.B. "2 | gray_stained_glass | 0 | 5 | -5")
     * Die drei Zahlen nach dem BlockNamen werden als X, Y und Z verwendet.
     */
    private static List<BlockPos> parseTableFormat(String text) {
        List<BlockPos> results = new ArrayList<>();
        Matcher matcher = TABLE_ROW.matcher(text);
        
        while (matcher.find()) {
            try {
                // Group 1 is the block name, and the leading row number is not captured, so the
                // coordinates are groups 2 to 4.
                int x = Integer.parseInt(matcher.group(2));
                int y = Integer.parseInt(matcher.group(3));
                int z = Integer.parseInt(matcher.group(4));
                results.add(new BlockPos(x, y, z));
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse table row coordinate format", e);
            }
        }
        
        return results;
    }
    
    /**
     * Extrahiert BlockNamen aus Tabellen-Zeilen (Format: "1 | blockName | X | Y | Z")
     * @param text Der Text mit Tabellen-Zeilen
     * @return Liste der BlockNamen
     */
    public static List<String> parseBlockNames(String text) {
        List<String> names = new ArrayList<>();
        Matcher matcher = TABLE_ROW.matcher(text);
        
        while (matcher.find()) {
            try {
                String blockName = matcher.group(1).trim();
                // A lone "-" counts as an empty cell and is skipped, so this list can be shorter
                // than the coordinate list for the same text.
                if (!blockName.isEmpty() && !blockName.equals("-")) {
                    names.add(blockName);
                }
            } catch (Exception e) {
                LOGGER.debug("Failed to parse block name from table", e);
            }
        }
        
        return names;
    }
    
    /**
     * Prüft, ob eine Nachricht mindestens eine Koordinate enthält
     */
    public static boolean containsCoordinates(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // This uses the same patterns as parseAllCoordinates, so true here means that call returns
        // at least one position, apart from ints that are out of range.
        return SIMPLE_COORDS.matcher(text).find() ||
               BRACKET_COORDS.matcher(text).find() ||
               LABELED_COORDS.matcher(text).find() ||
               TABLE_ROW.matcher(text).find();
    }
    
    /**
     * Extrahiert Gebäudetyp aus der Nachricht
     * Patterns: Name in doppelten oder einfachen Anführungszeichen
     */
    public static String extractBuildType(String text) {
        if (text == null || text.isEmpty()) {
            return "structure";
        }
        
        // Pattern: zwischen Anführungszeichen
        Pattern doubleQuotes = Pattern.compile("\"([^\"]+)\"");
        Matcher matcher = doubleQuotes.matcher(text);
        if (matcher.find()) {
            String buildName = matcher.group(1).trim();
            if (!buildName.isEmpty()) {
                return buildName;
            }
        }
        
        // Pattern: zwischen Single-Quotes
        Pattern singleQuotes = Pattern.compile("'([^']+)'");
        matcher = singleQuotes.matcher(text);
        if (matcher.find()) {
            String buildName = matcher.group(1).trim();
            if (!buildName.isEmpty()) {
                return buildName;
            }
        }
        
        // Default: "structure"
        return "structure";
    }
    
    /**
     * Berechnet Bounding-Box-Dimensionen
     */
    public static int[] calculateBounds(List<BlockPos> coordinates) {
        // An empty list returns null, so callers must check the result. A null list throws here.
        if (coordinates.isEmpty()) {
            return null;
        }
        
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        
        for (BlockPos pos : coordinates) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        
        // Sizes are inclusive. For example, x from -2 to 3 gives 6 blocks.
        return new int[]{
            maxX - minX + 1,
            maxY - minY + 1,
            maxZ - minZ + 1
        };
    }
}
