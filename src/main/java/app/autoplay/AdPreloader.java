package app.autoplay;

public class AdPreloader {
}
