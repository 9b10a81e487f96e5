/*
 * Keeps the hearing last reported by CourtHearingS2C packets in static state. receive merges
 * packets into that state and queues their spoken lines. The client tick plays queued lines one at
 * a time through text-to-speech and drops everything once valid fails. The HUD handler draws the
 * playing line as a subtitle, and the camera handler turns the view toward its speaker while a
 * hearing screen asks for focus. A hearing counts as valid only for eight seconds after its latest
 * packet, in the same level, and while the player stands in the audience area.
 */
package com.fenravan.iv.client.court;

import com.fenravan.iv.client.screen.AllianceCourtScreen;
import com.fenravan.iv.client.screen.CourtScreen;
import com.fenravan.iv.client.tts.ClientTTSHandler;
import com.fenravan.iv.court.hearing.HearingRules;
import com.fenravan.iv.net.s2c.court.CourtHearingS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-side hearing state: queues spoken lines, shows the subtitle panel and steers the camera toward the speaker. */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class CourtHearingClient {
    private CourtHearingClient() { }
    /**
     * lastSequence is the highest line sequence already queued for the current case.
     */
    private static CourtHearingS2C current; private static ClientLevel world; private static long receivedAt; private static long lastSequence;
    /**
     * lineHold is the earliest time the playing line may end, and lineDeadline is the latest time
     * its speech is waited for.
     */
    private static long lineStarted; private static long lineHold; private static long lineDeadline;
    private static final Deque<CourtHearingS2C.Line> speech = new ArrayDeque<>();
    /**
     * Case ids whose screen was already opened, kept in insertion order so the oldest are evicted
     * first once there are more than 128.
     */
    private static final Set<UUID> opened = new LinkedHashSet<>();
    /**
     * The tick treats ticket's completion as the end of speech for the audible line.
     */
    private static CourtHearingS2C.Line audible; private static CompletableFuture<Void> ticket; private static boolean muted;
    private static boolean focusedLastFrame; private static float cameraYaw; private static float cameraPitch; private static long cameraTime;

    public static Component text(String key) { return Component.translatable("screen.iv.hearing." + key); }
    public static CourtHearingS2C current() { return current; }
    public static CourtHearingS2C.Line audible() { return audible; }
    public static boolean muted() { return muted; }
    public static long lineAgeMillis() { return Math.max(0, (System.nanoTime() - lineStarted) / 1_000_000L); }
    /**
     * Counts down from the packet's value at 50 ms per tick. For example, remaining 100 read 1.5 s
     * after receipt gives 70.
     */
    public static int remainingTicks() { return current == null ? 0 : Math.max(0, current.remaining() - (int) ((System.nanoTime() - receivedAt) / 50_000_000L)); }

    public static boolean valid() {
        Minecraft mc = Minecraft.getInstance();
        // 8_000_000_000 ns is eight seconds without a packet.
        if (current == null || mc.level == null || mc.level != world || mc.player == null || !mc.player.isAlive() || System.nanoTime() - receivedAt >= 8_000_000_000L) return false;
        // Offsets are measured from the centre of the court block.
        return HearingRules.inAudience(current.dimension(), mc.level.dimension().location().toString(),
                mc.player.getX() - current.courtPos().getX() - .5D, mc.player.getY() - current.courtPos().getY() - .5D, mc.player.getZ() - current.courtPos().getZ() - .5D);
    }

    public static void receive(CourtHearingS2C packet) {
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null || !packet.dimension().equals(mc.level.dimension().location().toString())) return;
        // Entering a different level forgets everything, including which screens were opened.
        if (world != mc.level) { clear(); opened.clear(); world = mc.level; }
        boolean fresh = current == null || !current.caseId().equals(packet.caseId());
        // An older revision of the same case is ignored.
        if (!fresh && packet.revision() < current.revision()) return;
        // A custody hearing that follows a verdict at the same court counts as a continuation, so
        // the line now playing is not cut off.
        boolean continuousHandover = fresh && current != null
                && packet.kind() == HearingRules.Kind.CUSTODY.ordinal()
                && current.phase() == HearingRules.Phase.VERDICT.ordinal()
                && packet.courtPos().equals(current.courtPos());
        // A new case or a rewound sequence restarts numbering, so every line of this packet is
        // compared against zero.
        if (fresh || packet.sequence() < lastSequence) {
            if (!continuousHandover) cancelAudio();
            lastSequence = 0;
        }
        current = packet; receivedAt = System.nanoTime();
        // The check runs after storing the packet because valid reads current.
        if (!valid()) { clear(); return; }
        if (fresh && !packet.lines().isEmpty()) speech.addLast(packet.lines().get(packet.lines().size() - 1));
        else for (CourtHearingS2C.Line line : packet.lines()) if (line.sequence() > lastSequence) speech.addLast(line);
        // The queue is then trimmed to its 12 newest lines.
        lastSequence = Math.max(lastSequence, packet.sequence());
        while (speech.size() > 12) speech.removeFirst();
        boolean participant = packet.role() != HearingRules.Role.SPECTATOR.ordinal();
        // Auto-opening never replaces unrelated screens; a custody hearing may also replace a
        // hearing screen.
        boolean safeAuto = mc.screen == null || mc.screen instanceof CourtScreen || mc.screen instanceof AllianceCourtScreen
                || (packet.kind() == HearingRules.Kind.CUSTODY.ordinal() && mc.screen instanceof CourtHearingScreen);
        // The server can force the screen open; participants otherwise get it opened automatically
        // once per case.
        if (packet.openScreen() || (participant && !opened.contains(packet.caseId()) && safeAuto)) {
            opened.add(packet.caseId()); while (opened.size() > 128) opened.remove(opened.iterator().next());
            // An open hearing screen for the same case is kept rather than rebuilt.
            if (!(mc.screen instanceof CourtHearingScreen screen) || !screen.caseId().equals(packet.caseId())) mc.setScreen(new CourtHearingScreen(packet.caseId()));
        }
    }

    /**
     * Cancelling also empties the queue, so no stale line plays afterwards.
     */
    private static void cancelAudio() { if (ticket != null) ticket.complete(null); ticket = null; audible = null; speech.clear(); }
    private static void clear() { cancelAudio(); current = null; focusedLastFrame = false; }
    /**
     * Muting completes the ticket, so the line then ends as soon as its hold time passes.
     */
    public static void toggleMuted() { muted = !muted; if (muted && ticket != null) ticket.complete(null); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Losing validity closes a hearing screen. A level change also clears the opened set here,
        // since receive may not run.
        Minecraft mc = Minecraft.getInstance(); if (!valid()) { clear(); if (mc.screen instanceof CourtHearingScreen) mc.setScreen(null); if (world != mc.level) { world = mc.level; opened.clear(); } return; }
        // Speech that has not finished within 60 s is treated as done.
        long now = System.nanoTime(); if (ticket != null && now >= lineDeadline) ticket.complete(null);
        // A line ends only when its hold time has passed and its speech is done.
        if (audible != null && now >= lineHold && (ticket == null || ticket.isDone())) { audible = null; ticket = null; }
        if (audible == null && !speech.isEmpty()) {
            audible = speech.removeFirst(); lineStarted = now;
            // Allows 42 ms per character, clamped to 3 to 14 s. For example, 100 characters hold
            // for 4.2 s, 10 hold for 3 s, and 400 hold for 14 s.
            lineHold = now + Math.min(14_000, Math.max(3_000, audible.text().length() * 42L)) * 1_000_000L;
            lineDeadline = now + 60_000_000_000L;
            // When muted, an already completed future leaves only the hold time governing the
            // line.
            ticket = muted ? CompletableFuture.completedFuture(null)
                    : ClientTTSHandler.speakCourtLine(new NPCTextToSpeakS2C(audible.entityId(), audible.position(), audible.text(), "", audible.speaker()));
        }
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        // The subtitle is hidden while any screen is open.
        Minecraft mc = Minecraft.getInstance(); if (!valid() || mc.options.hideGui || mc.screen != null || audible == null) return;
        GuiGraphics g = event.getGuiGraphics(); int width = mc.getWindow().getGuiScaledWidth(), height = mc.getWindow().getGuiScaledHeight();
        int panel = Math.min(560, width - 16), x = (width - panel) / 2;
        List<FormattedCharSequence> lines = mc.font.split(Component.literal(audible.text()), Math.max(40, panel - 16));
        // At most four wrapped rows are shown. For example, height 240 with two rows gives y = 240
        // - 60 - 20 - 22 = 138.
        int rows = Math.min(4, lines.size()); int y = Math.max(12, height - 60 - rows * 10 - 22);
        g.fill(x, y, x + panel, y + 20 + rows * 10, 0xCC0D1018); g.fill(x, y, x + 2, y + 20 + rows * 10, 0xFFE5BD70);
        g.drawString(mc.font, audible.speaker(), x + 8, y + 5, 0xFFE5BD70, false);
        for (int i = 0; i < rows; i++) g.drawString(mc.font, lines.get(i), x + 8, y + 17 + i * 10, 0xFFF4F1E9, false);
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance(); if (!valid() || !(mc.screen instanceof CourtHearingScreen screen) || !screen.focusCamera()) { focusedLastFrame = false; return; }
        // The default target is one block above the centre of the court block.
        Vec3 target = Vec3.atCenterOf(current.courtPos()).add(0, 1.0D, 0); Entity entity = audible == null ? null : mc.level.getEntity(audible.entityId());
        // A loaded speaker other than the player is watched at eye height. An unloaded speaker is
        // watched at its line's position, and when the speaker is the player the court target
        // stays.
        if (entity != null && entity != mc.player) target = entity.getEyePosition(); else if (audible != null && entity == null) target = Vec3.atCenterOf(audible.position()).add(0, 1.0D, 0);
        // Targets within half a block are skipped, because angles become unstable at that range.
        Vec3 delta = target.subtract(event.getCamera().getPosition()); if (delta.lengthSqr() < .25D) return;
        // The first focused frame starts from the normal camera angles, so the view does not jump.
        long now = System.nanoTime(); if (!focusedLastFrame) { cameraYaw = event.getYaw(); cameraPitch = event.getPitch(); cameraTime = now; }
        // Exponential smoothing at rate 6 per second, with the frame time capped at 0.1 s. A 16 ms
        // frame gives alpha = 1 - e^-0.096 ≈ 0.092, and the cap limits alpha to about 0.45.
        float alpha = (float) (1.0D - Math.exp(-Math.min(.1D, (now - cameraTime) / 1_000_000_000D) * 6.0D)); cameraTime = now;
        // In Minecraft's yaw convention, facing +Z is 0, hence atan2(z, x) minus 90. Pitch is
        // negative when looking up.
        float yaw = (float) Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90f; float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)));
        // wrapDegrees turns the shorter way round, and pitch is kept within ±65 degrees.
        cameraYaw += Mth.wrapDegrees(yaw - cameraYaw) * alpha; cameraPitch += (Mth.clamp(pitch, -65f, 65f) - cameraPitch) * alpha; focusedLastFrame = true;
        event.setYaw(cameraYaw); event.setPitch(cameraPitch);
    }
}
