package oaid;

public class OaidCallback {
}
