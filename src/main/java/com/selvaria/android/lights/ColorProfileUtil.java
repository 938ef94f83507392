/*
 * Writes a color profile's system code into the 2D or 3D backlight color-mode entry of the system
 * settings. On Android M and later without write-settings permission, it opens the system screen
 * for granting that permission to this package and returns without writing, so the caller must
 * call again after the grant.
 */
package com.selvaria.android.lights;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.welterex.androidsdk.display.LeiaDisplayManager;

/** Static helpers that write 2D and 3D color profiles to the system settings. */
class ColorProfileUtil {
  private ColorProfileUtil()  {}

  static void setColorProfile(final LeiaDisplayManager.BacklightMode mode, final ColorProfile colorProfile,
                              final Context context) {
    // The permission check runs only on M and later, where Settings.System.canWrite exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
      final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      intent.setData(Uri.parse("package:" + context.getPackageName()));
      context.startActivity(intent);
      return;
    }
    if (mode == LeiaDisplayManager.BacklightMode.MODE_2D) {
      set2DColorProfile(context, colorProfile);
    } else if (mode == LeiaDisplayManager.BacklightMode.MODE_3D) {
      set3DColorProfile(context, colorProfile);
    } else {
      // Experimental 3D and immersive modes have no setting here and are rejected along with any
      // other value.
      throw new IllegalArgumentException("Unexpected backlight mode " + mode);
    }
  }

  private static void set2DColorProfile(Context context, ColorProfile colorProfile) {
    final ContentResolver cr = context.getContentResolver();
    Settings.System.putInt(cr, "backlight_colormode_2d", colorProfile.mSystemCode);
  }

  private static void set3DColorProfile(Context context, ColorProfile colorProfile) {
    final ContentResolver cr = context.getContentResolver();
    Settings.System.putInt(cr, "backlight_colormode_3d", colorProfile.mSystemCode);
  }
}
