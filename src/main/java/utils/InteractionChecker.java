package utils;

public class InteractionChecker {
}
