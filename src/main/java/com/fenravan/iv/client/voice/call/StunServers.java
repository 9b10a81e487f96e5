package com.fenravan.iv.client.voice.call;

import java.util.List;

/**
 * Public STUN servers a call peer asks for its public address, so two players behind home
 * routers can reach each other directly. No relay (TURN) is used: media goes peer to peer.
 */
public final class StunServers {
    /**
     * Entries use the stun:host:port form. 3478 is the standard STUN port.
     */
    public static final List<String> DEFAULT_URLS = List.of(
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
            "stun:stun.cloudflare.com:3478");

    private StunServers() {}
}
