// Stand-in for the outside code of this name, which no registry serves: only the members the project calls.
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class ApkInfoDetails {
    public String identifier;
    public String md5;
    public long size;
    public List<ApkUrlInfo> apkUrlInfoList;
}
