package core;

public class AdRequestClient {
}
