package floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.WindowManager;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    @Test
    public void eachActivityGetsOneFloatMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatWindow.createWindow2(activity);
        FloatWindow.createWindow2(activity);
        WindowManager wm = (WindowManager) activity.getSystemService(android.content.Context.WINDOW_SERVICE);
        long menus = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().stream().filter(v -> v instanceof FloatMenuView).count();
        assertEquals(1, menus);
        assertTrue(FloatWindow.activityWindows.containsKey(activity));
    }
}
