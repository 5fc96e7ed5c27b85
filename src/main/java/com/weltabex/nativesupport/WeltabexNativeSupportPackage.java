/*
 * Registers the native support module with React Native, creating one module instance for each
 * application context and adding no view managers.
 */
package com.weltabex.nativesupport;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WeltabexNativeSupportPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module is built each time React asks for modules, bound to the context passed in.
    return Arrays.<NativeModule>asList(
        new WeltabexNativeSupportModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
