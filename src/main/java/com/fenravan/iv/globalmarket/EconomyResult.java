package com.fenravan.iv.globalmarket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Answer of an online economy call. Balances are -1 when the answer reports none.
 */
public record EconomyResult(boolean ok, String code, String message, long cashBalance, long bankBalance, JsonObject raw) {

    public static EconomyResult fail(String code, String message) {
        return new EconomyResult(false, code, message == null ? "" : message, -1L, -1L, null);
    }

    /** Reads ok/success, code/error, message and the cash and bank balances of a backend answer. */
    public static EconomyResult fromJson(JsonObject json) {
        if (json == null) return fail("NO_RESPONSE", "Backend antwortet nicht.");
        boolean ok = bool(json, "ok") || bool(json, "success");
        String code = text(json, "code", text(json, "error", ok ? "OK" : "FAILED"));
        JsonObject wallet = json.has("wallet") && json.get("wallet").isJsonObject() ? json.getAsJsonObject("wallet") : json;
        long cash = number(wallet, "cashBalance", number(wallet, "cash", number(json, "balance", -1L)));
        long bank = number(wallet, "bankBalance", number(wallet, "bank", -1L));
        return new EconomyResult(ok, code, text(json, "message", ""), cash, bank, json);
    }

    private static boolean bool(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static String text(JsonObject json, String key, String fallback) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    private static long number(JsonObject json, String key, long fallback) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : fallback;
    }
}
