/*
 * Robolectric tests for AppDialog and for the security-code gate of BaseFeatureView. Each test
 * hosts its dialogs in an AboutActivity built in setUp. Results come back through a shared
 * listener that records them as strings in arrival order. The Page fragment sends restricted
 * change 77 through checkAndSend and logs every message it gets. This lets the tests see whether
 * the change went through after a right code, a wrong code, the forgotten-code button or the
 * child-profile notice.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared dialogs return their results; restricted changes ask for the security code. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Activity the dialogs and the Page fragment are attached to, rebuilt before each test.
     */
    private AboutActivity host;
    private final List<String> results = new ArrayList<>();
    /**
     * Records "result <type>" or "item <index>" in order, so tests read the first answer with
     * results.get(0).
     */
    private final AppDialog.IDialogListener listener = new AppDialog.IDialogListener() {
        @Override
        public void onResult(int resultType, String content) {
            results.add("result " + resultType);
        }

        @Override
        public void onItemSelected(int selectedItem, String content) {
            results.add("item " + selectedItem);
        }
    };

    /** A feature page whose restricted change is message 77; it records the messages it gets. */
    public static class Page extends BaseFeatureView {
        /**
         * The what of every message received, logged before the base class handles it.
         */
        final List<Integer> handled = new ArrayList<>();

        @Override
        protected String getKeyPrefix() {
            return "test_page";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }

        @Override
        public boolean handleMessage(Message msg) {
            handled.add(msg.what);
            return super.handleMessage(msg);
        }
    }

    @After
    public void uninstall() {
        // Reuses FirstRunTest's teardown so subscription information does not leak into the next
        // test.
        new FirstRunTest().uninstall();
    }

    @Before
    public void setUp() {
        MainActivityTest.returningUser();
        host = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static AlertDialog shown() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void confirmDialogReportsTheButtonAndOnlyOneDialogShowsAtATime() {
        // A shown dialog returns the text passed in. While it is open, a second confirm dialog and
        // a message dialog both get null.
        assertEquals("reset", AppDialog.showConfirmDialog(204, null, "reset", host, listener));
        AlertDialog dialog = shown();
        assertNull(AppDialog.showConfirmDialog(204, null, "again", host, listener));
        assertNull(AppDialog.showMessageDialog(200, null, "wrong-category", host, listener));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button is reported as result type 2.
        assertEquals("result 2", results.get(0));
        // With the first dialog closed, a new one can open again. The bundle supplies param1 for
        // its text.
        assertEquals("next", AppDialog.showMessageDialog(104, bundle("param1", "details"), "next", host, listener));
        // Closed as a user would: the one-dialog rule is kept in a static that outlives this test.
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choiceDialogReportsThePickedItem() {
        // Stored frequency 2 is expected to preselect list position 1. The click then reports the
        // tapped position itself, 2.
        ApplicationSettings.getInstance().putInt(ApplicationSettings.Key.SCAN_FREQUENCY, 2);
        AppDialog.showChoiceDialog(304, "frequency", host, listener);
        ListView list = shown().getListView();
        assertEquals(1, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(2);
        assertEquals("item 2", results.get(0));
    }

    /**
     * Stores code 4321, attaches a Page, and asks it to send change 77. With a code set, this
     * opens the code dialog instead of sending the change at once.
     */
    private Page restrictedChange() {
        FSMSPasswordUtility.savePassword("4321", null);
        Page page = new Page();
        // The looper is idled after the commit so the fragment is attached before checkAndSend
        // runs.
        host.getSupportFragmentManager().beginTransaction().add(page, "page").commit();
        ShadowLooper.idleMainLooper();
        page.checkAndSend(77, true, "test change");
        return page;
    }

    /**
     * Depth-first search for the first EditText under view, or null if there is none;
     * FinderPageTest uses it as well.
     */
    static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void restrictedChangeGoesOnOnlyWithTheRightSecurityCode() {
        Page page = restrictedChange();
        AlertDialog dialog = shown();
        // While the code dialog is open, change 77 has not been sent.
        assertTrue(!page.handled.contains(77));
        field(dialog.getWindow().getDecorView()).setText("1111");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A wrong code, 1111, never sends 77; the page gets message 4 instead.
        assertTrue(!page.handled.contains(77));
        assertTrue(page.handled.contains(4));

        // A fresh attempt opens a new code dialog, and the right code 4321 lets change 77 through.
        page.checkAndSend(77, true, "test change");
        dialog = shown();
        field(dialog.getWindow().getDecorView()).setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.handled.contains(77));
    }

    @Test
    public void forgottenCodeOpensItsHelpAndChildProfilesGetTheLockedNotice() {
        restrictedChange();
        // The neutral button leads to ForgotSecurityCodeActivity.
        shown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ForgotSecurityCodeActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        ApplicationSettings settings = ApplicationSettings.getInstance();
        // Signed in to parenting with a child profile, the same request shows a notice mentioning
        // "parent" instead of asking for the code. Confirming that notice does not send 77.
        settings.putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        settings.putBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, true);
        Page child = restrictedChange();
        AlertDialog locked = shown();
        assertTrue(shadowOf(locked).getMessage().toString(), shadowOf(locked).getMessage().toString().contains("parent"));
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!child.handled.contains(77));
    }

    private static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putCharSequence(key, value);
        return b;
    }
}
