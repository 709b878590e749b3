// Stand-in for the ad SDK's ad request message, which no registry serves: only the members the project calls.
// The real one travels as protobuf; this one encodes the same fields as JSON bytes.
package com.tapsdk.tapad.model.entities;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AdRequestMessage {
    public static class AdRequestItem {
        public long id;

        public long getId() {
            return id;
        }
    }

    public static class AdRequestBuilder {
        public String requestId;
        public List<AdRequestItem> items = new ArrayList<>();

        public String getRequestId() {
            return requestId;
        }

        public int getItemCount() {
            return items.size();
        }

        public AdRequestItem getItem(int index) {
            return items.get(index);
        }

        public byte[] toByteArray() {
            return JSON.toJSONString(this).getBytes(StandardCharsets.UTF_8);
        }

        public static AdRequestBuilder parseFrom(byte[] bytes) {
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), AdRequestBuilder.class);
        }
    }
}
