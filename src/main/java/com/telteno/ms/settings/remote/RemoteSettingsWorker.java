/*
 * Parses a remote settings document and routes each Replace, Add and Delete command to the handler
 * of the feature named in its LocURI. The constructor always registers the Password handler and
 * registers the others only for features available on this device. The service calls isXmlHeader
 * first, then matchesDefaults, then applyChanges, which sends every command through processNode
 * and afterwards lets each handler apply what it collected. The pending and changed flags are
 * shared with the service, which reads them once applyChanges returns.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.core.ProtectionFeature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class RemoteSettingsWorker {
    private final String settingsPath = "./TelteNo/SafeAnyWhere/Settings/";

    /**
     * Keyed by the feature segment of a LocURI; the LinkedHashMap keeps registration order, which
     * is the order the handlers apply in.
     */
    private final LinkedHashMap<String, FeatureRemoteSettingHandler> handlers;
    /**
     * Protocol values that every accepted document must carry.
     */
    private final HashMap<String, String> defaultParams;
    private final int maxAttempts = 5;

    /**
     * True from construction; the service clears it just before applyChanges, which sets it again
     * if any handler reports failure.
     */
    boolean pending;
    boolean changed;
    final Context context;
    final boolean showNotification;

    RemoteSettingsWorker(boolean showNotification) {
        this.defaultParams = new HashMap<String, String>(4);
        this.context = MobileSecurityApplication.getAppContext();
        
        this.showNotification = showNotification;
        this.pending = true;

        defaultParams.put("VerDTD", "1.2");
        defaultParams.put("VerProto", "DM/1.2");
        defaultParams.put("SessionID", "1");
        defaultParams.put("MsgID", "1");

        LinkedHashMap<String, FeatureRemoteSettingHandler> hm = new LinkedHashMap<String, FeatureRemoteSettingHandler>(5);
        hm.put("Password", new MasterPwdRemoteHandler());
        if (ProtectionFeature.BROWSING_PROTECTION.isAvailable(context)) {
        	hm.put("SafeBrowsing", new SafeBrowsingRemoteSettingHandler());
        }
        ProtectionFeature.BANKING_PROTECTION.isAvailable(context);
        if (ProtectionFeature.ANTI_VIRUS.isAvailable(context)) {
        	hm.put("AntiVirus", new AntiVirusRemoteSettingsHandler());
        }
        if (ProtectionFeature.PARENTAL_CONTROL.isAvailable(context)) {
        	hm.put("ApplicationControl", new AppControlRemoteSettingsHandler());
        }
        if (ProtectionFeature.FINDER.isAvailable(context)) {
        	hm.put("AntiTheft", new AntiTheftRemoteSettingsHandler());
        }
        this.handlers = hm;
    }

    /**
     * Each of the four tags must occur exactly once anywhere in the document with matching trimmed
     * text. For example, <VerProto> DM/1.2 </VerProto> passes, while a second MsgID element or a
     * MsgID of 2 rejects the whole document.
     */
    final boolean matchesDefaults(Document document) {
        if (document == null) return false;

        for (String tag : defaultParams.keySet()) {
            NodeList nodes = document.getElementsByTagName(tag);
            if (nodes == null || nodes.getLength() != 1
                    || !(nodes.item(0).getTextContent().trim()).equals(defaultParams.get(tag))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads 38 bytes, the length of the all-ASCII declaration, and compares them
     * case-insensitively with it. The reset in finally rewinds to the mark, so the parser still
     * sees those bytes. A stream shorter than the declaration, or one starting with whitespace or
     * a byte order mark, fails.
     */
    static boolean isXmlHeader(final BufferedInputStream bis) {
        final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

        final byte[] xmlHeaderBuf = new byte[header.length()];
        int bits = 0;
        boolean result = false;
        try {
            bis.mark(xmlHeaderBuf.length);
            // A single read may return fewer bytes than asked, so reading loops until the buffer
            // is full or the stream ends.
            while (bits < xmlHeaderBuf.length) {
                int r = bis.read(xmlHeaderBuf, bits, xmlHeaderBuf.length - bits);
                if (r == -1) {
                    break;
                } else {
                    bits += r;
                }
            }
            if (bits >= xmlHeaderBuf.length) {
                String data = new String(xmlHeaderBuf, "UTF-8");
                result = header.equalsIgnoreCase(data);
            }
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                bis.reset();
            } catch (IOException e) {
                //ignore
            }
        }
        return  result;
    }

    final boolean applyChanges(Document document) {
        if (document == null) {
            return false;
        }

        // Replace commands are dispatched before Add, and Add before Delete, whatever their order
        // in the document.
        processNodes(document, NodeElement.NODE_REPLACE);
        processNodes(document, NodeElement.NODE_ADD);
        processNodes(document, NodeElement.NODE_DELETE);
        boolean changesHappened = false;

        // There is no short-circuit: every handler applies even after an earlier one changed
        // something or failed, and any single failure marks the run pending.
        for (FeatureRemoteSettingHandler handler : handlers.values()) {
            changesHappened = handler.apply() ? true : changesHappened;
            pending = handler.hasFailed() ? true : pending;
        }

        return changesHappened;
    }

    private void processNodes(Document document, NodeElement nodeType) {
        final NodeList nodeList = document.getElementsByTagName(nodeType.tagName);
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                processNode((Element)node, nodeType);
            }
        }
    }

    /**
     * A command is skipped unless it holds exactly one LocURI naming a registered feature and a
     * setting under it. Data is passed only when exactly one element exists; otherwise the handler
     * gets null.
     */
    private void processNode(Element rootElement, NodeElement operation) {
        Node locUriNode = null;

        NodeList list = rootElement.getElementsByTagName(NodeElement.NODE_LOCURI.tagName);

        if (list != null && list.getLength() == 1) {
            locUriNode = list.item(0);
        }

        if (locUriNode == null) {
            return;
        }

        final String locURI  = locUriNode.getTextContent();
        if (locURI == null) {
            return;
        }

        // Line breaks inside the LocURI text are dropped before the path is split; other
        // whitespace is kept.
        final String normalizedPath = locURI.replaceAll("\\r|\\n", "");
        String featureName = extractFeatureName(normalizedPath);

        if (featureName != null) {
            FeatureRemoteSettingHandler handler = handlers.get(featureName);
            if (handler != null) {
                String settingPath = extractSettingPath(normalizedPath);
                if (settingPath == null) {
                    return;
                }

                Node dataNode = null;
                NodeList data = rootElement.getElementsByTagName(NodeElement.NODE_DATA.tagName);
                if (data != null && data.getLength() == 1) {
                    dataNode = data.item(0);
                }
                handler.applyValue(settingPath, dataNode, operation);
            }
        }
    }

    /**
     * Example: the settings prefix followed by SafeBrowsing/Value loses its 32 prefix characters,
     * leaving SafeBrowsing/Value. The first slash is at index 12, so the feature is SafeBrowsing.
     * A path with an empty feature segment or no slash after it gives null.
     */
    private static String extractFeatureName(String path) {
        final StringBuilder sb = new StringBuilder(path);

        if (sb.indexOf("./TelteNo/SafeAnyWhere/Settings/", 0) == 0) {
            sb.delete(0, 32);
            int index;
            if ((index = sb.indexOf("/")) > 0 && index < sb.length()) {
                return sb.substring(0, index);
            }
        }
        return null;
    }

    /**
     * Uses the same prefix rule but returns everything from that first slash on; for the example
     * above that is /Value, the key handlers register their items under.
     */
    private static String extractSettingPath(String path) {
        final StringBuilder sb = new StringBuilder(path);

        if (sb.indexOf("./TelteNo/SafeAnyWhere/Settings/", 0) == 0) {
            sb.delete(0, 32);
            int index;
            if ((index = sb.indexOf("/")) > 0 && index < sb.length()) {
                return sb.substring(index, sb.length());
            }
        }
        return null;
    }


    /**
     * Tag names for the three command types and for the two child elements read from each command.
     */
    public enum NodeElement {
        //update actions
        NODE_REPLACE("Replace"),
        NODE_ADD("Add"),
        NODE_DELETE("Delete"),

        //general
        NODE_LOCURI("LocURI"),
        NODE_DATA("Data");

        final String tagName;

        NodeElement(String tagName) {
            this.tagName = tagName;
        }
    }
}
