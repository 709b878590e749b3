/*
 * One ApiClient per service name. The ad server's address is the setting ad_server_url (a string
 * resource); "AdRecord" sends tracking to the full URLs it is given, "AdMaterial" asks the ad
 * server's material/ path.
 */
package core;

import com.ess.game.R;

import net.ellazo.ApiClient;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.Map;

public class AdRequestClient {
    private static final AdRequestClient INSTANCE = new AdRequestClient();
    private final Map<String, ApiClient> clients = new HashMap<>();
    private final OkHttpClient httpClient = new OkHttpClient();

    public static AdRequestClient getInstance() {
        return INSTANCE;
    }

    public synchronized ApiClient getClient(String name) {
        ApiClient client = clients.get(name);
        if (client == null) {
            String server = AppContext.context.getString(R.string.ad_server_url);
            String base = "AdRecord".equals(name) ? "" : "AdMaterial".equals(name) ? server + "/material/" : server;
            client = new ApiClient.Builder().setBaseUrl(base).setUserAgent(name)
                    .setHttpClient(httpClient).build();
            clients.put(name, client);
        }
        return client;
    }
}
