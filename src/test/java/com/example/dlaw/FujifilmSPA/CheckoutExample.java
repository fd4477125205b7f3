/*
 * Runs one checkout as an app would and prints what happens instead of asserting. Image paths or
 * URLs come from the images property, and the FujifilmSPA singleton gets user details.
 * FujifilmSPAActivityTest's helpers then open the activity against a local PrintServiceStub and
 * drive it until an image reaches the page or the activity finishes. The recorded script calls,
 * the result code and the status extra are printed last.
 */
package com.example.dlaw.FujifilmSPA;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A checkout as an app runs it, against PrintServiceStub and the recording page:
 * mvn -q test -Dtest=CheckoutExample -Dimages=PATH_OR_URL,PATH_OR_URL
 * Not a test: surefire's default patterns leave it out of the test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CheckoutExample {
    /**
     * The stub is built with this same key, so its ApiKey check passes; any other value makes
     * every upload answer with code 401.
     */
    private static final String API_KEY = "example-key";

    @Test
    public void checkout() throws Exception {
        ShadowLog.stream = System.out;
        List<String> images = new ArrayList<>();
        // Blank entries are dropped: " a.png ,,b.jpg" gives [a.png, b.jpg], and an unset property
        // gives an empty list.
        for (String image : System.getProperty("images", "").split(",")) {
            if (!image.trim().isEmpty()) {
                images.add(image.trim());
            }
        }
        FujifilmSPA spa = FujifilmSPA.getInstance();
        spa.setUserID("example-user");
        spa.setPromoCode("EXAMPLE10");
        spa.setAddress(new FujiSpaAddress(new String[]{"Ann", "Lee", "Q", "1 Main St", "Springfield", "IL", "62701", "ann@example.com"}));
        PrintServiceStub stub = new PrintServiceStub(API_KEY);
        try {
            FujifilmSPAActivity activity = FujifilmSPAActivityTest.open(stub.url(), API_KEY, images);
            if (activity == null) {
                System.out.println("checkout started nothing");
                return;
            }
            RecordingWebView page = FujifilmSPAActivityTest.loadPage(activity);
            // Done once an image reaches the page or the activity gives up.
            FujifilmSPAActivityTest.waitFor(() -> activity.isFinishing()
                    || page.getScriptCalls().stream().anyMatch(call -> call.startsWith("setImage(")));
            for (String call : page.getScriptCalls()) {
                System.out.println("page: " + call);
            }
            // The order is placed only while the activity is still open; after refused uploads it
            // has already finished with its own result.
            if (!activity.isFinishing()) {
                ((WebAppInterface) page.getJavascriptInterface("Android")).onOdrder();
            }
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("result code: " + shadowOf(activity).getResultCode()
                    + ", status: " + result.getStringExtra(FujifilmSPAActivity.EXTRA_STATUS));
        } finally {
            stub.stop();
        }
    }
}
