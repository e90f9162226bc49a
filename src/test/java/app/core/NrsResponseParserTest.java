/*
 * Feeds hand-built JSON answers to one parser under a fixed policy, then checks the returned
 * action and the tuple given to the callback. Under the policy, the default is SHOW. BLOCK needs
 * malicious at 50 or more. STOP needs malicious above 90 and phishing equal to 1.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telteno.spapi.OrspNrsTuple;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A URL reputation (NRS) answer is turned into SHOW 1 / BLOCK 2 / STOP 3 by the policy's
 * rule sets, given here directly (the in-app browser's own policy and queries are in
 * BrowserReputationTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NrsResponseParserTest {
    private static final String POLICY = "{\"default_action\":\"SHOW\",\"rule_sets\":["
            + "{\"action\":\"BLOCK\",\"rules\":[{\"id\":\"malicious\",\"op\":\">=\",\"value\":50}]},"
            + "{\"action\":\"STOP\",\"rules\":[{\"id\":\"malicious\",\"op\":\">\",\"value\":90},{\"id\":\"phishing\",\"op\":\"=\",\"value\":1}]}]}";

    private final List<OrspNrsTuple> received = new ArrayList<>();
    /**
     * The callback collects each reported tuple, so the tests can inspect it even when no result
     * is returned.
     */
    private final NrsResponseParser parser = new NrsResponseParser("key", (tuple, raw) -> received.add(tuple));

    private int action(String categories) {
        // Wraps the categories as the answer for one entry, "u1", and checks that the returned
        // action equals the reported tuple's.
        NrsResult result = parser.handleResponse("example.com", "key", "{\"u1\":{\"c\":" + categories + "}}", POLICY);
        assertEquals(result.action, received.get(received.size() - 1).action);
        return result.action;
    }

    @Test
    public void ruleSetsDecideShowBlockOrStop() {
        assertEquals("no rule matches: the default", 1, action("{\"malicious\":10}"));
        assertEquals(2, action("{\"malicious\":60}"));
        // 95 meets BLOCK and the first STOP rule, but without phishing the STOP set fails, so the
        // result is BLOCK.
        assertEquals("every rule of a set must hold", 2, action("{\"malicious\":95}"));
        assertEquals("the strongest matching set wins", 3, action("{\"malicious\":95,\"phishing\":1}"));

        long before = System.currentTimeMillis();
        // The ttl is given as the string "60000", and expiresAt must be at least now plus 60000
        // ms.
        NrsResult result = parser.handleResponse("example.com", "key", "{\"u1\":{\"ttl\":\"60000\",\"c\":{\"phishing\":1}}}", POLICY);
        // With phishing alone, malicious is missing, so both sets fail and the default SHOW (1)
        // applies.
        assertEquals("a missing category fails its rule", 1, result.action);
        assertTrue(result.expiresAt >= before + 60000);
        OrspNrsTuple tuple = received.get(received.size() - 1);
        assertEquals("example.com", tuple.domain);
        assertEquals("phishing", tuple.cats[0].name);
    }

    @Test
    public void answerWithoutCategoriesIsReportedAsNoResult() {
        // Without "c" the parser returns null, yet the callback still receives a tuple whose flags
        // are 16.
        assertNull(parser.handleResponse("example.com", "key", "{\"error\":1}", POLICY));
        assertEquals(16, received.get(0).flags);
    }
}
