package error;

import net.error.ApiException;

/** An ad reply that carried no ads: the server's uuid and request id come with it. */
public class AdException extends ApiException {
    public final String uuid;
    public final String requestId;

    public AdException(int code, String message, String uuid, String requestId) {
        super(code, message, message);
        this.uuid = uuid;
        this.requestId = requestId;
    }
}
