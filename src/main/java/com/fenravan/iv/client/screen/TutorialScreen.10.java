package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;

public class TutorialScreen extends Screen {

    // ==================== Data Structures ====================

    private static class ContentLine {
        final String text;
        final boolean isHeader;
        final boolean isHighlight;
        final boolean isBullet;
        final int indent;

        ContentLine(String text) {
            this(text, false, false, false, 0);
        }

        ContentLine(String text, boolean isBullet) {
            this(text, false, false, isBullet, 0);
        }

        ContentLine(String text, int indent) {
            this(text, false, false, false, indent);
        }

        ContentLine(String text, boolean isHeader, boolean isHighlight) {
            this(text, isHeader, isHighlight, false, 0);
        }

        ContentLine(String text, boolean isHeader, boolean isHighlight, boolean isBullet, int indent) {
            this.text = text;
            this.isHeader = isHeader;
            this.isHighlight = isHighlight;
            this.isBullet = isBullet;
            this.indent = indent;
        }
    }

    // ==================== Content: Soldier Request ====================

    private List<ContentLine> getSoldierRequestContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.4"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.6"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.10"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.11"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.12"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.14"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.16"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.soldier_request.19"), true));

        return c;
    }

    // ==================== Content: War Score ====================

    private List<ContentLine> getWarScoreContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.2"), false, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.3"), false, false));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.5"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.8"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.10"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.12"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.16"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.18"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.20"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.war_score.21"), true));

        return c;
    }

    // ==================== Content: Raid System ====================

    private List<ContentLine> getRaidSystemContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.5"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.7"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.11"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.12"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.13"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.15"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.17"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.20"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.21"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.23"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.24"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.25"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.26"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.raid_system.27"), true));

        return c;
    }

    // ==================== Content: Occupation ====================

    private List<ContentLine> getOccupationContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.2"), false, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.3"), false, false));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.5"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.7"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.9"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.10"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.12"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.13"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.14"), false, true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.16"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.occupation.20"), true));

        return c;
    }

    // ==================== Content: Military Camp ====================

    private List<ContentLine> getMilitaryCampContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.2"), false, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.3"), false, false));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.5"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.7"), 1));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.9"), 1));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.11"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.12"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.15"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.17"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.military_camp.20"), true));

        return c;
    }

    // ==================== Content: Handcuffs ====================

    private List<ContentLine> getHandcuffsContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.5"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.7"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.11"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.13"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.16"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.17"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.19"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.handcuffs.20"), false, true));

        return c;
    }

    // ==================== Content: Wanted Board ====================

    private List<ContentLine> getWantedBoardContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.5"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.7"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.10"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.12"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.wanted_board.16"), true));

        return c;
    }

    // ==================== Content: Fire Registry ====================

    private List<ContentLine> getFireRegistryContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.4"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.6"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.9"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.11"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.12"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.14"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.16"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.17"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.fire_registry.19"), true));

        return c;
    }

    // ==================== Content: Drawbridge ====================

    private List<ContentLine> getDrawbridgeContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.5"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.7"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.10"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.11"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.13"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.15"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.16"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.18"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.19"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.20"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.21"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.drawbridge.23"), false, true));

        return c;
    }

    // ==================== Content: Camera System ====================

    private List<ContentLine> getCameraSystemContent() {
        List<ContentLine> c = new ArrayList<>();

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.0"), true, false));
        c.add(new ContentLine(""));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.2"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.3"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.4"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.5"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.7"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.8"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.9"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.10"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.12"), true, false));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.13"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.14"), true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.15"), true));
        c.add(new ContentLine(""));

        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.17"), false, true));
        c.add(new ContentLine(t("tutorial.intelligentvillagers.content.camera_system.18"), false, true));

        return c;
    }

}
