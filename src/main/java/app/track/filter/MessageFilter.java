/*
 * Declares a yes-or-no check that decides whether one tracking message passes.
 */
package app.track.filter;

import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage;

public interface MessageFilter {
    boolean accept(ExpTrackMessage msg);
}
