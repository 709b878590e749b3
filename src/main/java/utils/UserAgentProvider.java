package utils;

public class UserAgentProvider {
}
