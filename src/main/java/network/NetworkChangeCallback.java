package network;

public class NetworkChangeCallback {
}
