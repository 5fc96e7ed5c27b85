/*
 * Gives React Native JavaScript a promise-based call that opens a URL in a browser app: it queries
 * which activities handle a fixed https link, takes the package of the first match, and sends a
 * VIEW intent for the caller's URL pinned to that package.
 */
package com.weltabex.nativesupport;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

public class WeltabexNativeSupportModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public WeltabexNativeSupportModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void openInBrowser(String url, Promise promise) {
    try {
      // Resolve a generic web link to find which browser handles it
      Uri uri = Uri.parse("https://browser-probe.example");
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      List<ResolveInfo> activities = reactContext.getPackageManager().queryIntentActivities(intent,
          PackageManager.MATCH_ALL);

      // An empty result list makes get(0) throw, so the promise rejects instead of launching
      // anything.
      ResolveInfo res = activities.get(0);
      String preferredBrowserPackageName = res.activityInfo.packageName;

      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // Android needs this flag here because the launch comes from the application context, not an
      // Activity.
      browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      browserIntent.setPackage(preferredBrowserPackageName);
      reactContext.startActivity(browserIntent);
      promise.resolve(preferredBrowserPackageName);
    }
    catch(Throwable e) {
      promise.reject(e);
    }
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "WeltabexNativeSupport";
  }
}
