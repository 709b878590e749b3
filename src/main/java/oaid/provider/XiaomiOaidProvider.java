/*
 * Reads an advertising identifier through a vendor-internal id provider class: init loads that
 * class by reflection and creates an instance, and getOaid then calls its getOAID method, falling
 * back to getAAID when the result is empty. init must succeed before getOaid, otherwise getOaid
 * reports a failure. Every outcome of getOaid goes to the callback rather than being thrown.
 */
package oaid.provider;

import oaid.OaidCallback;
import oaid.OaidException;
import oaid.OaidProvider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>获取oaid和品牌， 适用于小米等</p>
 *
 */
public class XiaomiOaidProvider implements OaidProvider {

    public final Context context;

    public Class<?> providerClass;
    public Object providerInstance;

    public XiaomiOaidProvider(@NonNull Context context) {
        this.context = context;
    }

    /**
     * <p>支持的手机品牌</p>
     *
     * @return 支持的手机品牌
     */
    @Override
    public String getBrand() {
        return "Xiaomi";
    }

    /**
     * <p>获取oaid</p>
     *
     * @param callback {@link OaidCallback}
     */
    @Override
    public void getOaid(@NonNull OaidCallback callback) {
        // Both fields are set only by a successful init.
        if (providerClass != null && providerInstance != null) {
            try {
                String oaid = readOaid();

                // An empty result after the fallback, or any reflection error from readOaid, ends
                // in the catch below and is passed to onFailure.
                if (oaid == null || oaid.length() == 0) {
                    throw new OaidException("OAID query failed");
                }

                callback.onSuccess(oaid);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        } else {
            callback.onFailure(new OaidException("Xiaomi IdProvider not exists"));
        }
    }

    @Override
    @SuppressLint("PrivateApi")
    public void init() {
        // Any Throwable, including a missing class, is wrapped in OaidException, so callers handle
        // a single exception type.
        try {
            providerClass = Class.forName("com.android.id.impl.IdProviderImpl");
            providerInstance = providerClass.newInstance();
        } catch (Throwable e) {
            throw new OaidException(e);
        }
    }

    /**
     * 读取 OAID，为空时读取 AAID
     */
    public final String readOaid() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Requires providerClass and providerInstance from init; reflection exceptions propagate
        // to the caller.
        Method getOaid = providerClass.getMethod("getOAID", Context.class);
        String oaid = (String) getOaid.invoke(providerInstance, context);

        if (TextUtils.isEmpty(oaid)) {

            getOaid = providerClass.getMethod("getAAID", Context.class);
            oaid = (String) getOaid.invoke(providerInstance, context);
        }

        return oaid;
    }
}
