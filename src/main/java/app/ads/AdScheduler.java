package app.ads;

public class AdScheduler {
}
