package utils;

public class PackageUtils {
}
