/*
 * Dismiss callback, with or without a message, that AdManager.init passes on to AdAdapter.init.
 */
package ads.manager;

public interface DismissListener {
    void onDismiss();

    void onDismissWithMessage(String message);
}
