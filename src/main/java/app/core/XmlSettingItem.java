/*
 * Parses remote settings from XML DOM nodes into typed values. TimeLimitListSetting reads a list
 * of rules, each with a prefixed id, seven per-day time-limit elements and a seven-value
 * daily_limit element. Its apply method hands the parsed policies and day schedules to the scan
 * state store. A single malformed rule discards the whole list. IntegerSetting reads a node's
 * trimmed text as an integer through the shared parser.
 */
package app.core;

import android.annotation.SuppressLint;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlSettingItem<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {
    /**
     * Fills value from the node and returns whether parsing succeeded. TimeLimitListSetting uses
     * idOnly to stop each rule right after its id; IntegerSetting ignores it.
     */
    public abstract boolean parseNode(Node node, boolean idOnly);

    public static final class TimeLimitListSetting extends XmlSettingItem<List<RuleEntry>> {
        private final int dayCount;
        private final String packagePrefix;
        private final String categoryPrefix;
        private final String idTag;
        private final String mondayTag;
        private final String tuesdayTag;
        private final String wednesdayTag;
        private final String thursdayTag;
        private final String fridayTag;
        private final String saturdayTag;
        private final String sundayTag;
        private final String dailyLimitTag;
        /**
         * Maps each day tag to the day number used as the key in RuleEntry.dayPolicies and passed
         * to Doorman.TimeLimitRule. Its keys are also the only day tags parseRule accepts.
         */
        private final HashMap<String, Integer> dayNumbers;

        public TimeLimitListSetting() {
            dayCount = 7;
            packagePrefix = "package:";
            categoryPrefix = "category:";
            idTag = "id";
            mondayTag = "limit_mon";
            tuesdayTag = "limit_tue";
            wednesdayTag = "limit_wed";
            thursdayTag = "limit_thu";
            fridayTag = "limit_fri";
            saturdayTag = "limit_sat";
            sundayTag = "limit_sun";
            dailyLimitTag = "daily_limit";
            value = new ArrayList<>();
            // Day numbers, starting with Sunday as 1
            dayNumbers = new HashMap<>(7);
            dayNumbers.put("limit_sun", 1);
            dayNumbers.put("limit_mon", 2);
            dayNumbers.put("limit_tue", 3);
            dayNumbers.put("limit_wed", 4);
            dayNumbers.put("limit_thu", 5);
            dayNumbers.put("limit_fri", 6);
            dayNumbers.put("limit_sat", 7);
        }

        @Override
        public final boolean setText(String text) {
            return false;
        }

        @Override
        public final boolean parseNode(Node node, boolean idOnly) {
            if (!node.hasChildNodes()) {
                return false;
            }
            // Non-element children such as whitespace text are skipped. One failed rule clears the
            // list, including rules kept from earlier calls, and returns false. The result is true
            // once any element child was added, since ArrayList.add returns true.
            boolean added = false;
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    RuleEntry rule = parseRule(childNodes.item(i), idOnly);
                    if (rule == null) {
                        value.clear();
                        return false;
                    }
                    added = value.add(rule);
                }
            }
            return added;
        }

        /**
         * Policies are set only for rules whose isPackage is false, which are those whose id had
         * the package: prefix. Day schedules are set for every rule. Returns true if the store
         * received anything.
         */
        public final boolean apply() {
            AppControlManager2 store = ProtectionManager.getInstance().getScanStateStore();
            boolean applied = false;
            for (int i = 0; i < value.size(); i++) {
                RuleEntry rule = value.get(i);
                if (!rule.isPackage) {
                    store.setAppPolicy(rule.id, rule.decision);
                    applied = true;
                }
                for (Doorman.TimeLimitRule dayRule : rule.dayPolicies.values()) {
                    store.setDaySchedule(dayRule);
                    applied = true;
                }
            }
            return applied;
        }

        /**
         * Returns null on any structural error: an unknown or repeated tag, an id without a known
         * prefix, empty or unparsable day text, fewer than seven days, or a missing id or
         * daily_limit. With idOnly, the rule is returned as soon as its id is read, so children
         * after the id are never checked.
         */
        private RuleEntry parseRule(Node node, boolean idOnly) {
            if (!node.hasChildNodes()) {
                return null;
            }
            RuleEntry rule = null;
            ArrayList<Integer> dailyLimits = null;
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (rule == null) {
                        rule = new RuleEntry();
                    }
                    String nodeName = child.getNodeName();
                    if ("id".equals(nodeName)) {
                        if (rule.id != null) {
                            return null;
                        }
                        rule.id = child.getTextContent();
                        // The prefix is cut off by its length: package: has 8 characters and
                        // category: has 9. So package:abc yields the id abc.
                        if (rule.id.startsWith("package:")) {
                            rule.id = rule.id.substring(8);
                            rule.isPackage = false;
                        } else {
                            if (!rule.id.startsWith("category:")) {
                                return null;
                            }
                            rule.id = rule.id.substring(9);
                            rule.isPackage = true;
                        }
                        if (idOnly) {
                            return rule;
                        }
                    } else if ("daily_limit".equals(nodeName)) {
                        // An already allocated list means this is a second daily_limit element.
                        if (dailyLimits != null) {
                            return null;
                        }
                        dailyLimits = new ArrayList<>();
                        rule.decision = parseDailyLimits(child.getTextContent(), dailyLimits);
                        if (rule.decision == null) {
                            return null;
                        }
                    } else {
                        if (!dayNumbers.containsKey(nodeName)) {
                            return null;
                        }
                        int day = dayNumbers.get(nodeName);
                        // A repeated day tag rejects the whole rule.
                        if (rule.dayPolicies.containsKey(day)) {
                            return null;
                        }
                        String textContent = child.getTextContent();
                        if (textContent == null || textContent.isEmpty()) {
                            return null;
                        }
                        try {
                            ArrayList<TimeSlot> intervals = Doorman.TimeLimitRule.parseTimeLimits(child.getTextContent());
                            Doorman.TimeLimitRule dayRule = new Doorman.TimeLimitRule(day);
                            dayRule.setTimeLimits(intervals);
                            rule.dayPolicies.put(day, dayRule);
                        } catch (SettingsException e) {
                            return null;
                        }
                    }
                }
            }
            // All seven day numbers must be present, one from each distinct day tag.
            if (rule == null || rule.dayPolicies.keySet().size() != 7) {
                return null;
            }
            if (rule.id != null && dailyLimits != null) {
                // Limit i goes to day i+1, so the first comma-separated value belongs to Sunday
                // and the seventh to Saturday. The values arrive already multiplied by 1000.
                for (int i = 0; i < dailyLimits.size(); i++) {
                    Doorman.TimeLimitRule dayRule = rule.dayPolicies.get(i + 1);
                    if (dayRule != null) {
                        try {
                            dayRule.setDailyLimit(dailyLimits.get(i).intValue());
                            dayRule.hasAdHoc = true;
                        } catch (SettingsException e) {
                            return null;
                        }
                    }
                }
                return rule;
            }
            return null;
        }

        // Parses seven comma-separated limits; all zero means blocked, any positive means time-limited
        private static AppControlManager2.AppPolicy parseDailyLimits(String text, ArrayList<Integer> limits) {
            // Null text leaves policy null and blockedDays at 0, so the result is null. Each value
            // is stored multiplied by 1000. A negative value, a non-number or a count other than
            // seven gives null. Example: 0,30,0,0,0,0,0 yields AllowWithTimeLimits with limits
            // 0,30000,0,0,0,0,0.
            AppControlManager2.AppPolicy policy = null;
            int blockedDays = 0;
            if (text != null) {
                try {
                    String[] parts = text.split(",");
                    if (parts.length != 7) {
                        return null;
                    }
                    for (String part : parts) {
                        int limit = Integer.parseInt(part.trim());
                        limits.add(limit * 1000);
                        if (limit > 0) {
                            policy = AppControlManager2.AppPolicy.AllowWithTimeLimits;
                        } else {
                            if (limit != 0) {
                                return null;
                            }
                            blockedDays++;
                        }
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return blockedDays == 7 ? AppControlManager2.AppPolicy.BlockAlways : policy;
        }
    }

    public static final class IntegerSetting extends XmlSettingItem<Integer> {
        public IntegerSetting() {
        }

        @Override
        public final boolean setText(String text) {
            // Success depends only on whether parseInteger returned a non-null value.
            value = FeatureRemoteSettingHandler.parseInteger(text);
            return value != null;
        }

        @Override
        public final boolean parseNode(Node node, boolean idOnly) {
            // A null node passes null to setText. Otherwise the text is trimmed, so whitespace
            // around the number inside the element is dropped before parsing.
            return setText(node != null ? node.getTextContent().trim() : null);
        }
    }

    /**
     * One parsed rule: the id without its prefix, the policy taken from daily_limit, and one
     * TimeLimitRule for each day number from 1 to 7.
     */
    public static final class RuleEntry {
        public String id;
        AppControlManager2.AppPolicy decision;
        boolean isPackage;
        @SuppressLint({"UseSparseArrays"})
        HashMap<Integer, Doorman.TimeLimitRule> dayPolicies = new HashMap(7);

        /**
         * Private, so rules are built only by the parsing code nested in XmlSettingItem.
         */
        private RuleEntry() {
        }
    }
}
