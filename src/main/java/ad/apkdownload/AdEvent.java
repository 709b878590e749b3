/*
 * Base type for playback events; VideoAdController.onEvent picks its action from the subclass.
 */
package ad.apkdownload;

public class AdEvent {
}
