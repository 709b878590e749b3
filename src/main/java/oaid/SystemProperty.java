package oaid;

public class SystemProperty {
}
