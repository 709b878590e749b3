/*
 * User agents for ad requests: the system's browser agent, and the hosts (from the fetched
 * configuration's web site list) whose requests also carry the SDK's own agent.
 */
package utils;

import android.net.Uri;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

public class UserAgentProvider {
    private static final UserAgentProvider INSTANCE = new UserAgentProvider();
    private final Set<String> hostWhitelist = new HashSet<>();

    public static UserAgentProvider getInstance() {
        return INSTANCE;
    }

    public String getBrowserUserAgent() {
        return System.getProperty("http.agent");
    }

    public String getUserAgent(String url) {
        String ua = getBrowserUserAgent();
        return ua == null ? "" : ua;
    }

    public synchronized void setHostWhitelist(JSONArray hosts) {
        hostWhitelist.clear();
        for (int i = 0; i < hosts.length(); i++) {
            hostWhitelist.add(hosts.optString(i));
        }
    }

    public synchronized boolean shouldAppendSdkAgent(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && hostWhitelist.contains(host);
    }
}
