// Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu: the menu (behind) view under the content view.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private View mBehind, mContent;
    private int mBehindOffset;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** The menu goes under the content and stays hidden until the menu shows. */
    public void setMenu(View view) {
        if (mBehind != null)
            removeView(mBehind);
        mBehind = view;
        view.setVisibility(View.GONE);
        addView(view, 0);
    }

    public void setContent(View view) {
        if (mContent != null)
            removeView(mContent);
        mContent = view;
        addView(view);
    }

    /** The width of the content that stays visible while the menu shows. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
    }

    /** The stand-in does not animate, so there is no fade to turn off. */
    public void setFadeEnabled(boolean enabled) {
    }

    /** The stand-in opens only through toggle/showMenu, so the content takes no drag gestures in any mode. */
    public void setTouchModeAbove(int mode) {
    }

    public boolean isMenuShowing() {
        return mBehind != null && mBehind.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens at once; the library slides the content aside instead.
     */
    public void showMenu() {
        if (mBehind != null)
            mBehind.setVisibility(View.VISIBLE);
        if (mContent != null)
            mContent.setTranslationX(getWidth() - mBehindOffset);
    }

    public void showContent() {
        if (mBehind != null)
            mBehind.setVisibility(View.GONE);
        if (mContent != null)
            mContent.setTranslationX(0);
    }

    public void toggle() {
        if (isMenuShowing())
            showContent();
        else
            showMenu();
    }
}
