// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad;

/** One thing the user did in the game that the host reports for ad attribution. */
public class UserAction {
    public int actionType;
    public long actionTime;
    public long amount;
    public int winStatus;
}
