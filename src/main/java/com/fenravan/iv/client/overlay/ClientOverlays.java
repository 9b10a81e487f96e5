/*
 * Client-side particle overlays fed by server packets: the two handlers store warehouse bounds,
 * bin and bed positions, or transporter routes in static fields and set a game-time deadline from
 * the client level. clientTick, called once per client tick, draws particles on every second tick
 * until that deadline passes, then hides the warehouse overlay or clears all routes. If no client
 * level exists when a handler runs, its deadline keeps its previous value.
 */
package com.fenravan.iv.client.overlay;

import com.fenravan.iv.net.s2c.transporter.TransporterRoutesS2C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;

public class ClientOverlays {
    public static class OverlayEntry { public final BlockPos pos; public final String text; public final int color; public OverlayEntry(BlockPos p, String t, int c){pos=p; text=t; color=c;} }

    private static boolean showWarehouse = false;
    private static BlockPos whPos = null;
    private static BlockPos min = null, max = null;
    private static final List<BlockPos> binList = new ArrayList<>();
    private static final List<BlockPos> bedList = new ArrayList<>();
    /**
     * Game time after which the warehouse overlay is switched off; it starts at 0.
     */
    private static long untilTick = 0;

    private static final Map<Integer, List<TransporterRoutesS2C.RouteDTO>> tRoutes = new HashMap<>();
    /**
     * One deadline shared by all transporter ids, so a packet for any id extends the display of
     * every stored route.
     */
    private static long tUntil = 0;

    public static void handleWarehouseOverlay(BlockPos pos, long minPos, long maxPos, List<Long> bins, List<Long> beds, boolean toggle) {
        // With toggle set, a second identical packet hides the overlay, but the positions below
        // are still replaced.
        if (toggle) showWarehouse = !showWarehouse; else showWarehouse = true;
        whPos = pos;
        // A packed value of 0 is taken to mean no corner, and the box is only drawn when both
        // corners are present.
        min = (minPos==0?null:BlockPos.of(minPos));
        max = (maxPos==0?null:BlockPos.of(maxPos));
        binList.clear(); if (bins!=null) for (Long l : bins) if(l!=null) binList.add(BlockPos.of(l));
        bedList.clear(); if (beds!=null) for (Long l : beds) if(l!=null) bedList.add(BlockPos.of(l));
        Level lvl = getClientLevel();
        // The overlay lasts 300 game ticks from receipt.
        if (lvl!=null) untilTick = lvl.getGameTime() + 300;
    }

    public static void handleTransporterOverlay(int id, List<TransporterRoutesS2C.RouteDTO> routes) {
        // Routes replace any earlier list for the same id; null is stored as an empty list so
        // clientTick can iterate without a check.
        tRoutes.put(id, routes==null? Collections.emptyList(): routes);
        Level lvl = getClientLevel();
        if (lvl!=null) tUntil = lvl.getGameTime() + 240;
    }

    private static int particleTickCounter = 0;

    public static void clientTick() {
        Level lvl = getClientLevel();
        if (lvl == null) return;

        particleTickCounter++;
        // Even counter values only, which halves particle output.
        boolean spawnParticles = (particleTickCounter % 2 == 0); // Spawn particles every 2 ticks

        if (showWarehouse) {
            // The comparison is strict, so particles still spawn on the tick equal to untilTick.
            if (lvl.getGameTime() > untilTick) {
                showWarehouse = false;
            } else if (spawnParticles) {
                if (min!=null && max!=null) spawnBox(lvl, min, max);
                for (BlockPos p : binList) lvl.addParticle(ParticleTypes.HAPPY_VILLAGER, p.getX()+0.5, p.getY()+1.1, p.getZ()+0.5, 0,0,0);
                for (BlockPos p : bedList) lvl.addParticle(ParticleTypes.NOTE, p.getX()+0.5, p.getY()+0.3, p.getZ()+0.5, 0,0,0);
            }
        }

        if (!tRoutes.isEmpty()) {
            if (lvl.getGameTime() > tUntil) {
                tRoutes.clear();
            } else if (spawnParticles) {
                for (var e : tRoutes.entrySet()) {
                    for (TransporterRoutesS2C.RouteDTO r : e.getValue()) {
                        if (r==null) continue;
                        if (r.src!=null) lvl.addParticle(ParticleTypes.FLAME, r.src.getX()+0.5, r.src.getY()+1.1, r.src.getZ()+0.5, 0,0,0);
                        if (r.dst!=null) lvl.addParticle(ParticleTypes.SOUL_FIRE_FLAME, r.dst.getX()+0.5, r.dst.getY()+1.1, r.dst.getZ()+0.5, 0,0,0);
                        if (r.src!=null && r.dst!=null) {
                            double dx = r.dst.getX()-r.src.getX();
                            double dy = r.dst.getY()-r.src.getY();
                            double dz = r.dst.getZ()-r.src.getZ();
                            // i runs from 1 to 11, giving 11 interior points with both endpoints
                            // excluded, since they get their own particles; for dx = 24 these fall
                            // every 2 blocks. Interior points sit at +0.5 in y while the endpoints
                            // use +1.1.
                            int steps = 12;
                            for (int i=1;i<steps;i++) {
                                double px = r.src.getX()+0.5 + dx * i/steps;
                                double py = r.src.getY()+0.5 + dy * i/steps;
                                double pz = r.src.getZ()+0.5 + dz * i/steps;
                                lvl.addParticle(ParticleTypes.SMALL_FLAME, px, py, pz, 0,0,0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each step equals the full span of its axis, so each loop only visits the minimum and
     * maximum. For x from 0 to 10 the step is 10, giving x = 0 and 10. All three loop pairs
     * therefore emit the same eight corners, each one three times. A zero span is forced to a step
     * of 1, so that axis yields a single value.
     */
    private static void spawnBox(Level lvl, BlockPos a, BlockPos b) {
        if (lvl==null || a==null || b==null) return;
        int x1 = Math.min(a.getX(), b.getX()), y1 = Math.min(a.getY(), b.getY()), z1 = Math.min(a.getZ(), b.getZ());
        int x2 = Math.max(a.getX(), b.getX()), y2 = Math.max(a.getY(), b.getY()), z2 = Math.max(a.getZ(), b.getZ());
        int sx = Math.max(1, (x2-x1)), sy = Math.max(1, (y2-y1)), sz = Math.max(1, (z2-z1));
        for (int x = x1; x <= x2; x += sx) {
            for (int y = y1; y <= y2; y += sy) {
                lvl.addParticle(ParticleTypes.END_ROD, x+0.5, y+0.5, z1+0.5, 0,0,0);
                lvl.addParticle(ParticleTypes.END_ROD, x+0.5, y+0.5, z2+0.5, 0,0,0);
            }
        }
        for (int z = z1; z <= z2; z += sz) {
            for (int y = y1; y <= y2; y += sy) {
                lvl.addParticle(ParticleTypes.END_ROD, x1+0.5, y+0.5, z+0.5, 0,0,0);
                lvl.addParticle(ParticleTypes.END_ROD, x2+0.5, y+0.5, z+0.5, 0,0,0);
            }
        }
        for (int x = x1; x <= x2; x += sx) {
            for (int z = z1; z <= z2; z += sz) {
                lvl.addParticle(ParticleTypes.END_ROD, x+0.5, y1+0.5, z+0.5, 0,0,0);
                lvl.addParticle(ParticleTypes.END_ROD, x+0.5, y2+0.5, z+0.5, 0,0,0);
            }
        }
    }

    private static Level getClientLevel() {
        var mc = Minecraft.getInstance();
        // The level is null while no world is loaded, which makes clientTick return early.
        return mc!=null? mc.level : null;
    }
}
