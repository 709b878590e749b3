package http;

public class JsonParser {
}
