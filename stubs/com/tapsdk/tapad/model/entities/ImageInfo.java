// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    public String imageUrl;
}
