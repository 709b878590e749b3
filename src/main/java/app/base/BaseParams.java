/*
 * A mutable map of string parameters, empty when created.
 */
package app.base;

import java.util.HashMap;
import java.util.Map;

public class BaseParams {
    public final Map<String, String> params = new HashMap<>();
}
