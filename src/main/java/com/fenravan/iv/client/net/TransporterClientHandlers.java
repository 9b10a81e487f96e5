package com.fenravan.iv.client.net;

public class TransporterClientHandlers {
}
