package com.fenravan.iv.client.net;

public class TransporterClientState {
    public static class Listener {
    }
}
