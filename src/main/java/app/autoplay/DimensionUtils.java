package app.autoplay;

public class DimensionUtils {
}
