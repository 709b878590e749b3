// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.internal;

public interface Callback<T> {
    void onSuccess(T result);

    void onFail(Exception e);
}
