/*
 * Stand-in for React Native's ReactActivityDelegate: takes the React host from the application and
 * shows a plain root view for the activity's main component.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    activity.setContentView(new ReactRootView(activity, getReactHost(), getMainComponentName()));
  }
}
