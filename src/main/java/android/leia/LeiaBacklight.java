package android.leia;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.selvaria.android.lights.DisplayConfig;
import com.welterex.androidsdk.display.BacklightDisableReason;
import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

/**
 * Unity-Android Leia Backlight controller. This class allows communication with Leia
 * BacklightManager service.
 */

public class LeiaBacklight extends Fragment  {
    /**
     * The Unity side creates this fragment once through start(), and the static reference keeps it
     * reachable.
     */
    public static final String TAG = "LeiaBacklight";
    public static LeiaBacklight instance = null;
    String gameObjectName;
    private LeiaManagerUtility mLeiaManagerUtility;
    private volatile boolean mInitialized = false;
    private static boolean mSwitchTo3DAtStart = false;

    /**
     * A device counts as Leia hardware only when this framework jar exists; the display service
     * itself is not queried.
     */
    public static boolean isLeiaDevice(){
        return new File("/system/framework/com.selvaria.android.lights.jar").exists();
    }

    /**
     * Only the first call creates and attaches the fragment. Later calls change nothing, even with
     * a different game object name.
     */
    public static void start(String gameObjectName, boolean switchTo3DAtStart) {
        Log.i(TAG, "start, " + gameObjectName);
        if (instance == null) {
            instance = new LeiaBacklight();
            instance.gameObjectName = gameObjectName;
            LeiaManagerUtility.mSwitchTo3DAtStart = switchTo3DAtStart;

            // commit() only schedules the transaction, so onCreate has not run yet when this line
            // returns.
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, "LeiaBacklight").commit();
            // wait up to one second for onCreate to finish
            long time = System.currentTimeMillis();
            long timeout = time + 1000;
            // mInitialized is polled in 10 ms steps. After one second the method returns anyway,
            // so callers may still find mLeiaManagerUtility unset.
            while (!instance.mInitialized && time < timeout) {
                SystemClock.sleep(10);
                time = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLeiaManagerUtility = new LeiaManagerUtility(getActivity().getApplicationContext());
        // The flag is set only after the utility exists, so a caller released by the wait loop
        // finds it ready.
        mInitialized = true;
        // Retaining the fragment keeps it and its listener registration across configuration
        // changes instead of recreating them.
        setRetainInstance(true);

        Log.d(TAG, "display sdk version : " + mLeiaManagerUtility.getVersion());

        mLeiaManagerUtility.registerBacklightEventListener(mListener);
        mLeiaManagerUtility.startup();

        UnityPlayer.currentActivity.getCurrentFocus().getViewTreeObserver().addOnWindowFocusChangeListener(
                new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        mLeiaManagerUtility.onWindowFocusedChanged(hasFocus);
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mLeiaManagerUtility.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mLeiaManagerUtility.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The backlight is put back in 2D while the listener is still registered.
        setBacklight2D();
        mLeiaManagerUtility.deregisterBacklightEventListener(mListener);
    }

    private final BacklightEventListener mListener = new BacklightEventListener() {
        @Override
        public void onBacklightModeChanged(LeiaDisplayManager.BacklightMode backlightMode) {
            // Any mode other than MODE_2D is reported to Unity as "3D".
            if (backlightMode == LeiaDisplayManager.BacklightMode.MODE_2D) {
                sendUnityMessage("onBacklightModeChanged", "2D");
            } else { // 3D mode
                sendUnityMessage("onBacklightModeChanged", "3D");
            }
        }

        @Override
        public void onBacklightDisableReasonChanged(Set<BacklightDisableReason> disableReasons) {
            // Disable reasons are only logged and are not forwarded to Unity.
            for(BacklightDisableReason r : disableReasons) {
                Log.i(TAG, r.toString());
            }
        }
    };

    public int getBacklightMode() {
        return mLeiaManagerUtility.getBacklightMode();
    }

    public void setBacklightMode(int mode) {
        mLeiaManagerUtility.setBacklightMode(mode);
    }

    /**
     * @param mode - display mode to switch to: 2D or 3D
     * @param delay - time after which display switch should take place
     */
    public void setBacklightMode(int mode, int delay) {
        mLeiaManagerUtility.setBacklightMode(mode, delay);
    }

    private void setBacklight2D() {
        // Mode codes are plain ints: 2 requests 2D and any other value requests 3D.
        mLeiaManagerUtility.setBacklightMode(2);
    }

    private void setBacklight3D() {
        mLeiaManagerUtility.setBacklightMode(3);
    }

    /*
     * gets the backlight ratio
     */
    public float[] getRatio() {
        return mLeiaManagerUtility.getRatio();
    }

    public void setBacklightSettings(int blmode, float ratio2d, float ratio3d){
        mLeiaManagerUtility.setBacklightSettings(blmode, ratio2d, ratio3d);
    }

    /*
     * gets the display configuration, including eye positions, spacing, disparity etc
     */
    public DisplayConfig getDisplayConfig(){
        return mLeiaManagerUtility.getDisplayConfig();
    }


    /*
     * moves the backlight ratios to the given values over a certain duration
     */
    public void setBacklightTransitionDuration(float ratio2d, float ratio3d, int duration) throws InterruptedException{
        mLeiaManagerUtility.setBacklightTransitionDuration(ratio2d, ratio3d, duration);
    }


    public void setBacklightTransition(float ratio2d, float ratio3d){
        mLeiaManagerUtility.setBacklightTransition(ratio2d, ratio3d);
    }

    public int getBrightnessLevel(){
        int brightness = 0;
        try {
            // This reads the system brightness setting directly rather than asking the display
            // manager. If the read fails, 0 is returned.
            brightness = Settings.System.getInt(
                    getActivity().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e){
            Log.e(TAG, "getBrightnessLevel Failed");
        }
        return brightness;
    }

    public void setBrightnessLevel(int brightnessLevel){
        mLeiaManagerUtility.setBrightnessLevel(brightnessLevel);
    }

    /**
     * @param portraitMode - the mode to apply calibration to
     * @param rightOffset - the x offset to the right, in pixels
     * @param downOffset - the y offset down, in pixels
     */
    public  void setXYCalibration(int portraitMode, int rightOffset, int downOffset){
        mLeiaManagerUtility.setXYCalibration(portraitMode, rightOffset, downOffset);
    }

    public int[] getXYCalibration(){
        int[] cal = mLeiaManagerUtility.getXYCalibration();
        Log.d("Test", "Calibration from JAR: " + Arrays.toString(cal));
        return cal;
    }

    /**
     * Gets the relative system disparity as a percent (between 0 and 1)
     * @return a float, [0..1]
     * see getSystemDisparityPixels
     */
    public float getSystemDisparityPercent() { return mLeiaManagerUtility.getSystemDisparityPercent(); }

    /**
     * Gets the raw system disparity in pixels (an absolute number of pixels)
     */
    public float getSystemDisparityPixels() { return mLeiaManagerUtility.getSystemDisparityPixels();}

    /**
     * Send a message to Unity
     * @param methodName Name of method in Unity code
     * @param parameter Parameter to send it
     */
    public void sendUnityMessage(String methodName, String parameter) {
        // The target object is the name passed to start(), and Unity calls the named method on it
        // with the string argument.
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, parameter);
    }
}
