package utils;

public class RxBus {
}
