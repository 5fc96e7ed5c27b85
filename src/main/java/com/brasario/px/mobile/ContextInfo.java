/*
 * Builds, in one pass, the nested context map that events carry, from the package manager, Build
 * constants, default locale and timezone, and display metrics. Each section is its own PropertyMap
 * stored inside the result. Code holding the ContextInfo can therefore fetch a section with
 * getValueMap and add to it in place, as AdvertisingIdTask does for device.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.brasario.px.mobile.core.BuildConfig;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device context every event carries: app, device, os, library, locale, screen and timezone.
 */
class ContextInfo extends PropertyMap {
    ContextInfo(Map<String, Object> map) {
        super(map);
    }

    static ContextInfo getContextInfo(Context context, boolean collectDeviceId) {
        ContextInfo info = new ContextInfo(new LinkedHashMap<String, Object>());
        PackageManager packageManager = context.getPackageManager();
        PropertyMap app = new PropertyMap();
        // loadLabel gives a CharSequence; valueOf flattens it to plain text.
        app.put("name", String.valueOf(context.getApplicationInfo().loadLabel(packageManager)));
        try {
            // If the package cannot be found, version and build are left out, while name and
            // package are still set.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            app.put("version", packageInfo.versionName);
            app.put("build", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        app.put("package", context.getPackageName());
        info.put("app", app);

        PropertyMap device = new PropertyMap();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        if (collectDeviceId) {
            // This is added only when the caller asks for it; ANDROID_ID is the per-device id from
            // secure settings.
            device.put("id", android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID));
        }
        info.put("device", device);

        PropertyMap os = new PropertyMap();
        os.put("name", "Android");
        os.put("version", Build.VERSION.RELEASE);
        info.put("os", os);

        PropertyMap library = new PropertyMap();
        library.put("name", "brasario-px-android");
        library.put("version", BuildConfig.VERSION_NAME);
        info.put("library", library);

        // This is a BCP 47 tag, for example en-US.
        info.put("locale", Locale.getDefault().toLanguageTag());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        PropertyMap screen = new PropertyMap();
        screen.put("density", metrics.density);
        // Width and height are in physical pixels and density is the scale factor, such as 2.0 on
        // a 320 dpi screen.
        screen.put("width", metrics.widthPixels);
        screen.put("height", metrics.heightPixels);
        info.put("screen", screen);
        info.put("timezone", TimeZone.getDefault().getID());
        return info;
    }
}
