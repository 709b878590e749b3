package app.splash;

public class SplashManager {
}
