package oaid;

public class OaidProvider {
}
