// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class InteractionInfo implements Serializable {
    public int interactionType;
    public int floatingLayerStyle;
    public String interactionUri;
}
