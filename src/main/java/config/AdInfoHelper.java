package config;

public class AdInfoHelper {
}
