package com.fenravan.iv.client.market;

public class MarketButton {
}
