package utils;

public class ViewUtils {
}
