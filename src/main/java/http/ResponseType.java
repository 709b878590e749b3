package http;

public class ResponseType {
}
