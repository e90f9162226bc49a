package com.telteno.ms.ui.dialogs;

import app.core.ActivityHost;
import app.core.BaseFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ShellScratchTest {
    public static class Host extends ActivityHost implements BaseDialog.DialogResultListener {
        String tag; int code = 99;
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            FrameLayout f = new FrameLayout(this); f.setId(42); setContentView(f);
            getSupportFragmentManager().beginTransaction().add(42, new Page(), "page").commit();
        }
        @Override public void onDialogResult(String tag, int resultCode, Bundle data) { this.tag = tag; this.code = resultCode; }
    }
    public static class Page extends BaseFragment {
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) { TextView t = new TextView(getActivity()); t.setText("page"); return t; }
    }
    public static class Dlg extends BaseDialog implements DialogInterface.OnClickListener {
        @Override public Dialog onCreateDialog(Bundle s) { return new AlertDialog.Builder(getActivity()).setMessage("hi").setPositiveButton("OK", this).create(); }
        @Override public void onClick(DialogInterface d, int which) { resultCode = which; }
    }

    @Test
    public void framework() {
        Host h = Robolectric.buildActivity(Host.class).setup().get();
        assertNotNull(h.getSupportFragmentManager().findFragmentByTag("page"));
        assertTrue(h.getSupportFragmentManager().findFragmentByTag("page").isReady());
        assertEquals(1, ((ViewGroup) h.findViewById(42)).getChildCount());
        new Dlg().show(h.getSupportFragmentManager(), "d");
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("d", h.tag);
        assertEquals(-1, h.code);
        assertNull(h.getSupportFragmentManager().findFragmentByTag("d"));
    }
}
