// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

/** What the host asks an ad for: the ad space, and the user a reward goes to. */
public class AdRequest {
    public int spaceId;
    public String userId;
    public String extra;

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder withSpaceId(int spaceId) {
            request.spaceId = spaceId;
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
