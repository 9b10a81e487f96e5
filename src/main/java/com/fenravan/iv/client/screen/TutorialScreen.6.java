package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;

public class TutorialScreen extends Screen {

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

    // ========================================
    // Minimap Content
    // ========================================

    private List<ContentLine> getMinimapContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.0"), true, false));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.2"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.4")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.9"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.11"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.13")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.minimap.16"), true));

        return lines;
    }

    // ========================================
    // Country Seller Content
    // ========================================

    private List<ContentLine> getCountrySellerContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.2")));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.3")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.5"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.10"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.country_seller.12"), false, true));

        return lines;
    }

    // ========================================
    // Rental Citizen Content
    // ========================================

    private List<ContentLine> getRentalCitizenContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.2")));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.4"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.7"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.9"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.rental_citizen.12"), true));

        return lines;
    }

    // ========================================
    // Town Hall Content
    // ========================================

    private List<ContentLine> getTownHallContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.2"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.3"), false, true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.10"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.13"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.15"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.18"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.20"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.22"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.26"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.28"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.30"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.31"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.town_hall.32"), true));

        return lines;
    }

    // ========================================
    // First Buildings Content
    // ========================================

    private List<ContentLine> getFirstBuildingsContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.2"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.5"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.8"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.10"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.17"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.22"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.first_buildings.24"), false, true));

        return lines;
    }

    // ========================================
    // Chunk Ownership Content
    // ========================================

    private List<ContentLine> getChunkOwnershipContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.2"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.4"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.5"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.6"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.8"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.10"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.16"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.chunk_ownership.18"), false, true));

        return lines;
    }

    // ========================================
    // Recruit Content
    // ========================================

    private List<ContentLine> getRecruitContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.2"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.3"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.4"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.5"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.7"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.17"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.19"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.22"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.23"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.24"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.25"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.26"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.27"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.28"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.29"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.30"), true));
        lines.add(new ContentLine(""));

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.32"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.33"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.34"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.35"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.36"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.recruit.37"), true));

        return lines;
    }

    // ========================================
    // Farmer Content
    // ========================================

    private List<ContentLine> getFarmerContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.2"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.3"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.5"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.11"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.12"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.13"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.14"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.15"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.17"), false, true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.farmer.18"), false, true));

        return lines;
    }

    // ========================================
    // Lumberjack Content
    // ========================================

    private List<ContentLine> getLumberjackContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.2"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.3"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.5"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.9"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.10"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.11"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.lumberjack.13"), false, true));

        return lines;
    }

    // ========================================
    // Miner Content
    // ========================================

    private List<ContentLine> getMinerContent() {
        List<ContentLine> lines = new ArrayList<>();

        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.0"), true, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.2"), false, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.3"), false, false));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.5"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.6"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.7"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.8"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.9"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.11"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.12"), 1));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.14"), true, false));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.15"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.16"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.17"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.18"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.19"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.20"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.21"), true));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.22"), true));
        lines.add(new ContentLine(""));
        lines.add(new ContentLine(t("tutorial.intelligentvillagers.content.miner.24"), false, true));

        return lines;
    }

}
