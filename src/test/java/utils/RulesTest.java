/*
 * Checks small rules. AutoPlayConfig only allows a new permission request after the refusal
 * interval has passed. ListUtils puts the click area into monitor URLs, and UrlBuilder encodes
 * queries. Two tracking filters are also tested: one passes a URL's first message and then one in
 * ten, and the other passes each category, track and code once.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.autoplay.AutoPlayConfig;
import autoplay.PreferenceHelper;
import http.UrlBuilder;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void permissionsAreAskedAgainOnlyAfterTheRefusalInterval() {
        // With no refusal stored, the time is -1 and the permission dialog may be shown.
        assertEquals(-1, AutoPlayConfig.getLastRefuseTime());
        assertTrue(AutoPlayConfig.canShowPermissionDialog());
        AutoPlayConfig.updateRefuseTime();
        assertFalse(AutoPlayConfig.canShowPermissionDialog());
        // Backdating the stored refusal by exactly REFUSE_INTERVAL_MS makes the dialog allowed
        // again, so a refusal at least that old no longer blocks it.
        PreferenceHelper.getInstance().putLong("lastRefuseTime",
                System.currentTimeMillis() - AutoPlayConfig.REFUSE_INTERVAL_MS);
        assertTrue(AutoPlayConfig.canShowPermissionDialog());
    }

    @Test
    public void monitorUrlsGetTheClickAreaAndQueriesAreEncoded() {
        // "__ACTION_TYPE__" is replaced by the number given, URLs without it pass unchanged, and a
        // null list gives an empty list.
        assertEquals(Arrays.asList("http://t/c?a=1", "http://t/plain"),
                ListUtils.withActionType(Arrays.asList("http://t/c?a=__ACTION_TYPE__", "http://t/plain"), 1));
        assertEquals(Collections.emptyList(), ListUtils.withActionType(null, 0));
        // A space in a query value becomes %20, not "+"; a null map leaves the URL unchanged.
        assertEquals("http://t/p?k=a%20b", UrlBuilder.build("http://t/p", Collections.singletonMap("k", "a b")));
        assertEquals("http://t/p", UrlBuilder.build("http://t/p", null));
    }

    /**
     * Fields are key/value pairs in turn, so an odd count fails on the last key.
     */
    static com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage message(String... fields) {
        com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage msg = new com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage();
        for (int i = 0; i < fields.length; i += 2) {
            msg.logContentsMap.put(fields[i], fields[i + 1]);
        }
        return msg;
    }

    @Test
    public void trackingFiltersPassTheFirstMessageThenOneInTenAndDropUnknownOnes() {
        app.track.filter.UrlFrequencyFilter urls = new app.track.filter.UrlFrequencyFilter();
        StringBuilder passed = new StringBuilder();
        // Twelve messages with the same URL: the 1st and 11th pass ("+---------+-"), so it is the
        // first message and then every tenth after it.
        for (int i = 1; i <= 12; i++) {
            passed.append(urls.accept(message("url", "http://t/a")) ? "+" : "-");
        }
        assertEquals("+---------+-", passed.toString());
        // A non-http URL is dropped, and so is a message with no URL.
        assertFalse(urls.accept(message("url", "file:///a")));
        assertFalse(urls.accept(message()));

        app.track.filter.CategorySampleFilter categories = new app.track.filter.CategorySampleFilter();
        // The first message of a category, track id and code passes and an exact repeat is
        // dropped. A new code passes again, and a category the filter doesn't know is dropped.
        assertTrue(categories.accept(message("category", "sdk_download", "track_id", "t", "code", "7")));
        assertFalse(categories.accept(message("category", "sdk_download", "track_id", "t", "code", "7")));
        assertTrue(categories.accept(message("category", "sdk_download", "track_id", "t", "code", "8")));
        assertFalse(categories.accept(message("category", "other", "track_id", "t")));
    }
}
