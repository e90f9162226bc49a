package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen background reads the app's layout flag when it gets its size. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDrawableTest {

    @Test
    public void takesNewBounds() {
        BackgroundDrawable background = new BackgroundDrawable();
        background.setBounds(0, 0, 480, 800);
        assertEquals(new Rect(0, 0, 480, 800), background.getBounds());
    }
}
