/*
 * Pairs each ad error with a numeric code and a description; getters expose both and toString
 * prints them.
 */
package ad.apkdownload;

/**
 * 错误码类型.
 */
public enum ErrorCode {
    COMMON_INIT_ERROR(5001, "激励广告无视频素材，或视频已过期"),
    COMMON_NO_AD_ERROR(5002, "广告素材不存在"),;


    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Renders, e.g., ErrorCode:{code='5002', desc='广告素材不存在'}, quoting the code although it is
        // an int.
        return "ErrorCode:" + "{" +
                "code='" + code + "', " +
                "desc='" + description + "'" +
                '}';
    }
}
