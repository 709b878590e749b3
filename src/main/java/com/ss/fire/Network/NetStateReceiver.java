package com.ss.fire.Network;

public class NetStateReceiver {
}
