/*
 * Attaches one FloatMenuView to each Activity as an application window. createWindow2 skips an
 * Activity already recorded, builds the view, wires its TouchCallback to move the window by
 * rewriting the view's own window params and calling updateViewLayout, then adds the view and
 * records the Activity. windowManager and layoutParams are static, so they hold the values from
 * the latest call; the record holds its Activities weakly.
 */
package floatwindow;

import app.autoplay.DimensionUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import com.ss.fire.utils.Utils;

import java.util.Map;
import java.util.WeakHashMap;

public class FloatWindow
{
	public static ViewManager windowManager;

	public static WindowManager.LayoutParams layoutParams;
	/**
	 * Keys are Activities that already have a floating window; the value is only a marker.
	 */
	public static Map<Activity, Integer> activityWindows = new WeakHashMap<Activity, Integer>();
	
	
	public static void createWindow2(final Activity activity){
		Utils.i("FloatWindow-createWindow():"+activity.getClass().getName());
		
		if (activityWindows.containsKey(activity)) {
			Utils.i("add arleady");
			return;
		}
		
		// Must come before the view is built, since FloatMenuView's field initialiser calls
		// dpToPx.
		DimensionUtils.init(activity);
		
		final FloatMenuView floatView = new FloatMenuView(activity);
		floatView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		DimensionUtils.adaptView(floatView);
		
		// The callback moves this Activity's window with the params that addView gave the view,
		// not the static ones, which a later call replaces.
		floatView.setTouchCallback(new FloatMenuView.TouchCallback() {
			@Override
			public void onPositionChanged(int x, int y) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatView.getLayoutParams();
				params.x = x;
				params.y = y;
				activity.getWindowManager().updateViewLayout(floatView, params);
			}
		});
	
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		// Matches FloatMenuView's starting offsetY so the first drag delta applies from the shown
		// position.
		layoutParams.y = -DimensionUtils.dpToPx(100);
		// Not focusable and not touch modal, so keys and touches outside the button still go to
		// the Activity behind it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		layoutParams.format = PixelFormat.RGBA_8888;
		
		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

		Utils.i("FloatWindow.addView(floatView, params)");
		windowManager.addView(floatView, layoutParams);
		Utils.i("FloatWindow.addView(floatView, params), ok.");		

		if(!activityWindows.containsKey(activity)) {
			activityWindows.put(activity, 1);
		}
	}
}
