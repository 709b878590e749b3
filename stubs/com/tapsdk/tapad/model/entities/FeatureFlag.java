// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

public class FeatureFlag {
    public String name;
    public String value;
}
