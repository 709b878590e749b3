/*
 * Callback interface that delivers one boolean result to its caller.
 */
package ads.manager;

public interface BooleanCallback {
    void onResult(boolean value);
}
