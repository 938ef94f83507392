/*
 * Wraps a display manager obtained from LeiaSDK to switch the backlight between 2D and 3D, set
 * backlight ratios, brightness and alignment offset, and read the display configuration. Modes
 * travel as plain ints: 2 means 2D and any other value requests 3D. The field mBacklightMode holds
 * the last requested mode and is shared by both setBacklightMode overloads, so a newer request
 * cancels a pending delayed one. Most methods skip the call when the manager is null and catch
 * Exception and Error, logging and returning a default. startup reads the static
 * mSwitchTo3DAtStart, so that flag must be set before startup runs.
 */
package android.leia;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.selvaria.android.lights.DisplayConfig;
import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaSDK;

public class LeiaManagerUtility {
    public static final String TAG = "LeiaManagerUtility";
    private LeiaDisplayManager mLeiaDisplayManager;
    public int mBacklightMode;
    /**
     * Read only by startup; the caller sets it before startup runs.
     */
    static boolean mSwitchTo3DAtStart = false;

    private Context mContext;

    /**
     * The manager may stay null here; every later null check depends on this result.
     */
    public LeiaManagerUtility(Context context) {
        mLeiaDisplayManager = LeiaSDK.getDisplayManager(context);
        mContext = context;
        if(mLeiaDisplayManager == null){
            Log.v(TAG, "failed to aquire LeiaManager from service");
        } else {
            Log.v(TAG, "successfully acquired LeiaManager from system service");
        }
    }

    /**
     * Catching NoSuchMethodError and NoClassDefFoundError lets a device without the backlight
     * classes log the problem instead of crashing at startup.
     */
    public void startup() {
        try {
            if (mSwitchTo3DAtStart) {
                Log.d(TAG, "auto switch");
                setBacklightMode(3);
                mBacklightMode = 3;
            } else {
                Log.d(TAG, "disable auto switch");
                mBacklightMode = 2;
                setBacklightMode(2);
            }
        } catch (Exception|NoSuchMethodError e) {
            Log.e(TAG, "Can't find Leia Backlight Service: " + e);
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "Can't find LeiaBacklight Service " + e);
        }
    }

    public void registerBacklightEventListener(BacklightEventListener listener){
        if (mLeiaDisplayManager != null) {
            mLeiaDisplayManager.registerBacklightEventListener(listener);
        }
    }

    public void deregisterBacklightEventListener(BacklightEventListener listener){
        if (mLeiaDisplayManager != null) {
            mLeiaDisplayManager.deregisterBacklightEventListener(listener);
        }
    }

    /**
     * Any mode other than MODE_2D maps to 3, and a null manager or any thrown failure maps to 2,
     * so callers cannot tell a failure from real 2D.
     */
    public int getBacklightMode() {
        if (mLeiaDisplayManager != null) {
            try {
                LeiaDisplayManager.BacklightMode mode =
                        mLeiaDisplayManager.getBacklightMode();
                if (mode != LeiaDisplayManager.BacklightMode.MODE_2D){
                    return 3;
                } else {
                    return 2;
                }
            } catch (Error|Exception e) {
                Log.e(TAG, "getDisplayType error" );
                return 2;
            }
        } else {
            return 2;
        }
    }

    /**
     * The mode is stored before the request, so the delayed overload can see it; any value other
     * than 2, such as 0 or 5, requests 3D.
     */
    public void setBacklightMode(int mode) {
        mBacklightMode = mode;
        if (mLeiaDisplayManager != null) {
            try {
                if(mode == 2) {
                    mLeiaDisplayManager.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_2D);
                } else {
                    mLeiaDisplayManager.requestBacklightMode(LeiaDisplayManager.BacklightMode.MODE_3D);
                }
            } catch (Error | Exception e) {
                Log.e(TAG, "requestBacklightMode error" + e.toString());
            }
        }
    }

    public void setBacklightTransitionDuration(float ratio2d, float ratio3d, int duration) throws InterruptedException{
        // Each step sleeps 10 ms, so duration is in seconds. For example, 2 gives 200 steps, about
        // 2 s, and the calling thread is blocked throughout. With 0 the loop never runs, and the
        // target is set at once.
        int durationSteps = duration * 100;
        //current ratio values
        float ratio2dCurr = mLeiaDisplayManager.getBacklightRatios(LeiaDisplayManager.BacklightMode.MODE_2D)[0];
        // Both starting values come from the MODE_2D ratio pair, index 0 for 2D and index 1 for
        // 3D, the same pair getRatio returns.
        float ratio3dCurr = mLeiaDisplayManager.getBacklightRatios(LeiaDisplayManager.BacklightMode.MODE_2D)[1];

        // With duration 0 this divides by zero steps in float arithmetic, giving Infinity or NaN
        // rather than an exception; the loop then never runs, so the values go unused.
        float ratio2dIncrement = (ratio2d - ratio2dCurr) / (durationSteps);
        float ratio3dIncrement = (ratio3d - ratio3dCurr) / (durationSteps);

        for(int i = 0; i< durationSteps ; i++) {
            // Each value is sent before it is incremented, so the loop stops one increment short
            // and the exact target is sent after it.
            setBacklightTransition(ratio2dCurr, ratio3dCurr);
            System.out.println(ratio2dCurr);
            System.out.println(ratio3dCurr);

            // delay between subsequent commands
            Thread.sleep(10);
            ratio2dCurr = ratio2dCurr + ratio2dIncrement;
            ratio3dCurr = ratio3dCurr + ratio3dIncrement;
        }
        setBacklightTransition(ratio2d, ratio3d);
    }


    public void setBacklightTransition(float ratio2d, float ratio3d){
        mLeiaDisplayManager.setBacklightTransition(ratio2d, ratio3d);
    }

    public String getVersion() {
        // Returns null when no manager was acquired.
        return mLeiaDisplayManager == null ? null : mLeiaDisplayManager.getPlatformVersion();
    }

    public DisplayConfig getDisplayConfig() {
        return mLeiaDisplayManager.getDisplayConfig();
    }

    public float getSystemDisparityPixels(){
        return mLeiaDisplayManager.getDisplayConfig().getSystemDisparity();
    }

    /**
     * The int disparity is cast to float before dividing, so the result is not truncated to 0; for
     * example, 8 pixels over a view height of 800 gives 0.01.
     */
    public float getSystemDisparityPercent(){
        int viewResY = mLeiaDisplayManager.getDisplayConfig().getViewResolution().y;
        int systemDisparityPixels = getDisplayConfig().getSystemDisparity();
        return (float) systemDisparityPixels / viewResY;
    }

    /**
     * @param mode - display mode to switch to: 2D or 3D
     * @param delayMs - time after which display switch should take place
     */
    public void setBacklightMode(final int mode, int delayMs) {
        mBacklightMode = mode;
        // The Handler binds to the calling thread's Looper, so this overload must run on a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable(){
            public void run(){
                // The request goes out only if no newer mode was stored in the meantime; for
                // example, (3, 500) followed by (2, 0) sets the field to 2, so the runnable finds
                // 2 instead of 3 and skips.
                if (mBacklightMode == mode){
                    setBacklightMode(mode);
                }
            }
        }, delayMs);
    }

    public void onResume(){
        if (mLeiaDisplayManager != null) {
            mLeiaDisplayManager.onResume();
        }
    }

    public void onPause(){
        if (mLeiaDisplayManager != null) {
            mLeiaDisplayManager.onPause();
        }
    }

    public void onWindowFocusedChanged(boolean hasFocus){
        if (mLeiaDisplayManager != null) {
            mLeiaDisplayManager.onWindowFocusedChanged(hasFocus);
        }
    }

    public float[] getRatio(){
        // This default pair is returned when there is no manager or the read fails.
        float [] blsettings = {1f,0f}; // default 3D off
        if(mLeiaDisplayManager != null){
            try {
                blsettings = mLeiaDisplayManager.getBacklightRatios(LeiaDisplayManager.BacklightMode.MODE_2D);
            }
            catch (Exception | Error e){
                Log.e(TAG, "getRatio Error " + e.toString());
            }
        }
        return blsettings;
    }

    /**
     * Returns 0 when the brightness setting cannot be read.
     */
    public int getBrightnessLevel(){
        int brightness = 0;
        try {
        brightness = Settings.System.getInt(
                mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e){
            Log.e(TAG, "getBrightnessLevel Failed");
        }
        return brightness;
    }

    public void setBrightnessLevel(int brightnessLevel){
        if(mLeiaDisplayManager != null){
            try {
                mLeiaDisplayManager.setBrightnessLevel(brightnessLevel);
            }
            catch (Exception | Error e){
                Log.e(TAG, "setBacklightSettings error " + e.toString());
            }
        }
    }

    public void setBacklightSettings(int blmode, float ratio2d, float ratio3d){
        if(mLeiaDisplayManager != null){
            try {
                // blmode 2 selects MODE_2D and any other value MODE_3D; both ratios are passed
                // either way.
                LeiaDisplayManager.BacklightMode mode = blmode == 2
                        ? LeiaDisplayManager.BacklightMode.MODE_2D
                        : LeiaDisplayManager.BacklightMode.MODE_3D;
                mLeiaDisplayManager.setBacklightRatios(mode, ratio2d, ratio3d);
            }
            catch (Exception | Error e){
                Log.e(TAG, "setBacklightSettings error " + e.toString());
            }
        }
    }

    /**
     * portraitMode is not passed on; only the two offsets reach the manager.
     */
    public void setXYCalibration(int portraitMode, int rightOffset, int downOffset){
        if(mLeiaDisplayManager != null){
            try {
                mLeiaDisplayManager.setAlignmentOffset(rightOffset, downOffset);
            }
            catch (Exception | Error e){
                Log.e(TAG, "setXYCalibration error " + e.toString());
            }
        }
    }

    public int[] getXYCalibration(){
        // Index 0 is never written and stays 0; with no manager or a failed read, all three
        // entries stay 0.
        int[] cal = new int[3];
        if(mLeiaDisplayManager != null){
            try {
                DisplayConfig.XyPair<Float> alignmentOffset = mLeiaDisplayManager.getDisplayConfig().getAlignmentOffset();
                float xOffsetRight =  alignmentOffset.x;
                float yOffsetDown = alignmentOffset.y;
                // The int cast truncates toward zero, so 3.7 becomes 3 and -2.5 becomes -2.
                cal[1] = (int)xOffsetRight;
                cal[2] = (int)yOffsetDown;
            }
            catch (Exception | Error e){
                Log.e(TAG, "getXYCalibration error " + e.toString());
            }
        }
        return cal;
    }

}
