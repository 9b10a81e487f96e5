/*
 * Completes an advancement for one player by awarding every criterion still remaining in its
 * progress. An id that the server's advancement registry does not know is ignored.
 */
package com.fenravan.iv.util;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class AdvancementUtils {
    private AdvancementUtils() {}

    public static void grant(ServerPlayer sp, String id){
        AdvancementHolder adv = sp.server.getAdvancements().get(ResourceLocation.parse(id));
        if (adv == null) return;
        AdvancementProgress prog = sp.getAdvancements().getOrStartProgress(adv);
        // An already-complete advancement has no remaining criteria, so nothing is awarded again.
        for (String crit : prog.getRemainingCriteria()) {
            sp.getAdvancements().award(adv, crit);
        }
    }
}
