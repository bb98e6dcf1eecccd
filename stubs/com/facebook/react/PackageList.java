/*
 * Stand-in for the PackageList that React Native's autolinking generates: the packages linked into
 * this app, which here is its one Expo module.
 */
package com.facebook.react;

import android.app.Application;

import expo.modules.diriveoverlay.JaldezoOfferOverlayModule;
import expo.modules.kotlin.modules.Module;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  public PackageList(Application application) {
  }

  public ArrayList<Module> getPackages() {
    return new ArrayList<>(Arrays.<Module>asList(new JaldezoOfferOverlayModule()));
  }
}
