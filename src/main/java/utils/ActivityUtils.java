package utils;

public class ActivityUtils {
}
