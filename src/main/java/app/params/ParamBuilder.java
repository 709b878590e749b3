/*
 * Chains key/value entries into the params map inherited from BaseParams.
 */
package app.params;

import app.base.BaseParams;

public class ParamBuilder extends BaseParams {

    public ParamBuilder addParam(String key, String value) {
        params.put(key, value);
        return this;
    }
}
