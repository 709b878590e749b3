package device;

import android.content.Context;

import oaid.OaidProvider;
import oaid.provider.VivoOaidProvider;
import oaid.provider.XiaomiOaidProvider;

/**
 * The second OAID source: the vendor provider that matches the device's brand, asked
 * synchronously. init picks and initialises it; without one, or when unavailable, getOaid gives null.
 */
public class OaidExtensionHelper {
    private static OaidProvider provider;

    public static void init(Context context) {
        OaidProvider[] candidates = {new VivoOaidProvider(context), new XiaomiOaidProvider(context)};
        for (OaidProvider candidate : candidates) {
            if (candidate.getBrand().equalsIgnoreCase(android.os.Build.BRAND)) {
                candidate.init();
                provider = candidate;
            }
        }
    }

    public static String getOaid(Context context, boolean unavailable) {
        if (unavailable || provider == null) {
            return null;
        }
        final String[] result = {null};
        provider.getOaid(new oaid.OaidCallback() {
            @Override
            public void onSuccess(String oaid) {
                result[0] = oaid;
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
        return result[0];
    }
}
