/*
 * Stand-in for the print service's page. Under Robolectric a WebView runs no script and
 * ShadowWebView keeps only the last URL; this shadow records every URL the activity loads and
 * reads each "javascript: name("value")" call the way the page's script would receive it.
 * Use with @Config(shadows = RecordingWebView.class).
 */
package com.example.dlaw.FujifilmSPA;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private final List<String> scriptCalls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            String call = url.substring("javascript:".length()).trim();
            int open = call.indexOf('(');
            String argument = call.substring(open + 1, call.lastIndexOf(')'));
            try {
                argument = String.valueOf(new JSONTokener(argument).nextValue());
            } catch (JSONException e) {
                // kept as written: the page's script would fail on it too
            }
            scriptCalls.add(call.substring(0, open) + "(" + argument + ")");
        }
        super.loadUrl(url);
    }

    /**
     * @return each script call in order, as name(value) with the string literal read
     */
    public List<String> getScriptCalls() {
        return scriptCalls;
    }
}
