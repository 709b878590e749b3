package app.splash;

/** Whether the game's launch splash has been removed; set by the host activity. */
public class SplashManager {
    public static boolean splashRemoved;
}
