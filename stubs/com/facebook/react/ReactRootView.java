/*
 * Stand-in for React Native's ReactRootView: a plain view that stands for one component of a React
 * host. No JavaScript runs and nothing is rendered into it.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private final ReactHost reactHost;
  private final String jsModuleName;

  public ReactRootView(Context context, ReactHost reactHost, String jsModuleName) {
    super(context);
    this.reactHost = reactHost;
    this.jsModuleName = jsModuleName;
  }

  public ReactHost getReactHost() {
    return reactHost;
  }

  public String getJSModuleName() {
    return jsModuleName;
  }
}
