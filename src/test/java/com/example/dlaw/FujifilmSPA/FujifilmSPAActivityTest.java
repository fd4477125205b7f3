/*
 * Robolectric tests of FujifilmSPAActivity, reached through FujifilmSPA.checkout, together with
 * the static helpers open, loadPage and waitFor that CheckoutExample reuses. Each test gets a
 * fresh PrintServiceStub that accepts only "key-ok", plus DeviceProviderStub tables for the media
 * and contacts authorities, and all are shut down afterwards. RecordingWebView turns each
 * javascript: call the activity loads into "name(value)". The tests assert on those strings for
 * uploads, user details and picked addresses, and on the result code and EXTRA_STATUS once the
 * activity finishes.
 */
package com.example.dlaw.FujifilmSPA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class FujifilmSPAActivityTest {
    /**
     * This URL is not on the stub's host, so uploadedImages never counts it; the tests expect it
     * handed to setImage unchanged.
     */
    private static final String REMOTE = "https://photos.example.test/remote.jpg";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PrintServiceStub stub;
    private DeviceProviderStub media;
    private DeviceProviderStub contacts;

    @Before
    public void startStubs() throws Exception {
        stub = new PrintServiceStub("key-ok");
        // These authorities make content URIs under "media" and "com.android.contacts" resolve to
        // the in-memory tables, for example MediaStore.Images.Media.EXTERNAL_CONTENT_URI.
        media = DeviceProviderStub.register("media");
        contacts = DeviceProviderStub.register("com.android.contacts");
    }

    @After
    public void stopStubs() {
        stub.stop();
        media.shutdown();
        contacts.shutdown();
    }

    /**
     * Runs checkout from a plain Activity and builds FujifilmSPAActivity from the intent it started,
     * its uploads pointed at requestURL; null when checkout started nothing.
     */
    static FujifilmSPAActivity open(String requestURL, String apiKey, List<String> images) {
        // A plain activity acts as the caller, so getNextStartedActivity shows exactly what
        // checkout started, with request code 5 and live mode on.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        FujifilmSPA.getInstance().checkout(app, 5, apiKey, true, new ArrayList<>(images));
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ActivityController<FujifilmSPAActivity> controller = Robolectric.buildActivity(FujifilmSPAActivity.class, intent);
        // The field is set before setup() runs the lifecycle. Uploads begin without any page load
        // (refusedUploadsEndTheActivityWithNoImages finishes without loadPage), so they must
        // already target the stub.
        controller.get().requestURL = requestURL;
        return controller.setup().get();
    }

    /**
     * The page finishes loading: the WebViewClient hears it, as from a real WebView.
     */
    static RecordingWebView loadPage(Activity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        RecordingWebView page = Shadow.extract(webView);
        // Robolectric's WebView loads nothing and reports no finished page. Calling onPageFinished
        // by hand is what triggers the setup calls checked in pageGetsTheUsersDetailsOnLoad.
        page.getWebViewClient().onPageFinished(webView, "about:blank");
        return page;
    }

    /**
     * Lets the upload task and the main looper run until done holds or 10 seconds pass.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling the main looper runs tasks posted to it, which is how upload results reach
            // the page and the activity; without it the condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is read once more after the loop, so a caller asserting on the result sees
        // false only when it still fails after the 10-second deadline.
        return done.getAsBoolean();
    }

    private String image(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        // The image format comes from the last three characters of the name: "wide.png" gives
        // "png", "small.jpg" gives "jpg". The pixels are left blank; only readable dimensions
        // matter to the stub.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
        return file.getAbsolutePath();
    }

    private static List<String> uploadedImages(RecordingWebView page) {
        List<String> uploaded = new ArrayList<>();
        for (String call : page.getScriptCalls()) {
            // Stub locations start with its own base URL, so this keeps uploads only; REMOTE and
            // every other script call are left out.
            if (call.startsWith("setImage(http://127.0.0.1:")) {
                uploaded.add(call);
            }
        }
        return uploaded;
    }

    private static void assertResult(Activity activity, int code, String status) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        assertEquals(status, shadowOf(activity).getResultIntent().getStringExtra(FujifilmSPAActivity.EXTRA_STATUS));
    }

    @Test
    public void uploadsLocalImagesAndShowsThemWithRemoteOnes() throws Exception {
        String png = image("wide.png", 40, 30);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, image("small.jpg", 20, 10));
        // insert returns the media URI with the new row id appended, for example
        // ".../images/media/1", and the last segment is that id.
        String id = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row).getLastPathSegment();
        // "%3A" is an encoded colon, so the document id reads "image:" followed by the media row
        // id.
        String gallery = "content://com.android.providers.media.documents/document/image%3A" + id;
        ComponentName documents = new ComponentName("com.android.providers.media", "MediaDocumentsProvider");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addProviderIfNotPresent(documents).authority = "com.android.providers.media.documents";
        // A provider with this authority and the DocumentsContract.PROVIDER_INTERFACE filter lets
        // the platform recognise the gallery URI as a document URI.
        packages.addIntentFilterForProvider(documents, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The same ContentValues is reused; put replaces DATA, so the second row points at
        // picked.jpg.
        row.put(MediaStore.Images.Media.DATA, image("picked.jpg", 10, 10));
        String picked = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row).toString();
        String shared = Uri.fromFile(new File(image("shared.png", 10, 10))).toString();

        FujifilmSPAActivity activity = open(stub.url(), "key-ok", Arrays.asList(png, gallery, picked, shared, REMOTE));
        RecordingWebView page = loadPage(activity);

        // Upload order is not fixed, so the names are compared as sets once all four have arrived.
        assertTrue(waitFor(() -> uploadedImages(page).size() == 4));
        List<String> names = new ArrayList<>();
        for (String call : uploadedImages(page)) {
            names.add(call.substring(call.indexOf('-') + 1, call.length() - 1));
        }
        assertEquals(new HashSet<>(Arrays.asList("wide.png", "small.jpg", "picked.jpg", "shared.png")), new HashSet<>(names));
        assertTrue(page.getScriptCalls().contains("setImage(" + REMOTE + ")"));
        // The four uploads and REMOTE, and no other image.
        assertEquals(5, page.getScriptCalls().stream().filter(call -> call.startsWith("setImage(")).count());
        // With every upload accepted, the activity stays open for the order.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void skipsUnsupportedMissingAndUnreadableFiles() throws Exception {
        // ImageIO writes and reads GIF, and the stub would accept it, so the absence of anim.gif
        // is expected to come from the activity itself. gone.png is never created, and album.png
        // is a directory.
        String gif = image("anim.gif", 8, 8);
        String missing = new File(folder.getRoot(), "gone.png").getAbsolutePath();
        String unreadable = folder.newFolder("album.png").getAbsolutePath();
        String png = image("kept.png", 8, 8);

        FujifilmSPAActivity activity = open(stub.url(), "key-ok", Arrays.asList(gif, missing, unreadable, png));
        RecordingWebView page = loadPage(activity);

        // This waits for the first upload only; the next line then expects exactly one.
        assertTrue(waitFor(() -> uploadedImages(page).size() > 0));
        List<String> uploaded = uploadedImages(page);
        assertEquals(1, uploaded.size());
        assertTrue(uploaded.get(0), uploaded.get(0).endsWith("-kept.png)"));
    }

    @Test
    public void refusedUploadsEndTheActivityWithNoImages() throws Exception {
        String png = image("kept.png", 8, 8);

        // The stub answers "key-wrong" with Status.Code 401, although the HTTP status is 200, so
        // no image is ever uploaded.
        FujifilmSPAActivity activity = open(stub.url(), "key-wrong", Arrays.asList(png));

        // No loadPage here: the activity is expected to give up on its own, cancelled with the
        // NoImagesToUpload message.
        assertTrue(waitFor(activity::isFinishing));
        assertResult(activity, Activity.RESULT_CANCELED, activity.getString(R.string.SPA_Error_NoImagesToUpload));
    }

    @Test
    public void pageGetsTheUsersDetailsOnLoad() {
        FujifilmSPA spa = FujifilmSPA.getInstance();
        spa.setUserID("user-7");
        spa.setPromoCode("SPRING");
        // The quotes in the first name check escaping: RecordingWebView reads the string literal,
        // so the value must arrive intact. The middle initial is empty.
        spa.setAddress(new FujiSpaAddress(new String[]{"Ann \"Nan\"", "Lee", "", "1 Main St", "Springfield", "IL", "62701", "ann@example.com"}));

        RecordingWebView page = loadPage(open(stub.url(), "key-ok", Arrays.asList(REMOTE)));

        // The first eleven calls, in this order. No setMiddleInitial appears, so an empty field is
        // expected to be skipped.
        assertEquals(Arrays.asList("setApiKey(key-ok)", "setIsLive(true)", "setPromoCode(SPRING)", "setUserID(user-7)",
                "setFirstName(Ann \"Nan\")", "setLastName(Lee)", "setStreet(1 Main St)", "setCity(Springfield)",
                "setRegion(IL)", "setZipCode(62701)", "setEmail(ann@example.com)"), page.getScriptCalls().subList(0, 11));
    }

    @Test
    public void pageGetsTheAddressPickedFromContacts() {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.CommonDataKinds.StructuredPostal.DATA1, "1 Main St\nSpringfield IL");
        // insert returns a data URI ending in the row id, and the stub's query selects that row by
        // its numeric last segment.
        Uri picked = contacts.insert(ContactsContract.Data.CONTENT_URI, row);
        FujifilmSPAActivity activity = open(stub.url(), "key-ok", Arrays.asList(REMOTE));
        RecordingWebView page = loadPage(activity);

        ((WebAppInterface) page.getJavascriptInterface("Android")).openAddress();

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FujifilmSPAActivity.CONTACT_PICKER, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE, pick.intent.getType());
        // receiveResult hands the picked URI back as if the contacts picker had returned it. The
        // address, with its newline intact, is expected as the latest script call.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("setAddress(1 Main St\nSpringfield IL)", page.getScriptCalls().get(page.getScriptCalls().size() - 1));
    }

    @Test
    public void pageEndsTheOrder() {
        // Two separate activities, since each one finishes after ending the order.
        FujifilmSPAActivity ordered = open(stub.url(), "key-ok", Arrays.asList(REMOTE));
        ((WebAppInterface) loadPage(ordered).getJavascriptInterface("Android")).onOdrder();
        assertResult(ordered, Activity.RESULT_OK, "orderPlaced");

        FujifilmSPAActivity canceled = open(stub.url(), "key-ok", Arrays.asList(REMOTE));
        ((WebAppInterface) loadPage(canceled).getJavascriptInterface("Android")).onCancel();
        assertResult(canceled, Activity.RESULT_CANCELED, "user canceled");
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        FujifilmSPAActivity activity = open(stub.url(), "key-ok", Arrays.asList(REMOTE));

        // True means the back key is consumed. The negative button must leave the activity open;
        // the positive one must end it as cancelled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the button click posted to the main looper before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(activity, Activity.RESULT_CANCELED, "user canceled");
    }
}
