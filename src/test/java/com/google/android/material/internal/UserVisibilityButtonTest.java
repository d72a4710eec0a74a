/*
 * Checks that UserVisibilityButton keeps the visibility set through setVisibility apart from one
 * applied through applyVisibility, which changes only the shown state.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserVisibilityButtonTest {

    @Test
    public void recordsOnlyTheVisibilityTheUserSets() {
        // The empty braces make an anonymous subclass, so the button can be built on the
        // application context.
        UserVisibilityButton button = new UserVisibilityButton(RuntimeEnvironment.getApplication()) {
        };
        button.setVisibility(View.GONE);
        assertEquals(View.GONE, button.getVisibility());
        button.applyVisibility(View.VISIBLE, false);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, button.getUserSetVisibility());
    }
}
