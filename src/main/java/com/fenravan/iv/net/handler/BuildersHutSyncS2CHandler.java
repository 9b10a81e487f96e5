/*
 * Applies a builders hut sync packet on the client. It replaces the open builders hut screen's
 * builder list and active project list with fresh lists built from the packet. Nothing happens if
 * no builders hut screen is open or if the screen's menu position differs from the packet's hut
 * position. A reply for another hut therefore never overwrites what is shown.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.screen.BuildersHutScreen;
import com.fenravan.iv.net.s2c.buildershut.BuildersHutSyncS2C;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class BuildersHutSyncS2CHandler {
    
    public static void handlePacket(final BuildersHutSyncS2C packet, final IPayloadContext context) {
        // Queued onto the client thread because it writes screen fields that are read there.
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            Screen currentScreen = mc.screen;
            
            if (currentScreen instanceof BuildersHutScreen screen) {
                // Verify this is for the correct hut
                if (screen.getMenuPos().equals(packet.hutPos())) {
                    // Update builders data
                    screen.builders = new ArrayList<>();
                    for (BuildersHutSyncS2C.BuilderInfo info : packet.builders()) {
                        screen.builders.add(new BuildersHutScreen.BuilderData(
                            info.name(),
                            info.uuid(),
                            info.taskName(),
                            info.progress()
                        ));
                    }
                    
                    // Update projects data with missing resources
                    screen.activeProjects = new ArrayList<>();
                    for (BuildersHutSyncS2C.ProjectInfo info : packet.projects()) {
                        BuildersHutScreen.ProjectData projectData = new BuildersHutScreen.ProjectData(
                            info.projectId(),
                            info.blueprintName(),
                            info.location(),
                            info.status(),
                            info.progress(),
                            info.completedBlocks(),
                            info.totalBlocks(),
                            info.assignedBuilders()
                        );
                        
                        // Add assigned builder IDs
                        projectData.assignedBuilderIds.addAll(info.assignedBuilderIds());
                        
                        // Add missing materials
                        projectData.materials.putAll(info.materials());
                        
                        screen.activeProjects.add(projectData);
                    }
                }
            }
        });
    }
}
