/*
 * Checks the float menu that FloatWindow adds to a game activity's window manager. There is one
 * menu per activity even when it is created twice, and its entries follow the UMENG_CHANNEL
 * metadata. Policy pages open as an AlertDialog holding a WebView, whose loaded URL is compared. A
 * drag moves only the dragged activity's window, and the reward probabilities page loads from the
 * app's assets. GameHelper is given the activity before any page is opened.
 */
package floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.fire.unitybridge.MainActivity;
import com.google.extra.GameHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import app.autoplay.PrivacyHelper;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    @Test
    public void theGamesFloatButtonOpensItsMenuWhoseEntriesFollowTheChannelAndOpenThePolicyPages() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("UMENG_CHANNEL", "vivo");
        // The channel is written into the package's metadata before the activity is built, so
        // FloatWindow can read "vivo".
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameHelper.getInstance().init(game);
        FloatWindow.createWindow2(game);
        // The second call for the same activity must not add another menu; the count of one below
        // checks this.
        FloatWindow.createWindow2(game);
        WindowManager wm = (WindowManager) game.getSystemService(android.content.Context.WINDOW_SERVICE);
        // Robolectric's window manager shadow lists every view added to it; only FloatMenuView
        // instances are kept.
        List<View> menus = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm))
                .getViews().stream().filter(v -> v instanceof FloatMenuView).collect(Collectors.toList());
        assertEquals(1, menus.size());
        FloatMenuView menu = (FloatMenuView) menus.get(0);

        menu.floatButton.performClick();
        assertEquals(View.VISIBLE, menu.menuView.getVisibility());
        // On the "vivo" channel the agreement entry is shown and the "more" entry is hidden.
        assertEquals(View.VISIBLE, menu.agreementButton.getVisibility());
        assertEquals(View.GONE, menu.moreButton.getVisibility());
        menu.agreementButton.performClick();
        // Choosing an entry closes the menu before the page opens.
        assertEquals(View.GONE, menu.menuView.getVisibility());
        WebView page = (WebView) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(PrivacyHelper.userAgreementUrl, Shadows.shadowOf(page).getLastLoadedUrl());

        menu.floatButton.performClick();
        // Reopening the menu puts its view back under the FloatMenuView.
        assertEquals(menu, menu.menuView.getParent());
        menu.proxyButton.performClick();
        page = (WebView) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(PrivacyHelper.privacyPolicyUrl, Shadows.shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aDraggedFloatButtonMovesOnlyItsOwnActivitysWindow() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        FloatWindow.createWindow2(first);
        // FloatWindow.layoutParams is static and is replaced by each createWindow2 call. Saving it
        // right after the first call keeps the first window's params, which the filter below finds
        // by identity.
        WindowManager.LayoutParams firstParams = FloatWindow.layoutParams;
        FloatWindow.createWindow2(Robolectric.buildActivity(MainActivity.class).setup().get());
        WindowManager wm = (WindowManager) first.getSystemService(android.content.Context.WINDOW_SERVICE);
        FloatMenuView firstMenu = (FloatMenuView) ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm))
                .getViews().stream().filter(v -> v.getLayoutParams() == firstParams).findFirst().get();
        // After the second createWindow2, these are the second window's params.
        int y = FloatWindow.layoutParams.y;
        // A drag reported to the first menu must set that window's y to 40 and leave the second
        // window's y unchanged.
        firstMenu.touchCallback.onPositionChanged(0, 40);
        assertEquals(40, ((WindowManager.LayoutParams) firstMenu.getLayoutParams()).y);
        assertEquals(y, FloatWindow.layoutParams.y);
    }

    @Test
    public void theRewardProbabilitiesPageOpensFromTheAppsAssets() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameHelper.getInstance().init(game);
        PrivacyHelper.openRewardProbabilities();
        WebView page = (WebView) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        try (java.io.InputStream in = game.getAssets().open(url.replace("file:///android_asset/", ""))) {
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("<title>《奖励概率》</title>"));
        }
    }
}
