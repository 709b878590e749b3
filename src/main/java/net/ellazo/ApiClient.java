/*
 * Wraps an OkHttpClient bound to a base URL and offers each call both as a blocking method and as
 * an Observable that runs the call when subscribed. Text calls go through executeRequest, which
 * builds the URL, settles a single User-Agent, sends the request and turns failed statuses and
 * transport errors into ApiException; JsonParser then maps the returned body to a Class or a
 * ResponseType. postProto sends an ad request as protobuf, parses the protobuf reply and turns
 * server-reported errors or an empty ad list into exceptions that carry trace data. Nothing is
 * sent until an observe* Observable is subscribed, and each subscription repeats the request.
 * Instances are made through Builder, which requires a base URL.
 */
package net.ellazo;

import http.JsonParser;
import http.ResponseType;
import http.UrlBuilder;

import config.PreferenceStore;

import net.error.ApiException;

import error.AdException;

import android.text.TextUtils;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdRequestMessage;
import com.tapsdk.tapad.model.entities.AdResponseMessage;
import com.tapsdk.tapad.model.entities.TrackBackData;

import java.io.IOException;
import java.util.Map;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import utils.UserAgentProvider;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Concatenated directly with each path, with no separator added, so one side must supply the
     * slash.
     */
    public final String baseUrl;
    /**
     * Whatever the Builder held; build() checks only baseUrl, so this may be null.
     */
    public final OkHttpClient httpClient;
    /**
     * SDK agent suffix that executeRequest appends after a browser or caller agent; postBytes and
     * postProto do not use it.
     */
    public final String userAgent;

    /**
     * Runs a GET through getParsedWithHeaders on subscribe and parses with a ResponseType rather
     * than a Class. Any Exception or Error goes to onError, and the finally sends onComplete
     * whether or not the call failed.
     */
    private class ParsedRequestSource<T> implements ObservableOnSubscribe<T> {
        public final Map<String, String> headers;
        public final String path;
        public final Map<String, String> queryParams;
        public final ResponseType<T> responseType;

        public ParsedRequestSource(ResponseType<T> responseType, String path, Map<String, String> queryParams, Map<String, String> headers) {
            this.responseType = responseType;
            this.path = path;
            this.queryParams = queryParams;
            this.headers = headers;
        }

        @Override
        public void subscribe(ObservableEmitter<T> emitter) throws Exception {
            try {
                try {
                    emitter.onNext(getParsedWithHeaders(this.responseType, this.path, this.queryParams, this.headers));
                } catch (Exception | Error e) {
                    emitter.onError(e);
                }
            } finally {
                emitter.onComplete();
            }
        }
    }

    /**
     * Runs a POST of the JSON body through getJsonWithJson on subscribe and maps the reply to a
     * plain Class; it uses the same onNext/onError then onComplete pattern.
     */
    private class JsonBodyRequestSource<T> implements ObservableOnSubscribe<T> {
        public final Map<String, String> headers;
        public final JSONObject json;
        public final String path;
        public final Map<String, String> queryParams;
        public final Class<T> responseType;

        public JsonBodyRequestSource(Class<T> responseType, String path, Map<String, String> queryParams, Map<String, String> headers, JSONObject json) {
            this.responseType = responseType;
            this.path = path;
            this.queryParams = queryParams;
            this.headers = headers;
            this.json = json;
        }

        @Override
        public void subscribe(ObservableEmitter<T> emitter) throws Exception {
            try {
                try {
                    emitter.onNext(getJsonWithJson(this.responseType, this.path, this.queryParams, this.headers, this.json));
                } catch (Exception | Error e) {
                    emitter.onError(e);
                }
            } finally {
                emitter.onComplete();
            }
        }
    }

    /**
     * Runs a GET on subscribe and emits the raw body text. An octet-stream reply arrives as an
     * empty string.
     */
    private class StringRequestSource implements ObservableOnSubscribe<String> {
        public final Map<String, String> headers;
        public final String path;
        public final Map<String, String> queryParams;

        public StringRequestSource(String path, Map<String, String> queryParams, Map<String, String> headers) {
            this.path = path;
            this.queryParams = queryParams;
            this.headers = headers;
        }

        @Override
        public void subscribe(ObservableEmitter<String> emitter) throws Exception {
            try {
                try {
                    emitter.onNext(getStringWithHeaders(this.path, this.queryParams, this.headers));
                } catch (Exception | Error e) {
                    emitter.onError(e);
                }
            } finally {
                emitter.onComplete();
            }
        }
    }

    /**
     * Runs a GET through getJson on subscribe and maps the body to a plain Class.
     */
    private class JsonRequestSource<T> implements ObservableOnSubscribe<T> {
        public final Map<String, String> headers;
        public final String path;
        public final Map<String, String> queryParams;
        public final Class<T> responseType;

        public JsonRequestSource(Class<T> responseType, String path, Map<String, String> queryParams, Map<String, String> headers) {
            this.responseType = responseType;
            this.path = path;
            this.queryParams = queryParams;
            this.headers = headers;
        }

        @Override
        public void subscribe(ObservableEmitter<T> emitter) throws Exception {
            try {
                try {
                    emitter.onNext(getJson(this.responseType, this.path, this.queryParams, this.headers));
                } catch (Exception | Error e) {
                    emitter.onError(e);
                }
            } finally {
                emitter.onComplete();
            }
        }
    }

    // Unlike the other sources, no terminal event is sent once the emitter is disposed
    private class ParsedJsonBodySource<T> implements ObservableOnSubscribe<T> {
        public final Map<String, String> headers;
        public final JSONObject json;
        public final String path;
        public final Map<String, String> queryParams;
        public final ResponseType<T> responseType;

        public ParsedJsonBodySource(ResponseType<T> responseType, String path, Map<String, String> queryParams, Map<String, String> headers, JSONObject json) {
            this.responseType = responseType;
            this.path = path;
            this.queryParams = queryParams;
            this.headers = headers;
            this.json = json;
        }

        @Override
        public void subscribe(ObservableEmitter<T> emitter) throws Exception {
            try {
                try {
                    // Despite the get prefix this is a POST. A null json fails in
                    // postJsonWithHeaders when it is converted to a string, and that failure
                    // reaches onError like any other.
                    emitter.onNext(getParsedWithJson(this.responseType, this.path, this.queryParams, this.headers, this.json));
                } catch (Exception | Error e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            } finally {
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            }
        }
    }

    /**
     * Reads the Builder through its static accessors and performs no checks of its own.
     */
    public ApiClient(Builder builder) {
        this.baseUrl = Builder.getBaseUrl(builder);
        this.userAgent = Builder.getUserAgent(builder);
        this.httpClient = Builder.getHttpClient(builder);
    }

    /**
     * Returns the id of the first request item, or -1 when there are no items or that id is
     * negative. Example: items with ids 42 and 7 give 42; no items give -1; a first id of -5 gives
     * -1. postProto uses it only as trace data in its exceptions.
     */
    public final long getFirstItemId(AdRequestMessage.AdRequestBuilder adRequestBuilder) {
        int itemCount = adRequestBuilder.getItemCount();
        if (itemCount <= 0) {
            return -1L;
        }
        AdRequestMessage.AdRequestItem item = adRequestBuilder.getItem(0);
        return item.getId() >= 0 ? item.getId() : -1L;
    }

    /**
     * A non-success status surfaces as ApiException from executeRequest before any parsing is
     * attempted.
     */
    public <T> T getJson(Class<T> type, String path, Map<String, String> queryParams, Map<String, String> headers) throws IOException, JSONException, ApiException {
        return JsonParser.parse(getStringWithHeaders(path, queryParams, headers), type);
    }

    /**
     * Copies headers exactly as given, with no User-Agent merging, and sends the bytes labelled as
     * protobuf.
     */
    public int postBytes(String urlPath, Map<String, String> queryParams, Map<String, String> headers, byte[] bytes) throws IOException {
        String urlWithQuery = UrlBuilder.build(this.baseUrl + urlPath, queryParams);
        Request.Builder requestBuilder = new Request.Builder().url(urlWithQuery);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        String contentType = "application/x-protobuf";
        requestBuilder.method("POST", bytes == null ? null : RequestBody.create(MediaType.parse(contentType), bytes));
        // Returns the status code without checking it, so 4xx and 5xx replies come back as numbers
        // rather than exceptions. The reply is closed, which frees its connection.
        try (Response response = this.httpClient.newCall(requestBuilder.build()).execute()) {
            return response.code();
        }
    }

    /**
     * Shortcut for a GET with no query parameters and no extra headers.
     */
    public <T> T getParsed(ResponseType<T> responseType, String path) throws IOException, JSONException, ApiException {
        return getParsedWithParams(responseType, path, null);
    }

    /**
     * Despite the name this POSTs json, with no query parameters or headers.
     */
    public <T> T getParsedWithBody(ResponseType<T> responseType, String path, JSONObject json) throws IOException, JSONException, ApiException {
        return getParsedWithJson(responseType, path, null, null, json);
    }

    public <T> T getParsedWithHeaders(ResponseType<T> responseType, String path, Map<String, String> queryParams, Map<String, String> headers) throws IOException, JSONException, ApiException {
        return JsonParser.parse(getStringWithHeaders(path, queryParams, headers), responseType);
    }

    /**
     * The body text comes from a POST, and JsonParser builds the typed result from it.
     */
    public <T> T getParsedWithJson(ResponseType<T> responseType, String path, Map<String, String> queryParams, Map<String, String> headers, JSONObject json) throws IOException, JSONException, ApiException {
        return JsonParser.parse(postJsonWithHeaders(path, queryParams, headers, json), responseType);
    }

    public <T> T getParsedWithParams(ResponseType<T> responseType, String path, Map<String, String> queryParams) throws IOException, JSONException, ApiException {
        return getParsedWithHeaders(responseType, path, queryParams, null);
    }

    /**
     * POST variant with no query parameters or headers; the reply is mapped to a plain Class.
     */
    public <T> T getJsonWithBody(Class<T> type, String path, JSONObject json) throws IOException, JSONException, ApiException {
        return getJsonWithJson(type, path, null, null, json);
    }

    public <T> T getJsonWithJson(Class<T> type, String path, Map<String, String> queryParams, Map<String, String> headers, JSONObject json) throws IOException, JSONException, ApiException {
        return JsonParser.parse(postJsonWithHeaders(path, queryParams, headers, json), type);
    }

    public <T> T getJsonWithParams(Class<T> type, String path, Map<String, String> queryParams) throws IOException, JSONException, ApiException {
        return getJson(type, path, queryParams, null);
    }

    /**
     * GET with no query parameters or headers, returning the body as text.
     */
    public String getString(String urlPath) throws IOException, ApiException {
        return getStringWithParams(urlPath, null);
    }

    /**
     * GET requests carry no body, so the request is built with a null body.
     */
    public String getStringWithHeaders(String path, Map<String, String> queryParams, Map<String, String> headers) throws IOException, ApiException {
        return executeRequest(path, queryParams, headers, "GET", null);
    }

    public String getStringWithParams(String path, Map<String, String> queryParams) throws IOException, ApiException {
        return getStringWithHeaders(path, queryParams, null);
    }

    /**
     * The caller supplies the raw body; its Content-Type defaults to JSON unless headers name
     * another.
     */
    public String postString(String path, Map<String, String> queryParams, Map<String, String> headers, String body) throws IOException, ApiException {
        return executeRequest(path, queryParams, headers, "POST", body);
    }

    /**
     * Shared by every text call. It builds the URL, copies the headers but holds back User-Agent,
     * works out one final agent, attaches a body only when one is given, sends the call and
     * returns the body text. Non-success statuses and all other failures leave as ApiException,
     * and the response is closed in every case.
     */
    public final String executeRequest(String path, Map<String, String> queryParams, Map<String, String> headers, String method, String body) throws IOException, ApiException {
        // UrlBuilder appends the query parameters to baseUrl plus path.
        String url = UrlBuilder.build(this.baseUrl + path, queryParams);
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // The caller's agent is held here instead of being added, so that only one merged value is
        // set later.
        String userAgentHeader = "";
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // The key match is case-sensitive, so a header named "user-agent" passes through
                // as an ordinary header. The later removeHeader matches names regardless of case,
                // so such a header is still replaced whenever a final agent is set.
                if (entry.getKey().equals("User-Agent")) {
                    userAgentHeader = entry.getValue();
                } else {
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        // May be null or empty, and those cases fall back to the caller's agent.
        String browserUserAgent = UserAgentProvider.getInstance().getBrowserUserAgent();
        // Prefer the browser user agent over the caller's one and append the SDK's own where allowed
        if (PreferenceStore.getInstance().get("browser_ua_enable", Integer.class, -1).intValue() == 1) {
            // With the browser_ua_enable preference at 1 (it reads -1 when absent), the SDK suffix
            // is added only if shouldAppendSdkAgent accepts the URL. Example with browser agent B
            // and SDK agent S: accepted gives "B S", otherwise "B". With no browser agent, a
            // caller agent C becomes "C S" or stays "C".
            if (browserUserAgent == null || browserUserAgent.length() <= 0) {
                if (userAgentHeader == null || userAgentHeader.length() <= 0) {
                    userAgentHeader = "";
                } else if (UserAgentProvider.getInstance().shouldAppendSdkAgent(url)) {
                    userAgentHeader = userAgentHeader + " " + this.userAgent;
                }
            } else if (UserAgentProvider.getInstance().shouldAppendSdkAgent(url)) {
                userAgentHeader = browserUserAgent + " " + this.userAgent;
            } else {
                userAgentHeader = browserUserAgent;
            }
        } else if (browserUserAgent == null || browserUserAgent.length() <= 0) {
            if (userAgentHeader == null || userAgentHeader.length() <= 0) {
                userAgentHeader = "";
            } else {
                userAgentHeader = userAgentHeader + " " + this.userAgent;
            }
        } else {
            userAgentHeader = browserUserAgent + " " + this.userAgent;
        }
        // An empty result sets no User-Agent from this method at all.
        if (userAgentHeader.length() > 0) {
            // Clears any variant copied from headers, so exactly one User-Agent value goes out.
            requestBuilder.removeHeader("User-Agent");
            requestBuilder.addHeader("User-Agent", userAgentHeader);
        }
        Response response = null;
        if (body == null) {
            requestBuilder.method(method, null);
        } else {
            String contentType = "application/json";
            // A Content-Type from headers overrides the JSON default. A null or empty value falls
            // back to JSON, and the same header has also been added to the request in the loop
            // above.
            if (headers != null && headers.containsKey("Content-Type") && headers.get("Content-Type") != null) {
                contentType = headers.get("Content-Type");
            }
            if (contentType == null || contentType.length() == 0) {
                contentType = "application/json";
            }
            requestBuilder.method(method, RequestBody.create(MediaType.parse(contentType), body));
        }
        try {
            response = this.httpClient.newCall(requestBuilder.build()).execute();
            // OkHttp counts only codes 200 to 299 as successful. Any other status becomes
            // ApiException with that code, the status message and the error body text.
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), response.message(), response.body() != null ? response.body().string() : "");
            }
            // Only an exact "application/octet-stream" value skips reading the body and returns an
            // empty string. A value carrying parameters is read as text.
            if (!"application/octet-stream".equals(response.headers().get("Content-Type"))) {
                return response.body() != null ? response.body().string() : "";
            }
            return "";
        } catch (Throwable e) {
            if (e instanceof ApiException) {
                throw e;
            }
            throw new ApiException(9999, e.getMessage(), "");
        } finally {
            // Runs on success and on failure, and an exception from close is ignored so it cannot
            // hide the result or the original error.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception unused) {
                }
            }
        }
    }

    /**
     * json.toString() runs before any request is built, so a null json throws here without
     * reaching the network.
     */
    public String postJson(String urlPath, JSONObject json) throws IOException, ApiException {
        return executeRequest(urlPath, null, null, "POST", json.toString());
    }

    /**
     * Same as postJson, but query parameters and headers are passed through to executeRequest.
     */
    public String postJsonWithHeaders(String urlPath, Map<String, String> queryParams, Map<String, String> headers, JSONObject json) throws IOException, ApiException {
        return executeRequest(urlPath, queryParams, headers, "POST", json.toString());
    }

    /**
     * Lazy GET mapped to a Class, with no query parameters or headers.
     */
    public <T> Observable<T> observeJson(Class<T> type, String path) {
        return observeJsonWithParams(type, path, null);
    }

    /**
     * Each subscription runs a new JsonRequestSource request.
     */
    public <T> Observable<T> observeJsonWithHeaders(Class<T> type, String path, Map<String, String> queryParams, Map<String, String> headers) {
        return Observable.create(new JsonRequestSource<T>(type, path, queryParams, headers));
    }

    /**
     * POST counterpart of observeJsonWithHeaders, built on JsonBodyRequestSource.
     */
    public <T> Observable<T> observeJsonWithJson(Class<T> type, String path, Map<String, String> queryParams, Map<String, String> headers, JSONObject json) {
        return Observable.create(new JsonBodyRequestSource<T>(type, path, queryParams, headers, json));
    }

    public <T> Observable<T> observeJsonWithParams(Class<T> type, String path, Map<String, String> queryParams) {
        return observeJsonWithHeaders(type, path, queryParams, null);
    }

    public <T> Observable<T> observeParsed(ResponseType<T> responseType, String path) {
        return observeParsedWithParams(responseType, path, null);
    }

    /**
     * POST despite the name, with no query parameters or headers.
     */
    public <T> Observable<T> observeParsedWithBody(ResponseType<T> responseType, String path, JSONObject json) {
        return observeParsedWithJson(responseType, path, null, null, json);
    }

    /**
     * GET parsed with a ResponseType, run once per subscription.
     */
    public <T> Observable<T> observeParsedWithHeaders(ResponseType<T> responseType, String path, Map<String, String> queryParams, Map<String, String> headers) {
        return Observable.create(new ParsedRequestSource<T>(responseType, path, queryParams, headers));
    }

    /**
     * Uses the only text source that checks for disposal before sending terminal events.
     */
    public <T> Observable<T> observeParsedWithJson(ResponseType<T> responseType, String path, Map<String, String> queryParams, Map<String, String> headers, JSONObject json) {
        return Observable.create(new ParsedJsonBodySource<T>(responseType, path, queryParams, headers, json));
    }

    public <T> Observable<T> observeParsedWithParams(ResponseType<T> responseType, String path, Map<String, String> queryParams) {
        return observeParsedWithHeaders(responseType, path, queryParams, null);
    }

    /**
     * Sends the ad request as protobuf and returns the parsed reply, or null when the response had
     * no body. The reply is validated in a fixed order before it is returned, and every failure is
     * thrown with the first item id as trace data.
     */
    public AdResponseMessage.AdResponse postProto(String path, Map<String, String> queryParams, Map<String, String> headers, AdRequestMessage.AdRequestBuilder adRequest) throws Exception {
        TapADLogger.d("FeedAd start call postWithProtoBuff requestId:" + adRequest.getRequestId());
        // Both the bytes and the first item id are computed before sending, so the id is available
        // to the network-error branch.
        byte[] byteArray = adRequest.toByteArray();
        long firstItemId = getFirstItemId(adRequest);
        String url = UrlBuilder.build(this.baseUrl + path, queryParams);
        // The agent comes from the provider keyed by baseUrl. None of executeRequest's merging
        // applies here, and this.userAgent is not used.
        String protoUserAgent = UserAgentProvider.getInstance().getUserAgent(this.baseUrl);
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (!TextUtils.isEmpty(protoUserAgent)) {
            requestBuilder.addHeader("User-Agent", protoUserAgent);
        }
        if (byteArray == null) {
            requestBuilder.method("POST", null);
        } else {
            requestBuilder.method("POST", RequestBody.create(MediaType.parse("application/x-protobuf"), byteArray));
        }
        AdResponseMessage.AdResponse adResponse = null;
        try {
            TapADLogger.d("ApiClient start call postWithProtoBuff requestId:" + adRequest.getRequestId());
            // The status code is never checked, so a body on an error status is still parsed as
            // protobuf. A parse failure raises InvalidProtocolBufferException, an IOException, and
            // ends in the network-error branch below.
            Response response = this.httpClient.newCall(requestBuilder.build()).execute();
            if (response.body() != null) {
                adResponse = AdResponseMessage.AdResponse.parseFrom(response.body().bytes());
                TapADLogger.d("ApiClient start hasResponse requestId:" + adRequest.getRequestId());
            }
        } catch (IOException e) {
            TapADLogger.d("ApiClient postWithProtoBuff exception requestId:" + adRequest.getRequestId() + ",cause:" + e.getCause() + ",message:" + e.getMessage());
            throw new ApiException(ErrorCodeEnum.COMMON_NET_ERROR.getCode(), e.getMessage(), ErrorCodeEnum.COMMON_NET_ERROR.getDesc(), new TrackBackData("", "", firstItemId));
        }
        TapADLogger.d("ApiClient postWithProtoBuff preGet adResp requestId:" + adRequest.getRequestId());
        // A null response skips every check and is returned as null.
        if (adResponse != null) {
            TapADLogger.d("ApiClient postWithProtoBuff get adResp not null requestId:" + adRequest.getRequestId());
            // A nonzero server code fails first, keeping that code. An empty server message is
            // replaced by a fixed default text.
            if (adResponse.getCode() != 0) {
                String message = TextUtils.isEmpty(adResponse.getMsg()) ? "未获取到广告素材:未知错误" : adResponse.getMsg();
                TapADLogger.d("ApiClient postWithProtoBuff get code <> 0 requestId:" + adRequest.getRequestId() + ",code:" + adResponse.getCode() + ",uuid:" + adResponse.getUuid() + ",request_id:" + adResponse.getRequestId());
                throw new ApiException(adResponse.getCode(), message, message, new TrackBackData(adResponse.getRequestId(), adResponse.getUuid(), firstItemId));
            }
            TapADLogger.d("ApiClient postWithProtoBuff get response code is 0 requestId:" + adRequest.getRequestId());
            // A code of 0 with a non-empty message is still a failure and becomes a parameter
            // error, even if ads are present.
            if (!TextUtils.isEmpty(adResponse.getMsg())) {
                TapADLogger.d("ApiClient postWithProtoBuff get response adResp msg is not null:" + adRequest.getRequestId() + ",msg:" + adResponse.getMsg());
                throw new ApiException(ErrorCodeEnum.COMMON_PARAM_INTERERROR.getCode(), adResponse.getMsg(), adResponse.getMsg(), new TrackBackData(adResponse.getRequestId(), adResponse.getUuid(), firstItemId));
            }
            // Only a reply with code 0, no message and at least one ad is returned. An empty ad
            // list raises AdException, which carries uuid and request id directly instead of
            // TrackBackData.
            if (adResponse.getAdCount() < 1) {
                TapADLogger.d("ApiClient postWithProtoBuff get response ad count is 0 requestId:" + adRequest.getRequestId());
                throw new AdException(ErrorCodeEnum.COMMON_UNKOWN_ERROR.getCode(), ErrorCodeEnum.COMMON_UNKOWN_ERROR.getDesc(), adResponse.getUuid(), adResponse.getRequestId());
            }
        }
        return adResponse;
    }

    /**
     * The captured arguments are copied into fields of an anonymous source, and each subscription
     * calls postProto again.
     */
    public Observable<AdResponseMessage.AdResponse> observePostProto(String path, Map<String, String> queryParams, Map<String, String> headers, AdRequestMessage.AdRequestBuilder adRequest) {
        return Observable.create(new ObservableOnSubscribe<AdResponseMessage.AdResponse>() {
            public final Map<String, String> requestHeaders;
            public final AdRequestMessage.AdRequestBuilder request;
            public final String requestPath;
            public final Map<String, String> requestQueryParams;

            {
                this.requestPath = path;
                this.requestQueryParams = queryParams;
                this.requestHeaders = headers;
                this.request = adRequest;
            }

            // onComplete follows only a successful onNext. On failure no completion is sent,
            // onError is skipped once disposed, and anything onError throws is swallowed.
            @Override
            public void subscribe(ObservableEmitter<AdResponseMessage.AdResponse> emitter) throws Exception {
                try {
                    emitter.onNext(postProto(this.requestPath, this.requestQueryParams, this.requestHeaders, this.request));
                    emitter.onComplete();
                } catch (Exception | Error e) {
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } catch (Throwable unused) {
                    }
                }
            }
        });
    }

    /**
     * Lazy GET of the body text, with no query parameters or headers.
     */
    public Observable<String> observeString(String path) {
        return observeStringWithParams(path, null);
    }

    /**
     * Each subscription runs a new StringRequestSource request.
     */
    public Observable<String> observeStringWithHeaders(String path, Map<String, String> queryParams, Map<String, String> headers) {
        return Observable.create(new StringRequestSource(path, queryParams, headers));
    }

    public Observable<String> observeStringWithParams(String path, Map<String, String> queryParams) {
        return observeStringWithHeaders(path, queryParams, null);
    }

    /**
     * Mutable and chainable; only baseUrl is required when building.
     */
    public static class Builder {
        public String baseUrl;
        public String userAgent;
        public OkHttpClient httpClient;

        /**
         * A missing baseUrl fails here instead of later on the first request. A missing user agent
         * or HTTP client is not checked.
         */
        public ApiClient build() {
            if (this.baseUrl == null) {
                throw new IllegalStateException("baseUrl required");
            }
            return new ApiClient(this);
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setHttpClient(OkHttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Static accessors that the ApiClient constructor uses to read the fields.
         */
        public static String getBaseUrl(Builder builder) {
            return builder.baseUrl;
        }

        public static OkHttpClient getHttpClient(Builder builder) {
            return builder.httpClient;
        }

        public static String getUserAgent(Builder builder) {
            return builder.userAgent;
        }
    }
}
