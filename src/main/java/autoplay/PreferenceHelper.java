package autoplay;

public class PreferenceHelper {
}
