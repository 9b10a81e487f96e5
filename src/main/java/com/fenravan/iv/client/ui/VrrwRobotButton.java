package com.fenravan.iv.client.ui;

public class VrrwRobotButton {
}
