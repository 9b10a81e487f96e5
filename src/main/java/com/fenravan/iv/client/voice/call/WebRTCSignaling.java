/*
 * Encodes VoiceCall actions into outgoing call signals (offer, answer, ice, hangup, reject, busy)
 * and decodes incoming signals into calls on the VoiceCallManager singleton. Every sender
 * addresses the peer's member token and the call id through sendCallSignalDetailed, except busy.
 * The offer callback stores the participant token that the service returns. Later answer, ice,
 * hangup and reject sends read that token from the call. A failed offer or answer closes the
 * WebRTCBridge for the call and moves the call to an ended state.
 */
package com.fenravan.iv.client.voice.call;

import com.fenravan.iv.client.browser.WixGroupsApiService;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates between {@link VoiceCall} state changes and the call signaling
 * messages sent and received through {@link WixGroupsApiService}.
 */
@OnlyIn(Dist.CLIENT)
public final class WebRTCSignaling {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebRTCSignaling.class);

	/**
	 * Static-only holder; never instantiated.
	 */
	private WebRTCSignaling() {
	}

	// ── Encoders ───

	public static void sendOffer(VoiceCall call, String sdpOfferJson) {
		LOGGER.info("[WebRTCSignaling] sendOffer callId={} peer={}", call.callId(), call.peerDisplayName());
		// The offer goes out with an empty participant token. The token is stored on the call
		// before flushPendingIce runs, so anything that reads call.participantToken() during the
		// flush already sees it.
		WixGroupsApiService.sendCallSignalDetailed(
				call.peerMemberToken(),
				call.callId(),
				"offer",
				sdpOfferJson,
				"",
				(ok, participantToken) -> {
					// A failed offer ends the call as ENDED_REJECTED, unlike a failed answer.
					if (!ok) {
						WebRTCBridge.close(call.callId());
						call.transition(VoiceCall.State.ENDED_REJECTED);
					} else if (participantToken != null && !participantToken.isBlank()) {
						call.setParticipantToken(participantToken);
						WebRTCBridge.flushPendingIce(call.callId());
					}
				});
	}

	public static void sendAnswer(VoiceCall call, String sdpAnswerJson) {
		LOGGER.info("[WebRTCSignaling] sendAnswer callId={}", call.callId());
		WixGroupsApiService.sendCallSignalDetailed(
				call.peerMemberToken(),
				call.callId(),
				"answer",
				sdpAnswerJson,
				call.participantToken(),
				(ok, ignored) -> {
					// A failed answer ends the call as ENDED_FAILED_OTHER.
					if (!ok) {
						WebRTCBridge.close(call.callId());
						call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
					}
				});
	}

	public static void sendIce(VoiceCall call, String iceCandidateJson) {
		LOGGER.debug("[WebRTCSignaling] sendIce callId={}", call.callId());
		// Ice, hangup and reject pass a null callback, so a failed send is not acted on here.
		WixGroupsApiService.sendCallSignalDetailed(
				call.peerMemberToken(),
				call.callId(),
				"ice",
				iceCandidateJson,
				call.participantToken(),
				null);
	}

	public static void sendHangup(VoiceCall call) {
		LOGGER.info("[WebRTCSignaling] sendHangup callId={}", call.callId());
		WixGroupsApiService.sendCallSignalDetailed(
				call.peerMemberToken(),
				call.callId(),
				"hangup",
				null,
				call.participantToken(),
				null);
	}

	public static void sendReject(VoiceCall call) {
		LOGGER.info("[WebRTCSignaling] sendReject callId={}", call.callId());
		WixGroupsApiService.sendCallSignalDetailed(
				call.peerMemberToken(),
				call.callId(),
				"reject",
				null,
				call.participantToken(),
				null);
	}

	public static void sendBusy(String targetToken, String callId) {
		LOGGER.info("[WebRTCSignaling] sendBusy callId={}", callId);
		// Busy is sent without a VoiceCall, so it uses the plain sendCallSignal with the raw
		// target token and call id and no participant token.
		WixGroupsApiService.sendCallSignal(targetToken, callId, "busy", null, null);
	}

	// ── Decoders ─

	public static void dispatchIncomingSignal(WixGroupsApiService.CallSignal signal) {
		if (signal == null) return;
		// A null type becomes empty, and the type is trimmed and lowercased, so " Offer " matches
		// "offer". An empty type is dropped before the manager is looked up.
		String type = signal.type() == null ? "" : signal.type().trim().toLowerCase();
		if (type.isEmpty()) return;
		VoiceCallManager manager = VoiceCallManager.getInstance();
		LOGGER.debug("[WebRTCSignaling] incoming type={} callId={} from={}", type, signal.callId(), signal.fromName());
		// Only an offer passes the sender name and participant token on. Answer and ice pass the
		// data, and reject, busy and hangup pass only the call id and sender token.
		switch (type) {
			case "offer" -> manager.handleIncomingOffer(
					signal.callId(), signal.fromToken(), signal.fromName(),
					signal.participantToken(), signal.data());
			case "answer" -> manager.handleIncomingAnswer(
					signal.callId(), signal.fromToken(), signal.data());
			case "ice" -> manager.handleIncomingIce(
					signal.callId(), signal.fromToken(), signal.data());
			case "reject" -> manager.handleRemoteReject(signal.callId(), signal.fromToken());
			case "busy" -> manager.handleRemoteBusy(signal.callId(), signal.fromToken());
			case "hangup" -> manager.handleRemoteHangup(signal.callId(), signal.fromToken());
			// Unknown types are logged and otherwise dropped.
			default -> LOGGER.debug("[WebRTCSignaling] ignored unknown signal type {}", type);
		}
	}
}
