package autoplay;

public class InterstitialAdListener {
}
