package net.error;

import com.tapsdk.tapad.model.entities.TrackBackData;

/** A failed API call: the HTTP or ad-server status code, its message, the error body and, for ad requests, the request ids. */
public class ApiException extends Exception {
    public final int statusCode;
    public final String body;
    public final TrackBackData trackBackData;

    public ApiException(int statusCode, String message, String body) {
        this(statusCode, message, body, null);
    }

    public ApiException(int statusCode, String message, String body, TrackBackData trackBackData) {
        super(message);
        this.statusCode = statusCode;
        this.body = body;
        this.trackBackData = trackBackData;
    }
}
