package com.selvaria.android.lights;

import android.content.Context;
import android.util.Log;

import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class implementing the LeiaDisplayManager API which uses LeiaLightsManager methods for legacy displays.
 */
class LeiaDisplayManagerV2Impl implements LeiaDisplayManager {
  private static final String TAG = "DisplayManagerV2Impl";

  // panel resolution and number of views of a legacy display
  static class ViewConfig {
    static class Resolution {
      int x;
      int y;

      Resolution(int x, int y) {
        this.x = x;
        this.y = y;
      }

      @Override
      public String toString() {
        return "Resolution{" +
            "x=" + x +
            ", y=" + y +
            '}';
      }
    }

    static class NumberOfViews {
      int x;
      int y;

      NumberOfViews(int x, int y) {
        this.x = x;
        this.y = y;
      }

      @Override
      public String toString() {
        return "NumberOfViews{" +
            "x=" + x +
            ", y=" + y +
            '}';
      }
    }

    Resolution resolution;
    NumberOfViews numberOfViews;

    /**
     * Arguments run resolution x, resolution y, then views x, views y.
     */
    ViewConfig(int resX, int resY, int viewX, int viewY) {
      resolution = new Resolution(resX, resY);
      numberOfViews = new NumberOfViews(viewX, viewY);
    }

    @Override
    public String toString() {
      return "ViewConfig{" +
          "resolution=" + resolution +
          ", numberOfViews=" + numberOfViews +
          '}';
    }
  }

  enum Orientation {
    LANDSCAPE,
    PORTRAIT
  }

  private LeiaLightsManager mLeiaLightsManager;
  private Set<BacklightEventListener> mBacklightEventListeners = new HashSet<>();

  /**
   * Construct a new LeiaDisplayManagerV2Impl
   *
   * @param leiaLightsManager the LeiaLightsManager object
   */
  LeiaDisplayManagerV2Impl(LeiaLightsManager leiaLightsManager) {
    // Every reflective call in this class is invoked on this instance.
    mLeiaLightsManager = leiaLightsManager;
  }

  /**
   * Collects LeiaLightsManager's declared methods through reflection
   *
   * @return hash-map of String names for methods and corresponding objects
   */
  private Map<String, Method> getMethods() {
    // Methods are keyed by name only, so overloads share one entry, and which one is kept follows
    // getDeclaredMethods order, which Java leaves unspecified. The map is rebuilt on every call. A
    // missing name maps to null, which every caller except getSystemDisparity dereferences at
    // once.
    Method[] methods = LeiaLightsManager.class.getDeclaredMethods();
    Map<String, Method> methodMap = new HashMap<>();
    for (Method method : methods) {
      methodMap.put(method.getName(), method);
    }

    return methodMap;
  }

  //
  // Getters.
  //

  /**
   * Get the display platform version
   *
   * @return string denoting the display platform version
   */
  @Override
  public String getPlatformVersion() {
    return "2.0";
  }

  /**
   * Get what the current display backlight mode is
   *
   * @return the current backlight mode
   */
  @Override
  public BacklightMode getBacklightMode() {
    // getPlatformVersion() returns "2.0", so the reflective path below is the one taken.
    if (getPlatformVersion().equals("2.0")) {
      Log.d(TAG, "Invoking getBacklightMode() on legacy platform.");
      Method getBacklightModeMethod = getMethods().get("getBacklightMode");
      if (getBacklightModeMethod.getGenericParameterTypes().length != 0) {
        throw new IllegalArgumentException("Unexpected method parameters.");
      }
      try {
        // The cast unboxes a returned Integer. 2 maps to MODE_2D, 3 maps to MODE_3D, and any other
        // value throws.
        int backlightMode = (int) getBacklightModeMethod.invoke(mLeiaLightsManager);
        BacklightMode backlightModeEnum;
        switch (backlightMode) {
          case 2:
            backlightModeEnum = BacklightMode.MODE_2D;
            break;
          case 3:
            backlightModeEnum = BacklightMode.MODE_3D;
            break;
          default:
            throw ExceptionUtils.createUnexpectedBacklightException(Integer.toString(backlightMode));
        }
        return backlightModeEnum;
      } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
        throw new RuntimeException(e);
      }
    } else {
      LeiaLightsManager.BacklightMode backlightMode = mLeiaLightsManager.getBacklightMode();
      switch (backlightMode) {
        case MODE_3D:
        case MODE_3D_EXPERIMENTAL:
          return BacklightMode.MODE_3D;
        case MODE_2D:
        case MODE_IMMERSIVE:
          return BacklightMode.MODE_2D;
        default:
          throw ExceptionUtils.createIllegalBacklightArgumentException();
      }
    }
  }

  /**
   * Get ViewConfig-object
   *
   * @return ViewConfig-object denoting the display platform configuration
   */
  private ViewConfig getViewConfig() {
    Log.d(TAG, "Invoking getViewConfig() on legacy platform.");

    // resolution and number of views are fixed values on legacy platforms
    return new ViewConfig(2560, 1440, 4, 4);
  }

  /**
   * Get the alignment offset in px for the supplied orientation
   *
   * @param orientation the orientation for which the offset is meant
   * @return the requested offset in px
   */
  private int getOffset(Orientation orientation) {
    Log.d(TAG, "Invoking getOffset() on legacy platform.");
    Method getXYCalibrationMethod = getMethods().get("getXYCalibration");
    if (getXYCalibrationMethod.getGenericParameterTypes().length != 0) {
      throw new IllegalArgumentException("Unexpected method parameters.");
    }
    int[] xyCalibration;
    try {
      xyCalibration = (int[]) getXYCalibrationMethod.invoke(mLeiaLightsManager);
    } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
      throw new RuntimeException(e);
    }

    // the calibration array is expected to hold three elements, offsets at indices 1 and 2
    if (xyCalibration.length != 3) {
      throw new RuntimeException();
    }

    int offset;
    switch (orientation) {
      case PORTRAIT:
        offset = xyCalibration[1];
        break;
      case LANDSCAPE:
        offset = xyCalibration[2];
        break;
      default:
        throw ExceptionUtils.createIllegalOrientationException();
    }

    return offset;
  }

  /**
   * Get the ACT coefficients for the supplied orientation ( landscape and portrait )
   *
   * @param orientation the orientation for which to get the coefficients
   * @return a 2x1 array containing the requested coefficients
   */
  private float[] getACT(Orientation orientation) {
    Log.d(TAG, "Invoking getACT() on legacy platform.");
    // hardcoded coefficients for legacy platforms
    switch (orientation) {
      case PORTRAIT:
        return new float[]{0.09f, 0.035f};
      case LANDSCAPE:
        return new float[]{0.002f, 0.003f};
      default:
        throw ExceptionUtils.createIllegalOrientationException();
    }
  }

  /**
   * Get system disparity
   *
   * @return system disparity
   */
  private int getSystemDisparity() {
    Log.d(TAG, "Invoking getSystemDisparity() on legacy platform.");
    int systemDisparity;
    Method getSystemScalingMethod = getMethods().get("getSystemScaling");
    // This is the only getter that tolerates a missing method; the others fail on a null lookup.
    if (getSystemScalingMethod == null) {
      // Fall back to a conservative disparity when the method is unavailable.
      return 8;
    }

    if (getSystemScalingMethod.getGenericParameterTypes().length != 0) {
      throw new IllegalArgumentException("Unexpected method parameters.");
    }
    try {
      // The result must be an Integer; any other return type becomes a ClassCastException, which
      // is rethrown wrapped in a RuntimeException.
      systemDisparity = (int) getSystemScalingMethod.invoke(mLeiaLightsManager);
    } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
      throw new RuntimeException(e);
    }
    return systemDisparity;
  }

  /**
   * Checks current display configuration using appropriate getters
   *
   * @return object containing the current converted display configuration values
   */
  @Override
  public DisplayConfig getDisplayConfig() {
    DisplayConfig displayConfig = new DisplayConfig();
    ViewConfig viewConfig = getViewConfig();
    int systemDisparity = getSystemDisparity();
    int xAlignmentOffset = getOffset(Orientation.PORTRAIT);
    int yAlignmentOffset = getOffset(Orientation.LANDSCAPE);
    float[] xViewSharpeningCoefficients = getACT(Orientation.PORTRAIT);
    float[] yViewSharpeningCoefficients = getACT(Orientation.LANDSCAPE);
    // The components are stored swapped: the 2560 x 1440 ViewConfig becomes x = 1440, y = 2560,
    // and the view count is swapped the same way, so the dot-pitch check below sees 1440.
    displayConfig.mPanelResolution = new DisplayConfig.XyPair<>(viewConfig.resolution.y,
        viewConfig.resolution.x);
    // Here too x takes the landscape offset (calibration index 2) and y the portrait offset (index
    // 1), the opposite of the local variable names.
    displayConfig.mAlignmentOffset = new DisplayConfig.XyPair<>((float) yAlignmentOffset,
        (float) xAlignmentOffset);
    // x receives the landscape coefficients {0.002, 0.003} and y the portrait ones {0.09, 0.035}.
    displayConfig.mViewSharpeningCoefficients = new DisplayConfig.XyPair<>(
        Arrays.asList(yViewSharpeningCoefficients[0], yViewSharpeningCoefficients[1]),
        Arrays.asList(xViewSharpeningCoefficients[0], xViewSharpeningCoefficients[1]));
    displayConfig.mSystemDisparity = systemDisparity;
    displayConfig.mBeta = 1.4f;
    displayConfig.mGamma = 2.2f;
    displayConfig.mNumViews = new DisplayConfig.XyPair<>(viewConfig.numberOfViews.y,
        viewConfig.numberOfViews.x);
    // dot pitch depends on the panel resolution
    if (displayConfig.mPanelResolution.x == 1440) {
      displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(4.9305554E-2f, 4.921875E-2f);
    } else if (displayConfig.mPanelResolution.x == 1600) {
      displayConfig.mDotPitchInMm = new DisplayConfig.XyPair<>(0.09045f, 0.09045f);
    }

    return displayConfig;
  }

  /**
   * Get the 2D ( 1st index ) and 3D ( 2nd index ) backlight ratios for the supplied backlight mode
   *
   * @param backlightMode the backlight mode from which to get the ratios
   * @return a 2x1 array containing the 2D ( 1st index ) and 3D ( 2nd index ) backlight ratio for
   * the supplied backlight mode
   */
  @Override
  public float[] getBacklightRatios(BacklightMode backlightMode) {
    Log.d(TAG, "Invoking getBacklightRatios() on legacy platform.");
    // Only the active mode's ratios are read from LeiaLightsManager; an inactive mode gets fixed
    // ratios without touching the device.
    if (backlightMode != getBacklightMode()) {
      switch (backlightMode) {
        case MODE_2D:
          return new float[]{1.0f, 0.1f};
        case MODE_3D:
          return new float[]{0.0f, 1.0f};
        default:
          throw ExceptionUtils.createIllegalBacklightArgumentException();
      }
    }

    // the requested mode is active, retrieve the current values

    float ratio2d;
    Method getRatio2dMethod = getMethods().get("getRatio2d");
    if (getRatio2dMethod.getGenericParameterTypes().length != 0) {
      throw new IllegalArgumentException("Unexpected method parameters.");
    }
    try {
      ratio2d = (float) getRatio2dMethod.invoke(mLeiaLightsManager);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }

    float ratio3d;
    Method getRatio3dMethod = getMethods().get("getRatio3d");
    if (getRatio3dMethod.getGenericParameterTypes().length != 0) {
      throw new IllegalArgumentException("Unexpected method parameters.");
    }
    try {
      ratio3d = (float) getRatio3dMethod.invoke(mLeiaLightsManager);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }

    return new float[]{ratio2d, ratio3d};
  }


  //
  // Setters.
  //

  /**
   * Set the 2D ( 1st supplied value ) and 3D ( 2nd supplied value ) backlight ratio for the supplied
   * backlight mode
   *
   * @param backlightMode the backlight mode for which to set the backlight ratios
   * @param ratio2d       the new 2D ratio
   * @param ratio3d       the new 3D ratio
   */
  @Override
  public void setBacklightRatios(BacklightMode backlightMode, float ratio2d, float ratio3d) {
    Log.d(TAG, "Invoking setBacklightRatios() on legacy platform.");
    Method method = getMethods().get("setBacklightSettings");
    int lightMode;
    // These are the same 2 and 3 codes that getBacklightMode() decodes; MODE_IMMERSIVE and
    // MODE_3D_EXPERIMENTAL fold into them.
    switch (backlightMode) {
      case MODE_2D:
      case MODE_IMMERSIVE:
        lightMode = 2;
        break;
      case MODE_3D:
      case MODE_3D_EXPERIMENTAL:
        lightMode = 3;
        break;
      default:
        throw ExceptionUtils.createIllegalBacklightArgumentException();
    }
    try {
      method.invoke(mLeiaLightsManager, lightMode, ratio2d, ratio3d);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Set the color profile for the supplied backlight mode to the supplied profile
   *
   * @param backlightModeToSet the backlight mode for which to set the color profile
   * @param colorProfile       the profile to set
   * @param context            the Context-object
   */
  @Override
  public void setColorProfile(BacklightMode backlightModeToSet, ColorProfile colorProfile,
                              Context context) {
    ColorProfileUtil.setColorProfile(backlightModeToSet, colorProfile, context);
  }

  /**
   * Sets all current display configuration values to the defaults; not implemented on this platform
   */
  @Override
  public void restoreDefaults() {
    Log.w(TAG, "restoreDefaults() unimplemented on this platform.");
  }

  /**
   * Set both display alignment offsets to the supplied values
   *
   * @param xAlignmentOffset alignment offset value for the x ( horizontal ) direction
   * @param yAlignmentOffset alignment offset value for the y ( vertical ) direction
   */
  @Override
  public void setAlignmentOffset(float xAlignmentOffset, float yAlignmentOffset) {
    Log.w(TAG, "setOffset() unimplemented on this platform.");
  }

  /**
   * Set the view-sharpening coefficients to the supplied values
   *
   * @param xA view-sharpening coefficient a for the x ( horizontal ) direction
   * @param xB view-sharpening coefficient b for the x ( horizontal ) direction
   * @param yA view-sharpening coefficient a for the y ( vertical ) direction
   * @param yB view-sharpening coefficient b for the y ( vertical ) direction
   */
  @Override
  public void setViewSharpeningCoefficients(float xA, float xB, float yA, float yB) {
    Log.w(TAG, "setACT() unimplemented on this platform.");
  }

  /**
   * Set system disparity value to the supplied value
   *
   * @param systemDisparity the system disparity value to set
   */
  @Override
  public void setSystemDisparity(int systemDisparity) {
    Log.w(TAG, "setSystemDisparity() unimplemented on this platform.");
  }

  /**
   * Set the backlight transition duration
   *
   * @param targetRatio2D  target 2D ratio
   * @param targetRatio3D  target 3D ratio
   * @param transitionTime duration for the transition
   */
  @Override
  public void setBacklightTransitionDuration(final float targetRatio2D, float targetRatio3D, int transitionTime) throws InterruptedException {
    // Each step sleeps 10 ms, so 100 steps per unit of transitionTime make the loop last about
    // transitionTime seconds plus call overhead. For example, 2 gives 200 steps, and moving 2D
    // from 0.1 to 1.0 adds 0.0045 per step. A zero or negative value runs no steps and only sets
    // the target.
    int timeScale = transitionTime * 100;

    // Start at the current backlight ratios
    float ratio2D = getBacklightRatios(getBacklightMode())[0];
    float ratio3D = getBacklightRatios(getBacklightMode())[1];

    // Calc the change from current to target ratio
    float incrementRatio2D = ((targetRatio2D - ratio2D) / timeScale);
    float incrementRatio3D = ((targetRatio3D - ratio3D) / timeScale);

    for (int i = 0; i < timeScale; i++) {
      // Smoothly change the backlight to allow for graceful transition
      setBacklightTransition(ratio2D, ratio3D);
      System.out.println(ratio2D);
      System.out.println(ratio3D);
      Thread.sleep(10);

      ratio2D += incrementRatio2D;
      ratio3D += incrementRatio3D;
    }
    setBacklightTransition(targetRatio2D, targetRatio3D);
  }


  /**
   * Get the brightness level; always 0 on this platform
   *
   * @param context context
   * @return brightness level
   */
  @Override
  public int getBrightnessLevel(Context context) {
    return 0;
  }

  @Override
  public void setBacklightTransition(float ratio2D, float ratio3D) {
    Log.w(TAG, "setBacklightTransition() unimplemented on this platform.");
  }

  /**
   * Set the brightness level
   *
   * @param brightnessLevel the brightness level to set
   */
  @Override
  public void setBrightnessLevel(int brightnessLevel) {
    Log.d(TAG, "Invoking setBrightnessLevel() on legacy platform.");
    Method method = getMethods().get("setBrightnessLevel");
    // Integer.TYPE is the primitive int, so a method taking a boxed Integer is rejected too.
    if (method.getGenericParameterTypes().length != 1 || method.getGenericParameterTypes()[0] != Integer.TYPE) {
      throw new IllegalArgumentException("Unexpected method parameters.");
    }
    try {
      method.invoke(mLeiaLightsManager, brightnessLevel);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Set the display backlight to the desired mode ( 2D or 3D ). No effect if the desired mode is already active
   *
   * @param backlightMode the desired backlight mode
   */
  @Override
  public void setBacklightMode(BacklightMode backlightMode) {
    requestBacklightMode(backlightMode);
  }

  /**
   * Request the display backlight to change to the desired mode ( 2D or 3D ). No effect if the desired mode is already active
   *
   * @param backlightMode the desired backlight mode
   */
  @Override
  public void requestBacklightMode(BacklightMode backlightMode) {
    // getBacklightMode() itself reflects into LeiaLightsManager. If the requested mode is already
    // active, this returns before any listener is notified.
    if (getBacklightMode() == backlightMode) {
      return;
    }

    Log.d(TAG, "Invoking requestBacklightMode() on legacy platform.");

    // Listeners hear of the new mode before the method lookup and invoke, so they are notified
    // even if those then throw. HashSet iteration gives no fixed notification order.
    for (BacklightEventListener backlightEventListener : mBacklightEventListeners) {
      backlightEventListener.onBacklightModeChanged(backlightMode);
    }

    Method method = getMethods().get("setBacklightMode");
    if (method.getGenericParameterTypes().length != 1 || method.getGenericParameterTypes()[0] != Integer.TYPE) {
      throw new IllegalStateException("Unexpected method parameters.");
    }
    int lightMode;
    switch (backlightMode) {
      case MODE_2D:
      case MODE_IMMERSIVE:
        lightMode = 2;
        break;
      case MODE_3D:
      case MODE_3D_EXPERIMENTAL:
        lightMode = 3;
        break;
      default:
        // MODE_TRANSITION returns here after listeners were already notified, leaving the
        // backlight unchanged.
        return;
    }
    try {
      method.invoke(mLeiaLightsManager, lightMode);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Register a BacklightEventListener
   */
  @Override
  public void registerBacklightEventListener(BacklightEventListener backlightEventListener) {
    // Set semantics: registering the same listener twice keeps one entry, so it is notified once
    // per change.
    mBacklightEventListeners.add(backlightEventListener);
  }

  /**
   * De-register a BacklightEventListener
   */
  @Override
  public void deregisterBacklightEventListener(BacklightEventListener backlightEventListener) {
    mBacklightEventListeners.remove(backlightEventListener);
  }

  //
  // Event callbacks (no-op on legacy platforms).
  //

  /**
   * onResume callback for LeiaDisplayManager objects
   */
  @Override
  public void onResume() {
  }

  /**
   * onPause callback for LeiaDisplayManager objects
   */
  @Override
  public void onPause() {
  }

  /**
   * onWindowFocusChanged callback for LeiaDisplayManager objects
   */
  @Override
  public void onWindowFocusedChanged(boolean hasFocus) {
  }
}
