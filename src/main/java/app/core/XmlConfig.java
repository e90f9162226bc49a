/*
 * Builds a user-agent string for the app and reads text values out of an XML file by tag path. The
 * constructor parses the file once into a DOM Document, and selectText then walks that tree. A
 * missing or unreadable file leaves the document null, and every lookup then returns an empty
 * string.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XmlConfig {

    /**
     * Produces the app package name, a product tag, "release", the app version and the Android
     * release, separated by spaces and slashes. The version is "na" when the package is not
     * installed or has no version name. Spaces inside it become underscores, so "2.1 beta" becomes
     * "2.1_beta".
     */
    public static String userAgent(Context c) {
        String s = "na";
        try {
            PackageInfo pi;
            pi = c.getPackageManager().getPackageInfo("com.telteno.ms.fsafe", 0);
            if (pi.versionName != null)
                s = (new String(pi.versionName.getBytes("ISO-8859-1"))).replace(" ", "_");
        } catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
        }
        return String.format("%s %s %s/%s Android/%s",
                             "com.telteno.ms.fsafe",
                             "example_product",
                             "release",
                             s,
                             Build.VERSION.RELEASE);
    }

    Document document = null;

    public XmlConfig() {
    }

    /**
     * Parses only an existing regular file. Parser setup or parse errors are swallowed and leave
     * document null.
     */
    public XmlConfig(File pFile) {
        if ((pFile != null) && pFile.exists() && pFile.isFile()) {
            DocumentBuilderFactory lDbf = DocumentBuilderFactory.newInstance();
            // Keep external entities out where the parser supports these features
            try {
                // Each setFeature throws ParserConfigurationException on a parser that does not
                // support it; that is swallowed and parsing continues.
                lDbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                lDbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
            }
            try {
                DocumentBuilder db = lDbf.newDocumentBuilder();
                document = db.parse(pFile);
            } catch (ParserConfigurationException pce) {
            } catch (SAXException se) {
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Takes a slash-separated tag path such as "config/server/url". The first segment is searched
     * anywhere in the document, and each later one inside the first match of the previous segment.
     * Text is returned only when the final element has exactly one child and that child is a text
     * node.
     */
    final String selectText(String pContexts) {
        String resultContent = "";
        if ((document == null) || (pContexts.length() == 0)) {
            return resultContent;
        }
        try {
            String[] c = pContexts.split("/");
            int cl = c.length;
            // A path of only slashes, such as "/", splits into an empty array because split drops
            // trailing empty strings.
            if (cl == 0) {
                return resultContent;
            }
            // Normalizing merges adjacent text nodes, so an element whose text was split across
            // several nodes passes the single-child check.
            document.getDocumentElement().normalize();
            int i = 0;
            Element en;
            NodeList nl = document.getElementsByTagName(c[i++]);
            while ((nl != null) && (nl.getLength() > 0)) {
                en = (Element) nl.item(0);
                if (i == cl) {
                    NodeList tl = en.getChildNodes();
                    if (tl.getLength() == 1) {
                        Node tn = en.getFirstChild();
                        if (tn.getNodeType() == Node.TEXT_NODE) {
                            return tn.getNodeValue();
                        }
                    }
                    return resultContent;
                }
                // Each step narrows the search to descendants of the first match; when a segment
                // matches nothing, the loop ends and an empty string is returned.
                nl = en.getElementsByTagName(c[i++]);
            }
        } catch (PatternSyntaxException pse) {
        }
        return resultContent;
    }
}
