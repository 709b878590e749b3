package core;

public class ApiClientProvider {
}
