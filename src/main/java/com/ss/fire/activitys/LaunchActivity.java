/*
 * Shows a splash image, runs the privacy consent check and, once consent is given, stores it and
 * moves on to MainActivity. proceedAfterPermissions turns on the auto-play flag and the
 * interstitial listener the first time, then calls gotoMain, which starts MainActivity at most
 * once, guarded by mIsInitMain. A storage-permission flow requests permissions and reacts to
 * denials with a dialog that either asks again or opens the app's settings screen. Returning from
 * that screen is handled in onResume through mGotoSettingDetail. The permission fields persist
 * across these callbacks, and mResultValues stays index-aligned with mPermissions.
 */
package com.ss.fire.activitys;

import app.dialog.ConfirmDialog;

import app.ui.AdManager;

import app.autoplay.PrivacyHelper;
import autoplay.InterstitialAdListener;
import app.autoplay.AutoPlayConfig;
import app.autoplay.AdPreloader;
import autoplay.PreferenceHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.ess.game.R;
import com.fire.unitybridge.MainActivity;
import com.ss.fire.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.InputStream;

public class LaunchActivity extends Activity {
    public static final int REQUEST_CODE_PERMISSIONS = 100;
    /**
     * Static, so it is shared by every instance. resetPermissionState assigns it in onCreate
     * before any flow reads it.
     */
    public static String[] mPermissions;
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Index-aligned with mPermissions. It holds each grant result, or -2 for a denied permission
     * whose rationale should not be shown.
     */
    public int[] mResultValues;
    /**
     * Counts the result rounds handled before MainActivity starts. It is compared with
     * mRequestRoundLimit, which is 0, so only round 0 passes that test.
     */
    public int mRequestRound;
    /**
     * Guards gotoMain so MainActivity is started once. onResume finishes this activity when the
     * flag is set, and requestPermissionsFlow resets it to false.
     */
    public boolean mIsInitMain;
    public static final String[] DEFAULT_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,

    };
    /**
     * Set by either button of the settings dialog. It stays true until onCreate resets it, so
     * every later onResume reruns requestPermissionsFlow.
     */
    public boolean mGotoSettingDetail = false;

    public final void gotoMain()
    {
        if(!mIsInitMain)
        {
            mIsInitMain = true;
            Utils.i("LaunchActivity gotoMain");
            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        else{
            Utils.i("LaunchActivity mIsInitMain="+mIsInitMain);
        }
    }

    public int mRequestRoundLimit = 0;
    public String mRationaleMessage = "需要您提供以下权限：设备信息、存储信息、位置信息。";
    public RelativeLayout rootView;
    public ImageView mSplashImage;

    /**
     * Initialises analytics from the activity, using the no-argument Utils.getChannelId, and
     * preloads ads.
     */
    public final void initUmeng(){
        Utils.i("activity channel=" + Utils.getChannelId() + " umeng=" + Utils.getUMengKey());
        UMConfigure.init(this, Utils.getUMengKey(),Utils.getChannelId(), UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
        AdPreloader.preload(this);
    }

    /**
     * Stores the flag that SmoSdkApplication.initAds checks, so the next poll tick starts ad init,
     * and starts the permission flow.
     */
    public final void onPrivacyAgreed(){
        PreferenceHelper.getInstance().putBoolean("isAgreePrivacy",true);
        requestPermissionsFlow();
    }

    /**
     * Loads the landscape image from assets into a full-size view stretched with FIT_XY. If the
     * asset is missing or fails to decode, the layout stays without an image.
     */
    public final void showSplash(){
        setContentView(R.layout.launcher_activity_splash);
        rootView = findViewById(R.id.rootView);
        try (InputStream is = getAssets().open("launcherRes" +File.separator+ "launcher-land.jpg")) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap != null) {
                mSplashImage = new ImageView(getApplicationContext());
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                mSplashImage.setImageBitmap(bitmap);
                mSplashImage.setScaleType(ImageView.ScaleType.FIT_XY);
                rootView.addView(mSplashImage, imageParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before any view is made, so the splash gets the fullscreen theme.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);

        // Runs first so that mPermissions is set before any permission method uses it.
        resetPermissionState();
        showSplash();
        AdManager.init(this);

        // If consent is refused, nothing follows and the activity stays on the splash. When
        // needInit is true, analytics start before the flag is stored.
        PrivacyHelper.checkPrivacy(this, new PrivacyHelper.PrivacyCallback() {
            @Override
            public void onResult(boolean agreed, boolean needInit) {
                if (agreed) {
                    if (needInit) {
                        initUmeng();
                    }
                    onPrivacyAgreed();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so analytics can track the session.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first loop matches results to mPermissions by name, so the order of the returned
        // results does not matter. The second loop indexes mPermissions by result position, which
        // assumes the same order. An empty grantResults is treated as a denial.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean granted = true;
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++){
                    for(int j = 0; j < mPermissions.length; j++){
                        if(TextUtils.equals(permissions[i], mPermissions[j])){
                            mResultValues[j] = grantResults[i];
                        }
                    }
                }

                for(int i = 0; i < grantResults.length; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissions[i])) {
                            mResultValues[i] = -2;
                        }
                        granted = false;
                    }
                }
            } else {
                granted = false;
            }

            if(!mIsInitMain){
                if(granted){
                    proceedAfterPermissions();
                }else{
                    // The value is read before updateRefuseTime stores a new one. If it is -1 and
                    // round mRequestRoundLimit has passed, no dialog is shown and the flow
                    // proceeds.
                    long lastRefuseTime = AutoPlayConfig.getLastRefuseTime();
                    AutoPlayConfig.updateRefuseTime();
                    Utils.i("权限结果  lastRefuseTime="+lastRefuseTime + ",update="+AutoPlayConfig.getLastRefuseTime());

                    boolean canAskAgain = false;
                    if (lastRefuseTime != -1 || mRequestRound <= mRequestRoundLimit) {
                        // A -1 entry is PackageManager.PERMISSION_DENIED while a rationale may
                        // still be shown. Example: results [denied, granted] with rationale
                        // allowed give [-1, 0], so a dialog re-requests the permissions. If the
                        // rationale is not to be shown, the values are [-2, 0], and the other
                        // dialog offers the settings screen.
                        for(int i = 0; i < mResultValues.length; i++){
                            if(mResultValues[i] == PackageManager.PERMISSION_DENIED){
                                canAskAgain = true;
                                break;
                            }
                        }
                        if(canAskAgain){
                            ConfirmDialog dialog = new ConfirmDialog(this);
                            dialog.setMessage(mRationaleMessage).setImageResId(R.drawable.img_shouquanshezhi).setTitle("授权设置").setHideButtons(true).setListener(new ConfirmDialog.ButtonListener() {
                                @Override
                                public void onPositiveClick() {
                                    dialog.dismiss();
                                    requestPermissionsFlow();
                                }

                                @Override
                                public void onNegativeClick() {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                        else {
                            ConfirmDialog dialog = new ConfirmDialog(this);
                            dialog.setMessage(mRationaleMessage).setImageResId(R.drawable.img_shouquanshezhi).setTitle("授权设置").setHideButtons(true).setListener(new ConfirmDialog.ButtonListener() {
                                @Override
                                public void onPositiveClick() {
                                    dialog.dismiss();
                                    mGotoSettingDetail = true;
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }

                                @Override
                                public void onNegativeClick() {
                                    dialog.dismiss();
                                    // Set on cancel too, so the next onResume still reruns the
                                    // permission check.
                                    mGotoSettingDetail = true;
                                }
                            }).show();
                        }
                    }else{
                        proceedAfterPermissions();
                    }
                }
                // Increments after every result round that arrives while MainActivity has not
                // started.
                mRequestRound += 1;
            }
        }
    }

    public void onPermissionFlowDone()
    {
        proceedAfterPermissions();
    }

    public final void proceedAfterPermissions()
    {
        // Stores the auto-play flag and starts the interstitial listener only the first time.
        // Later, SmoSdkApplication.onCreate starts the listener because the flag is stored.
        if (!AutoPlayConfig.isAutoPlayEnabled(getApplicationContext())) {
            AutoPlayConfig.setAutoPlayEnabled(getApplicationContext(), true);
            InterstitialAdListener.init(getApplicationContext());
        }
        gotoMain();
    }

    public final void requestPermissionsFlow()
    {
        // Resets the guard, the result array and the round counter before each attempt.
        mIsInitMain = false;
        mResultValues = new int[mPermissions.length];
        mRequestRound = 0;

        if (hasMissingPermissions()) {
            // When AutoPlayConfig's interval check says a dialog cannot be shown yet, the flow
            // skips the request and proceeds to MainActivity.
            if (AutoPlayConfig.canShowPermissionDialog()) {
                Utils.i("获取权限");
                ActivityCompat.requestPermissions(this, mPermissions, REQUEST_CODE_PERMISSIONS);
            }else {
                Utils.i("弹窗间隔不到");
                proceedAfterPermissions();
            }

        } else {
            Utils.i("已经拥有权限");
            proceedAfterPermissions();
        }
    }

    /**
     * Returns true at the first permission that is not granted, and false for an empty list.
     */
    public boolean hasMissingPermissions(){
        for(String perm : mPermissions){
            int res = Utils.CheckSelfPermission(getApplicationContext(), perm);
            if(res != PackageManager.PERMISSION_GRANTED){
                return true;
            }
        }
        return false;
    }

    public void resetPermissionState(){
        mGotoSettingDetail = false;
        mPermissions = REQUIRED_PERMISSIONS;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once MainActivity has been launched, resuming this activity only finishes it.
        if(mIsInitMain){
            finish();
        }
        if(mGotoSettingDetail){
            requestPermissionsFlow();
        }
        Utils.i("isCanRequestPermission refuseTimes= onResume mGotoSettingDetail="+mGotoSettingDetail);
        MobclickAgent.onResume(this);
    }

}
