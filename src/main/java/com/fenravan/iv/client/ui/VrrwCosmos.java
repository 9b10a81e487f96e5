package com.fenravan.iv.client.ui;

public class VrrwCosmos {
}
