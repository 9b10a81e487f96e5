/*
 * Compares required item counts against available stock and returns, for each item, how many units
 * are still short.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.HashMap;
import java.util.Map;

public class ResourceCalculator {
    public static Map<String, Integer> getMissingResources(Map<String, Integer> required, Map<String, Integer> available) {
        Map<String, Integer> missing = new HashMap<>();
        
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            String item = entry.getKey();
            int req = entry.getValue();
            // An item missing from the available map counts as zero.
            int have = available.getOrDefault(item, 0);
            
            // Items with enough stock get no entry, so an empty result means everything is
            // covered; e.g. 10 required and 4 held records 6.
            if (have < req) {
                missing.put(item, req - have);
            }
        }
        
        return missing;
    }
}
