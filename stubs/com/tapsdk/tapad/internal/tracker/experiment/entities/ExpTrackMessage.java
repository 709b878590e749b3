// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.internal.tracker.experiment.entities;

import java.util.HashMap;
import java.util.Map;

/** One experiment log line: its fields by name. */
public class ExpTrackMessage {
    public final Map<String, String> logContentsMap = new HashMap<>();
}
