// Stand-in for the ad SDK's response envelope, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.internal.network;

public class ResponseBean<T> {
    public int code;
    public String msg;
    public T data;
}
