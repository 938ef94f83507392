package com.selvaria.android.lights;

import com.welterex.androidsdk.display.config.ClockwiseOrientation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for organizing information used to configure a display.
 */
public class DisplayConfig {

  /**
   * Fields are package-private and filled within this package. Getters return the stored
   * references, so changing a returned array, list or map changes this config.
   */
  DisplayConfig() {}

  XyPair<Float> mDotPitchInMm;
  XyPair<Integer> mPanelResolution; // AKA Physical Resolution
  XyPair<Integer> mNumViews; // num views along width/height of display
  XyPair<Float> mAlignmentOffset;
  XyPair<List<Float>> mViewSharpeningCoefficients; // AKA anti-aliasing coefficients
  int mSystemDisparity;

  float[] interlacingMatrixLandscape;
  float[] interlacingMatrixLandscape180;
  float[] interlacingMatrixPortrait;
  float[] interlacingMatrixPortrait180;
  float[] interlacingVectorLandscape;
  float[] interlacingVectorLandscape180;
  float[] interlacingVectorPortrait;
  float[] interlacingVectorPortrait180;

  float mBeta;
  float mGamma;
  /**
   * Empty until filled; the initial capacity is 0.
   */
  Map<ClockwiseOrientation, int[][]> mInterlacingConfigs = new HashMap<>(0);

  /**
   * Encapsulates an x and y pair of similar type.
   *
   * @param <T> identical x and y type
   */
  public static class XyPair<T> {
    public final T x;
    public final T y;

    public XyPair(final T x, final T y) {
      this.x = x;
      this.y = y;
    }

    @Override
    public String toString() {
      return "{" + "x=" + arrayToStringHelper(x) + ", y=" + arrayToStringHelper(y) + '}';
    }

    // Prints the contents of a float[] rather than its identity.
    private String arrayToStringHelper(T a) {
        // Only float[] is expanded; other array types print their identity.
        if (a instanceof float[]) {
            return Arrays.toString((float[]) a);
        } else {
            return a.toString();
        }
    }
  }

  /** Panel dot pitch in mm. */
  public XyPair<Float> getDotPitchInMm() {
    return mDotPitchInMm;
  }

  /** Panel resolution in pixels. A.k.a. physical resolution. */
  public XyPair<Integer> getPanelResolution() {
    return mPanelResolution;
  }

  /** The number of angular views available along the x and y axes of the panel. */
  public XyPair<Integer> getNumViews() {
    return mNumViews;
  }

  /** The target alignment position specified as a view number. */
  public XyPair<Float> getAlignmentOffset() {
    return mAlignmentOffset;
  }

  /**
   * The coefficients used in angular view antialiasing. The first two entries per axis (a, b)
   * describe a 1D symmetric convolution kernel; see {@link #getViewSharpeningKernel()}.
   */
  public XyPair<List<Float>> getViewSharpeningCoefficients() {
    return mViewSharpeningCoefficients;
  }

  /** The system disparity. */
  public int getSystemDisparity() {
    return mSystemDisparity;
  }

  public float[] getInterlacingMatrixLandscape() {
    return interlacingMatrixLandscape;
  }

  public float[] getInterlacingMatrixLandscape180() {
    return interlacingMatrixLandscape180;
  }

  public float[] getInterlacingMatrixPortrait() {
    return interlacingMatrixPortrait;
  }

  public float[] getInterlacingMatrixPortrait180() {
    return interlacingMatrixPortrait180;
  }

  public float[] getInterlacingVectorLandscape() {
    return interlacingVectorLandscape;
  }

  public float[] getInterlacingVectorLandscape180() {
    return interlacingVectorLandscape180;
  }

  public float[] getInterlacingVectorPortrait() {
    return interlacingVectorPortrait;
  }

  public float[] getInterlacingVectorPortrait180() {
    return interlacingVectorPortrait180;
  }

  public float getBeta() {
    return mBeta;
  }

  public float getGamma() {
    return mGamma;
  }

  /**
   * Panel size in mm, truncated to whole millimetres. Derived from panel resolution and dot pitch,
   * so ordering is the same.
   */
  public XyPair<Integer> getDisplaySizeInMm() {
    // Truncated, not rounded. For example, 1440 px × 0.0485 mm = 69.84, which gives 69. Resolution
    // and dot pitch must both be set.
    int xDisplaySize = (int) (getPanelResolution().x * getDotPitchInMm().x);
    int yDisplaySize = (int) (getPanelResolution().y * getDotPitchInMm().y);
    return new XyPair<Integer>(xDisplaySize, yDisplaySize);
  }

  /**
   * The resolution of a single angular view. Computed by dividing panel resolution by the number
   * of angular views.
   */
  public XyPair<Integer> getViewResolution() {
    // Integer division drops the remainder, so 2560 / 4 and 2563 / 4 both give 640. The view count
    // on each axis must be non-zero.
    int xViewResolution = getPanelResolution().x / getNumViews().x;
    int yViewResolution = getPanelResolution().y / getNumViews().y;
    return new XyPair<Integer>(xViewResolution, yViewResolution);
  }

  /**
   * The view sharpening / anti-aliasing kernels, as 5-sample 1-D kernels for convolution along the
   * X (horizontal) axis and separately along the Y (vertical) axis, built from the first two stored
   * coefficients of each axis.
   */
  public XyPair<List<Float>> getViewSharpeningKernel() {
          // Each axis needs at least two coefficients; any beyond the first two are ignored.
          List<Float> xKernel = viewSharpeningCoefficientsToKernel(
                          mViewSharpeningCoefficients.x.get(0),
                          mViewSharpeningCoefficients.x.get(1));

          List<Float> yKernel = viewSharpeningCoefficientsToKernel(
                  mViewSharpeningCoefficients.y.get(0),
                  mViewSharpeningCoefficients.y.get(1));

          return new XyPair<List<Float>>(xKernel, yKernel);
  }

  public Map<ClockwiseOrientation, int[][]> getInterlacingConfigs() {
    return mInterlacingConfigs;
  }

  /**
   * Builds the normalized symmetric 5-tap kernel [-b, -a, 1, -a, -b] / (1 - 2a - 2b) from the
   * coefficients a and b.
   */
  private List<Float> viewSharpeningCoefficientsToKernel(float a, float b) {
          // Dividing by 1 - 2a - 2b makes the taps sum to 1, so flat regions keep their level. For
          // example, a = 0.1 and b = 0.05 give denominator 0.7 and taps ≈ [-0.071, -0.143, 1.429,
          // -0.143, -0.071]. If a + b = 0.5, the float division yields infinities or NaN instead
          // of throwing.
          final float denominator = 1 - (2 * a) - (2 * b);

          List<Float> kernel = new ArrayList<Float>(5);
          kernel.add(-b / denominator); // b
          kernel.add(-a / denominator); // a
          kernel.add(1 / denominator);
          kernel.add(-a / denominator); // a
          kernel.add(-b / denominator); // b
          return kernel;
  }


  @Override
  public String toString() {
    // Interlacing data, beta and gamma are not included.
    return "DisplayConfig{\n"
            + "  mDotPitchInMm=" + mDotPitchInMm
            + ",\n  mPanelResolution=" + mPanelResolution
            + ",\n  mNumViews=" + mNumViews
            + ",\n  mAlignmentOffset=" + mAlignmentOffset
            + ",\n  mViewSharpeningCoefficients=" + mViewSharpeningCoefficients
            + ",\n  mSystemDisparity=" + mSystemDisparity
            + ",\n" + "}";
  }
}
