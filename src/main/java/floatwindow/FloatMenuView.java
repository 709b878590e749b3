/*
 * Implements a draggable floating button that opens a small menu over an Activity. The constructor
 * reads the screen size and channel id, then inflates the layout into this LinearLayout and picks
 * which menu entries show from the channel id. dispatchTouchEvent tracks raw touch positions:
 * while the menu is closed, moves shift the stored offsets and report the vertical offset through
 * TouchCallback, and a slow release clamps that offset so the button stays on screen. Clicks on
 * the button and the menu entries go to onClick, which toggles the menu and may open a policy
 * page.
 */
package floatwindow;

import app.autoplay.DeviceInfo;
import app.autoplay.DimensionUtils;
import app.autoplay.PrivacyHelper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ess.game.R;
import com.ss.fire.utils.Utils;

public class FloatMenuView extends LinearLayout implements View.OnClickListener {
	/**
	 * True while the menu is shown; dragging is ignored then, and toggleMenu flips it.
	 */
	public boolean menuVisible;
	public int screenWidth;
	public int screenHeight;
	public int offsetX;
	/**
	 * Starts at the same vertical offset FloatWindow gives the window's layout params, so drag
	 * deltas add onto the window's real starting position.
	 */
	public int offsetY = -DimensionUtils.dpToPx(100);
	public Activity activity;
	public String packageName;
	public Button floatButton;
	public View menuView;
	public String channelId;
	public View feedbackButton;
	public View moreButton;
	public View proxyButton;
	public View agreementButton;
	/**
	 * Static, so shared by every instance; each move adds only the change since the last recorded
	 * position.
	 */
	public static float lastTouchRawX;//描述的是一个运动事件的位置x;  
	public static float lastTouchRawY;//描述的是一个运动事件的位置y;
	/**
	 * Set on ACTION_DOWN; ACTION_UP compares against it to tell a tap from a drag.
	 */
	public long touchDownTime;
	public TouchCallback touchCallback;

	public FloatMenuView(Activity activity) {
		super(activity);
		try{
			initialize(activity);
		}catch(Exception e){
			Utils.i("float ex:"+e.toString());
		}
	}

	/**
	 * Sees every touch before the children do, so it can move the window and still let a quick tap
	 * reach the button.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchRawX = event.getRawX();
				lastTouchRawY = event.getRawY();
				touchDownTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				// 菜单展开时不可拖动
				if(!menuVisible) {
					// The raw delta since the last event is added, e.g. last y 400, now 430,
					// offsetY -100 becomes -70; only y is reported, so the window stays at the
					// left edge.
					offsetX = (int) (offsetX + (event.getRawX() - lastTouchRawX));
					offsetY = (int) (offsetY + (event.getRawY() - lastTouchRawY));
					touchCallback.onPositionChanged(0, offsetY);
					lastTouchRawX = event.getRawX();
					lastTouchRawY = event.getRawY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release within 500 ms of the press counts as a tap and is passed on to the
				// children so the click fires; no clamping happens then.
				if ((System.currentTimeMillis() - touchDownTime) < 500) {
					return super.dispatchTouchEvent(event);
				}
				// 纵向顶部
				if(offsetY < 0 && offsetY < -screenHeight/2 + DimensionUtils.dpToPx(45)) {
					offsetY = -screenHeight/2 + DimensionUtils.dpToPx(45);
				}
				// 纵向底部
				if (offsetY > 0 && offsetY > screenHeight/2 - DimensionUtils.dpToPx(45)) {
					offsetY = screenHeight/2 - DimensionUtils.dpToPx(45);
				}
				lastTouchRawX = event.getRawX();
				lastTouchRawY = event.getRawY();
				touchCallback.onPositionChanged(0, offsetY);
				// Returning false keeps a slow release from reaching the children, so a drag does
				// not also count as a click.
				return false;
			default:
				break;
		}
		return super.dispatchTouchEvent(event);
	}


	private void setBackgroundAlpha(float bgAlpha) { //当前界面透明度
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = bgAlpha;
		activity.getWindow().setAttributes(lp);
	}
	
	/**
	 * Flips menuVisible and the menu view's visibility; on hide it also detaches the menu view
	 * from this layout, and on show it is added back.
	 */
	public final void toggleMenu(){
		if(menuVisible) {
			removeView(menuView);
			menuVisible = false;
			menuView.setVisibility(View.GONE);
		} else {
			if (menuView.getParent() == null) {
				addView(menuView);
			}
			menuView.setVisibility(View.VISIBLE);
			menuVisible = true;
		}
	}
	
	
	/**
	 * Must run before initViews, which reads channelId; the constructor calls it and only logs an
	 * exception, so the view may be left partly built.
	 */
	public final void initialize(Activity activity) {
		this.activity = activity;
		screenWidth = DeviceInfo.getScreenWidth(activity);
		screenHeight = DeviceInfo.getScreenHeight(this.activity);
		channelId = Utils.getChannelId(activity);
		packageName = activity.getPackageName();
		
		initViews();
	}
	

	public final void initViews() {
		// Inflating with this as root attaches the layout's children to this view, so the lookups
		// below search this view.
		View view = LayoutInflater.from(this.activity).inflate(R.layout.float_game_view, this);
		menuView = view.findViewById(R.id.fw_menuview);
		floatButton = view.findViewById(R.id.fw_float_btn);
		floatButton.setOnClickListener(this);
		
		feedbackButton = view.findViewById(R.id.fw_feedback_btn);
		moreButton = view.findViewById(R.id.fw_more_btn);
		proxyButton = view.findViewById(R.id.fw_proxy_btn);
		agreementButton = view.findViewById(R.id.fw_agreement_btn);
		// Matched by substring, tested in order; a channel id matching none hides both the more
		// and agreement entries.
		if (channelId.contains("oppo")) {
			moreButton.setVisibility(View.VISIBLE);
			agreementButton.setVisibility(View.GONE);
		} else if (channelId.contains("vivo")) {
			moreButton.setVisibility(View.GONE);
			agreementButton.setVisibility(View.VISIBLE);
		} else if (channelId.contains("xiaomi")) {
			moreButton.setVisibility(View.GONE);
			agreementButton.setVisibility(View.GONE);
		} else if (channelId.contains("huawei")) {
			moreButton.setVisibility(View.GONE);
			agreementButton.setVisibility(View.VISIBLE);
		} else {
			moreButton.setVisibility(View.GONE);
			agreementButton.setVisibility(View.GONE);
		}
		
		moreButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		proxyButton.setOnClickListener(this);
		agreementButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Compared by id; every branch toggles the menu, and the proxy and agreement entries first
		// open a page.
		if(view.getId() == floatButton.getId()) 
		{
			toggleMenu();
		}
		else if(view.getId() == feedbackButton.getId()) 
		{
			toggleMenu();
		}
		else if(view.getId() == moreButton.getId()) 
		{
			toggleMenu();
		}
		else if(view.getId() == proxyButton.getId()) 
		{
			PrivacyHelper.openPrivacyPolicy();
			toggleMenu();
		}
		else if(view.getId() == agreementButton.getId()) 
		{
			PrivacyHelper.openUserAgreement2();
			toggleMenu();
		}
	}


	public TouchCallback getTouchCallback() {
		return touchCallback;
	}

	public void setTouchCallback(TouchCallback callback) {
		this.touchCallback = callback;
	}

	public interface TouchCallback {
		public void onPositionChanged(int x, int y);
	}
}
