/*
 * An image button that remembers the last visibility set through setVisibility, while
 * applyVisibility with userSet false changes what is shown without changing that remembered value.
 */
package com.google.android.material.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageButton;

@SuppressLint("AppCompatCustomView")
public class UserVisibilityButton extends ImageButton {
    private int userSetVisibility;

    /**
     * Only calls with userSet true update userSetVisibility. Until the first such call,
     * getUserSetVisibility returns 0, the int value of View.VISIBLE.
     */
    public final void applyVisibility(int visibility, boolean userSet) {
        super.setVisibility(visibility);
        if (userSet) {
            this.userSetVisibility = visibility;
        }
    }

    public final int getUserSetVisibility() {
        return this.userSetVisibility;
    }

    @Override
    public void setVisibility(int visibility) {
        applyVisibility(visibility, true);
    }

    protected UserVisibilityButton(Context context) {
        super(context);
    }
}
