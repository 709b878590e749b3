// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.constants;

public enum ErrorCodeEnum {
    COMMON_NET_ERROR(-1, "network error"),
    COMMON_PARAM_INTERERROR(-2, "parameter error"),
    COMMON_UNKOWN_ERROR(-3, "no ad returned");

    private final int code;
    private final String desc;

    ErrorCodeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
