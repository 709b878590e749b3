package http;

import com.alibaba.fastjson.TypeReference;

/** The generic type of a response body, captured by an anonymous subclass: new ResponseType<X>() {}. */
public abstract class ResponseType<T> extends TypeReference<T> {
}
