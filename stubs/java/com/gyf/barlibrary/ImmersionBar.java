// Stand-in for ImmersionBar (not served under this package): sets the status bar colour and
// fitsSystemWindows on the activity's content view.
package com.gyf.barlibrary;

import android.app.Activity;
import android.view.ViewGroup;

public class ImmersionBar {

    private final Activity activity;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar fitsSystemWindows(boolean fits) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).setFitsSystemWindows(fits);
        return this;
    }

    public ImmersionBar statusBarColor(int colorRes) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
        return this;
    }

    public void init() {
    }
}
