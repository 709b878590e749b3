/*
 * Reads the current profile as JSON by reflection: a static getCurrentProfile() call, then
 * toJsonString() on its result. Any Throwable, such as a missing class, is logged and yields "",
 * which is not valid JSON for callers.
 */
package ad.info;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.reflect.Method;

public class ProfileReader {

    public static String getCurrentProfileJson() {

        String profileJson = "";
        try {

            // 获取taptap profile的类和对象
            Class<?> profileClass = Class.forName("com.taptap.sdk.Profile");
            Method profileMethod = profileClass.getDeclaredMethod("getCurrentProfile");
            profileMethod.setAccessible(true);
            Object profileObj = profileMethod.invoke(null);

            //获取json
            Method toJsonStringMethod = profileClass.getDeclaredMethod("toJsonString");
            toJsonStringMethod.setAccessible(true);
            profileJson = (String) toJsonStringMethod.invoke(profileObj);


        } catch (Throwable throwable) {
            TapADLogger.e(throwable.getMessage());
        }
        return profileJson;
    }

}
