package app.autoplay;

public class AutoPlayConfig {
}
