/*
 * Listens to every global layout of the given view and sets the height of its first child to the
 * window's visible height whenever the two differ.
 */
package com.elnevo.dingxgz.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class AndroidBug5497Workaround {

    // 每次布局时把内容的高度设为可见区域的高度, 键盘弹出时页面不被压扁
    public static void assistActivity(View content) {
        // content must be a ViewGroup that already has a first child.
        final View child = ((ViewGroup) content).getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            child.getWindowVisibleDisplayFrame(r);
            // For example, a visible frame with top 50 and bottom 1000 gives a height of 950.
            int height = r.bottom - r.top;
            // Setting the height only when it changes keeps requestLayout from firing on every
            // layout pass.
            if (child.getLayoutParams().height != height) {
                child.getLayoutParams().height = height;
                child.requestLayout();
            }
        });
    }
}
