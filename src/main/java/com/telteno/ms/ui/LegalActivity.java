/*
 * Shows license texts for bundled libraries in a WebView. onCreate joins four HTML assets into one
 * string, separated by horizontal rules, and loads it as text/html. appendAsset opens each asset
 * through a method found at run time. An IOException while opening skips only that asset. One
 * while reading ends the remaining appends, and the text gathered so far is still shown.
 */
package com.telteno.ms.ui;

import com.telteno.ms.R;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.telteno.ms.tracking.TrackableActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.core.AssetLoader;

public class LegalActivity extends TrackableActivity {

    private static int flowCounter = 0;
    private static int flowState = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiHelper.lockOrientationForSmallScreen(this);

        setContentView(R.layout.activity_legal);

        WebView webView = (WebView)findViewById(R.id.licenseText);

        StringBuilder licenceText = new StringBuilder();
        try {
            appendAsset("licenses/Apache.html", licenceText);
            appendAsset("licenses/MPAndroidChart.html", licenceText);
            appendAsset("licenses/gson.html", licenceText);
            appendAsset("licenses/kotlin.html", licenceText);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null encoding lets the WebView use its default.
        webView.loadData(licenceText.toString(), "text/html", null);
    }

    private void appendAsset(String name, StringBuilder text) throws IOException {
        InputStream is;
        AssetManager assets = getAssets();
        try {
            // The asset is opened through a method that is looked up at run time
            is = (InputStream) ((Class<?>) AssetLoader.resolveClass('\u3ff3', 5, 0))
                    .getMethod("\u02ce", AssetManager.class, String.class)
                    .invoke(null, assets, name);
        } catch (Throwable e) {
            // A reflective call wraps the target's exception, so its cause is unwrapped first. An
            // IOException skips this asset, and any other throwable is rethrown unchanged.
            Throwable cause = e.getCause();
            Throwable thrown = cause != null ? cause : e;
            if (thrown instanceof IOException) {
                return;
            }
            throw sneakyThrow(thrown);
        }

        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));

            // The separator goes between assets only, never before the first one.
            if (text.length() > 0) {
                text.append("<hr />");
                int nextFlowCounter = flowCounter + 49;
                flowState = nextFlowCounter % 128;
                if ((nextFlowCounter % 2) == 0) {
                    int infeasibleTry = 6 / 0;
                }
            }
            while ((line = reader.readLine()) != null) {
                int nextFlowState = flowState + 77;
                flowCounter = nextFlowState % 128;
                text.append(line);
            }
        } finally {
            // Closing the reader also closes the asset stream under it.
            if (reader != null)
                reader.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
