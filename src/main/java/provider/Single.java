package provider;

public class Single {
}
