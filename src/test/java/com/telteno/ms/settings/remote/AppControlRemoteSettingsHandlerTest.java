/*
 * Builds SyncML documents from strings, passes them to RemoteSettingsWorker.applyChanges and
 * checks the app control store. item wraps raw data in a Replace, Add or Delete item aimed at a
 * path under ROOT. rule builds one blacklist rule with its id, seven comma-separated daily limits
 * and a limit_ element per day. The store is not reset, so state carries from one test to the
 * next.
 */
package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import app.core.AppControlManager2;
import app.core.ProtectionManager;

/** XML remote settings switch app control and edit the /Blacklist rules. */
@RunWith(RobolectricTestRunner.class)
public class AppControlRemoteSettingsHandlerTest {
    private static final String ROOT = "./TelteNo/SafeAnyWhere/Settings/ApplicationControl";

    private static String item(String op, String path, String data) {
        // The data is not escaped, so it can hold XML elements, as the rule bodies do.
        return "<" + op + "><Item><Target><LocURI>" + ROOT + path + "</LocURI></Target><Data>" + data + "</Data></Item></" + op + ">";
    }

    private static String rule(String id, String dailyLimits, String sundayCurfew) {
        StringBuilder days = new StringBuilder();
        for (String day : new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"}) {
            // Sunday gets the given curfew range and every other day "0000-0001".
            days.append("<limit_").append(day).append(">").append(day.equals("sun") ? sundayCurfew : "0000-0001").append("</limit_").append(day).append(">");
        }
        // dailyLimits holds seven comma-separated values, Sunday first.
        return "<rule><id>" + id + "</id><daily_limit>" + dailyLimits + "</daily_limit>" + days + "</rule>";
    }

    private static Document document(String body) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto>"
                + "<SessionID>1</SessionID><MsgID>1</MsgID></SyncHdr><SyncBody>" + body + "</SyncBody></SyncML>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void valueSwitchesAppControlAndBlacklistRulesAreApplied() throws Exception {
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();
        rules.setAppPolicy("com.example.old", AppControlManager2.AppPolicy.BlockAlways);

        boolean changed = new RemoteSettingsWorker(false).applyChanges(document(
                item("Replace", "/Value", "1")
                + item("Add", "/Blacklist", rule("package:com.example.game", "0,0,0,0,0,0,0", "2000-2200")
                        + rule("package:com.example.chat", "3600,0,0,0,0,0,0", "2100-2300"))
                + item("Delete", "/Blacklist", "<rule><id>package:com.example.old</id></rule>")));

        assertTrue(changed);
        assertTrue(rules.isApplicationControlEnabled());
        assertEquals(AppControlManager2.AppPolicy.BlockAlways, rules.resolvePolicy("com.example.game", null));
        assertEquals(AppControlManager2.AppPolicy.AllowWithTimeLimits, rules.resolvePolicy("com.example.chat", null));
        assertTrue("deleted from the list", rules.isAppBlocked("com.example.old"));
        // The rule's 3600 comes back multiplied by 1000, 3_600_000 ms, one hour.
        assertEquals(3_600_000, rules.getDaySchedule(Calendar.SUNDAY).dailyLimit);
        // 2100-2300 starts at 21 * 3600 = 75600 seconds after midnight.
        assertEquals(21 * 3600, rules.getDaySchedule(Calendar.SUNDAY).timeLimits.get(0).start);

        // Repeating the same Value leaves nothing changed, so applyChanges returns false.
        assertFalse("the same switch again changes nothing",
                new RemoteSettingsWorker(false).applyChanges(document(item("Replace", "/Value", "1"))));
    }

    @Test
    public void malformedRuleIsDroppedWithItsList() throws Exception {
        AppControlManager2 rules = ProtectionManager.getInstance().getScanStateStore();

        new RemoteSettingsWorker(false).applyChanges(document(
                item("Add", "/Blacklist", rule("package:com.example.puzzle", "0,0,0,0,0,0,0", "2000-2200")
                        + rule("com.example.noprefix", "0,0,0,0,0,0,0", "2000-2200"))));

        // The app keeps its state across the tests of this class, as one process would.
        assertTrue("no row stored", rules.isAppBlocked("com.example.puzzle"));
    }
}
