// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/** Ids of the ad request that an ad or an error came back from. */
public class TrackBackData implements Serializable {
    public String requestId;
    public String requestUUID;
    public long firstItemId;

    public TrackBackData() {
    }

    public TrackBackData(String requestId, String requestUUID, long firstItemId) {
        this.requestId = requestId;
        this.requestUUID = requestUUID;
        this.firstItemId = firstItemId;
    }
}
