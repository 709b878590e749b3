package http;

import com.alibaba.fastjson.JSON;

/** Maps a JSON body to a class or a captured generic type. */
public class JsonParser {
    public static <T> T parse(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> T parse(String json, ResponseType<T> type) {
        return JSON.parseObject(json, type);
    }
}
