package oaid;

public class OaidException {
}
