/*
 * Tests FujifilmSPA.checkout from the caller's side: which activity it starts for result, with
 * which request code and extras, and when it starts nothing at all. User ID, promo code and
 * address are set on the singleton before each call and read back from the started intent. Cleared
 * values and the limit on image count are checked as well.
 */
package com.example.dlaw.FujifilmSPA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FujifilmSPATest {
    /**
     * The eight fields in FujiSpaAddress order. assertArrayEquals expects EXTRA_ADDRESS to carry
     * them as the same array, in the same order.
     */
    private static final String[] ADDRESS = {"Ann", "Lee", "Q", "1 Main St", "Springfield", "IL", "62701", "ann@example.com"};

    @Test
    public void checkoutStartsTheActivityWithTheCallersExtras() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        FujifilmSPA spa = FujifilmSPA.getInstance();
        spa.setUserID("user-7");
        spa.setPromoCode("SPRING");
        spa.setAddress(new FujiSpaAddress(ADDRESS));
        ArrayList<String> images = new ArrayList<>();
        // 53 paths are created, three more than checkout is expected to forward.
        for (int i = 0; i < 53; i++) {
            images.add("/sdcard/p" + i + ".jpg");
        }

        spa.checkout(app, 9, "key-1", true, images);

        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(9, started.requestCode);
        Intent intent = started.intent;
        assertEquals(FujifilmSPAActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> sent = intent.getStringArrayListExtra(FujifilmSPAActivity.EXTRA_URIS);
        // Only the first 50 paths are expected, p0 to p49, in their original order; p50 to p52 are
        // dropped.
        assertEquals(images.subList(0, 50), sent);
        // p49 is the last path kept.
        assertEquals("/sdcard/p49.jpg", sent.get(49));
        assertEquals("key-1", intent.getStringExtra(FujifilmSPAActivity.EXTRA_APIKEY));
        assertTrue(intent.getBooleanExtra(FujifilmSPAActivity.EXTRA_LIVE, false));
        assertEquals("user-7", intent.getStringExtra(FujifilmSPAActivity.EXTRA_USER_ID));
        assertEquals("SPRING", intent.getStringExtra(FujifilmSPAActivity.EXTRA_PROMOCODE));
        assertArrayEquals(ADDRESS, intent.getStringArrayExtra(FujifilmSPAActivity.EXTRA_ADDRESS));

        // Cleared values send no extras at all.
        spa.setUserID("");
        // These values stay on the singleton between calls, so they are cleared here. Empty
        // strings and a null address must produce no extras at all.
        spa.setPromoCode("");
        spa.setAddress(null);
        spa.checkout(app, 9, "key-1", false, new ArrayList<>(Arrays.asList("/sdcard/a.jpg")));
        intent = shadowOf(app).getNextStartedActivity();
        assertFalse(intent.hasExtra(FujifilmSPAActivity.EXTRA_USER_ID));
        assertFalse(intent.hasExtra(FujifilmSPAActivity.EXTRA_PROMOCODE));
        assertFalse(intent.hasExtra(FujifilmSPAActivity.EXTRA_ADDRESS));
    }

    @Test
    public void checkoutStartsNothingWithoutImagesOrNetwork() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty image list must start nothing.
        FujifilmSPA.getInstance().checkout(app, 1, "key-1", false, new ArrayList<String>());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Removing the active network must also stop checkout, even with one image given.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FujifilmSPA.getInstance().checkout(app, 1, "key-1", false, new ArrayList<>(Arrays.asList("/sdcard/a.jpg")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
