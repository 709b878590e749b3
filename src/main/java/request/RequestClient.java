package request;

public class RequestClient {
}
