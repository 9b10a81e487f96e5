/*
 * Reads a saved HTML page named servers.html from the working directory, takes the body of the
 * first matching JSON script block and parses it with Gson. A recursive walk then collects the
 * qualifying row objects in the order it meets them, and main prints how many there are, followed
 * by the title, text and eventName of each. If no script block matches, nothing is printed.
 */
package com.fenravan.iv;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestJson {
    public static void main(String[] args) throws Exception {
        String html = Files.readString(Path.of("servers.html"));
        // DOTALL lets the lazy group span line breaks, and the lazy quantifier stops at the first
        // closing script tag, so only that one block's body is captured.
        Pattern pattern = Pattern.compile("<script type=\"application/json\" id=\"wix-warmup-data\">(.*?)</script>", Pattern.DOTALL);
        Matcher m = pattern.matcher(html);
        if (m.find()) {
            String jsonStr = m.group(1);
            // Parse errors, or a JSON root that is not an object, throw and end main.
            JsonObject root = JsonParser.parseString(jsonStr).getAsJsonObject();
            List<JsonObject> rows = new ArrayList<>();
            findServerRowsInJson(root, rows);
            System.out.println("Found rows: " + rows.size());
            for (JsonObject row : rows) {
                System.out.println("Server: " + getAsStringSafe(row, "title") + " IP: " + getAsStringSafe(row, "text") + " EventName: " + getAsStringSafe(row, "eventName"));
            }
        }
    }

    /**
     * Depth-first walk. Inside an object, an array under the key "rows" is scanned for row objects
     * but not searched any deeper. Every other value is recursed into, and primitives and nulls
     * are ignored.
     */
    private static void findServerRowsInJson(JsonElement element, List<JsonObject> entries) {
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                // A "rows" key whose value is not an array falls through to the else branch and is
                // searched like any other value.
                if ("rows".equals(entry.getKey()) && entry.getValue().isJsonArray()) {
                    for (JsonElement arrEl : entry.getValue().getAsJsonArray()) {
                        if (arrEl.isJsonObject()) {
                            JsonObject row = arrEl.getAsJsonObject();
                            // eventName must be present but may be blank or null; only title and
                            // text are required to be non-blank.
                            if (row.has("title") && row.has("text") && row.has("eventName")) {
                                String serverName = getAsStringSafe(row, "title");
                                String ip = getAsStringSafe(row, "text");
                                if (!serverName.isBlank() && !ip.isBlank()) {
                                    entries.add(row);
                                }
                            }
                        }
                    }
                } else {
                    findServerRowsInJson(entry.getValue(), entries);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement arrEl : element.getAsJsonArray()) {
                findServerRowsInJson(arrEl, entries);
            }
        }
    }

    /**
     * Returns the trimmed string, or "" when the key is missing or JSON null; a nested object
     * value makes getAsString throw.
     */
    private static String getAsStringSafe(JsonObject obj, String key) {
        if (obj.has(key) && !obj.get(key).isJsonNull()) {
            return obj.get(key).getAsString().trim();
        }
        return "";
    }
}
