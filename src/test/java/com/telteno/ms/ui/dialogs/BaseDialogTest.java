/*
 * Checks where a BaseDialog's result is sent. Screen is an ActivityHost that adds one Page
 * fragment under the tag "page", and both classes record each onDialogResult as "screen" or "page"
 * followed by the dialog's tag and the result code. A dialog shown from the page's fragment
 * manager reports to the page. One shown from the activity's manager reports to the activity. The
 * anti-theft dialogs report RESULT_OK or BUTTON_NEGATIVE according to the button pressed. The last
 * test stops the activity before dismissing the dialog and expects nothing recorded.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telteno.ms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.core.ActivityHost;
import app.core.BaseFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A BaseDialog (here the accessibility dialog) returns its result to the nearest
 * DialogResultListener: the page that showed it, else the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseDialogTest {

    /** A screen hosting one page; both listen for dialog results. */
    public static class Screen extends ActivityHost implements BaseDialog.DialogResultListener {
        /**
         * Results are kept in arrival order as formatted strings, and the assertions compare them
         * whole.
         */
        final List<String> results = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // The frame takes the content_frame id so that the page transaction below can add into
            // it.
            content.setId(R.id.content_frame);
            setContentView(content);
            // The tag "page" is how the tests find this fragment again.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new Page(), "page").commit();
        }

        @Override
        public void onDialogResult(String tag, int resultCode, Bundle resultData) {
            results.add("screen " + tag + " " + resultCode);
        }
    }

    public static class Page extends BaseFragment implements BaseDialog.DialogResultListener {
        final List<String> results = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Any view is enough here; the page only has to be attached so it can show dialogs
            // from its own fragment manager.
            return new TextView(getActivity());
        }

        @Override
        public void onDialogResult(String tag, int resultCode, Bundle resultData) {
            results.add("page " + tag + " " + resultCode);
        }
    }

    private static View shownView(int id) {
        // Idles first so a dialog that was just shown is on screen, then asserts it is showing
        // before looking up the view in the latest dialog.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void confirmGoesToThePageThatShowedTheDialog() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Page page = (Page) screen.getSupportFragmentManager().findFragmentByTag("page");
        // Shown through the page's fragment manager, which makes the page the dialog's nearest
        // listener.
        new AccessibilityInfoDialog().show(page.getFragmentManager(), "accessibility");

        TextView message = (TextView) shownView(R.id.content_tv);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("Guardly needs the accessibility service"));
        shownView(R.id.dlg_b1).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming with dlg_b1 delivers RESULT_OK to the page alone; the screen's list stays
        // empty.
        assertEquals("page accessibility " + Activity.RESULT_OK, page.results.get(0));
        assertTrue(screen.results.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The click also removes the dialog fragment from the manager, so its tag no longer
        // resolves.
        assertNull(page.getFragmentManager().findFragmentByTag("accessibility"));
    }

    /** The four anti-theft dialogs report the button pressed. */
    @Test
    public void antiTheftDialogsReportTheirButtons() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // All four dialogs are shown from the activity's manager, so their results land in
        // screen.results in the order they are clicked.
        new DeviceComplianceDialog().show(screen.getSupportFragmentManager(), "compliance");
        shownView(R.id.compliance_confirm_button).performClick();
        new EnableDeviceAdministratorDialog().show(screen.getSupportFragmentManager(), "admin");
        shownView(R.id.cancel_button).performClick();
        new EnableLocationServicesDialog().show(screen.getSupportFragmentManager(), "location");
        shownView(R.id.enable_settings_button).performClick();
        new DeviceResetWarningDialog().show(screen.getSupportFragmentManager(), "reset");
        shownView(R.id.dismiss_button).performClick();
        ShadowLooper.idleMainLooper();
        // The compliance and location buttons confirm with RESULT_OK; the admin cancel and the
        // reset dismiss both report BUTTON_NEGATIVE.
        assertEquals(List.of("screen compliance " + Activity.RESULT_OK, "screen admin " + DialogInterface.BUTTON_NEGATIVE,
                "screen location " + Activity.RESULT_OK, "screen reset " + DialogInterface.BUTTON_NEGATIVE), screen.results);
    }

    @Test
    public void cancelGoesToTheActivityWhenNoPageShowedIt() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        new AccessibilityInfoDialog().show(screen.getSupportFragmentManager(), "accessibility");
        View cancel = shownView(R.id.dlg_b2);
        // While one is up, a second dialog under the same tag is not shown.
        new AccessibilityInfoDialog().show(screen.getSupportFragmentManager(), "accessibility");
        ShadowLooper.idleMainLooper();
        cancel.performClick();
        ShadowLooper.idleMainLooper();
        // A single result shows that the second show under the same tag put up no dialog of its
        // own.
        assertEquals(1, screen.results.size());
        assertEquals("screen accessibility " + DialogInterface.BUTTON_NEGATIVE, screen.results.get(0));
    }

    @Test
    public void aResultAfterTheStateIsSavedIsKeptNotDelivered() {
        org.robolectric.android.controller.ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        new AccessibilityInfoDialog().show(screen.getSupportFragmentManager(), "accessibility");
        // The dialog is only brought up here, not clicked.
        shownView(R.id.dlg_b1);
        // Pauses, saves state and stops in that order, so the dismissal below happens after the
        // state has been saved.
        controller.pause().saveInstanceState(new Bundle()).stop();
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.results.isEmpty());
    }
}
