package http;

public class UrlBuilder {
}
