/*
 * Hosts the SPA web page in a WebView, uploads the caller's local images in the background, and
 * passes the resulting image locations to the page. onCreate reads the launch extras, starts
 * loading the page and calls upload. Remote http(s) URIs go straight into paths, while local JPEG
 * or PNG files are queued for FujifilmSPANetworkTask, whose response bodies come back through
 * processFinish. The page load and the upload can finish in either order, so the doneLoadingUrl
 * and doneUploading flags hold sendImagesToPage back until both are set. The page reports back
 * through WebAppInterface, and the activity ends with a status string under EXTRA_STATUS.
 */
package com.example.dlaw.FujifilmSPA;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FujifilmSPAActivity extends Activity implements AsyncResponse {

    /**
     * Image URIs or URLs taken from EXTRA_URIS, in the caller's order; FujifilmSPA.checkout sends
     * at most 50 of them.
     */
    private ArrayList<String> images;
    /**
     * Original URI strings of the local images that passed upload's checks, kept in the same order
     * as the file paths handed to the upload task; sendBase64sToPage loads bitmaps from them.
     */
    private ArrayList<String> base64s;
    private String apiKey;
    private boolean isLive;
    /**
     * Address fields as sent in EXTRA_ADDRESS, rebuilt into a FujiSpaAddress once the page
     * finishes loading; null when the launcher set no address.
     */
    private String[] address;
    private String userID;
    private String promoCode;
    private WebView webView;
    /**
     * Exposed to page scripts as the Android object and built with this activity, so its callbacks
     * can start the contact picker and set this activity's result.
     */
    private WebAppInterface webAppInterface = new WebAppInterface(this);
    /**
     * Selects the DocumentsContract lookup in getAbsolutePath, which is only taken from API 19 on.
     */
    final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    /**
     * Request code for the contact picker that WebAppInterface.openAddress starts and that
     * onActivityResult matches.
     */
    public static final int CONTACT_PICKER = 2;
    /**
     * Intent extra keys shared with FujifilmSPA.checkout, which fills them, and with
     * WebAppInterface, which writes EXTRA_STATUS on the result.
     */
    public static final String EXTRA_URIS = "com.mycompany.demoapp.URIS";
    public static final String EXTRA_APIKEY = "com.mycompany.demoapp.APIKEY";
    public static final String EXTRA_LIVE = "com.mycompany.demoapp.Live";
    public static final String EXTRA_USER_ID = "com.mycompany.demoapp.USER_ID";
    public static final String EXTRA_PROMOCODE = "com.mycompany.demoapp.PROMOCODE";
    public static final String EXTRA_ADDRESS = "com.mycompany.demoapp.EXTRA_ADDRESS";
    public static final String EXTRA_STATUS = "com.mycompany.demoapp.STATUS";
    /**
     * Upload endpoint, passed to the network task as its second parameter.
     */
    String requestURL = "https://stage.webservices.spa-vendor.example/spa/v2/Files";
    /**
     * Reused for each response body parsed in processFinish.
     */
    JSONObject json;
    /**
     * sendImagesToPage sends nothing until both are true. doneLoadingUrl is set in onPageFinished,
     * and doneUploading is set once responses are processed or when no upload was needed.
     */
    private boolean doneUploading, doneLoadingUrl;
    /**
     * Parallel lists with one entry per image handed to the page. A remote URL gets width and
     * height 0, and an uploaded file gets the ResourceLocation and dimensions from its response.
     */
    private ArrayList<String> paths;
    private ArrayList<Integer> widths;
    private ArrayList<Integer> heights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        setContentView(R.layout.activity_web);
        super.onCreate(savedInstanceState);
        // Without a launch intent nothing is read, the page is not loaded and no upload starts.
        if(intent != null) {
            images = intent.getStringArrayListExtra(EXTRA_URIS);
            apiKey = intent.getStringExtra(EXTRA_APIKEY);
            promoCode = intent.getStringExtra(EXTRA_PROMOCODE);
            userID = intent.getStringExtra(EXTRA_USER_ID);
            isLive = intent.getBooleanExtra(EXTRA_LIVE, false);
            address = intent.getStringArrayExtra(EXTRA_ADDRESS);
            webView = findViewById(R.id.webView);
            // Runs after the page has loaded, so the page's script functions exist when these
            // javascript: URLs call them.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each value goes through escapeJs, so a quote or backslash inside it cannot
                    // end the JavaScript string early.
                    webView.loadUrl("javascript: setApiKey(\"" + escapeJs(apiKey) +"\")");
                    // isLive goes to the page as the quoted string true or false, not as a
                    // boolean.
                    webView.loadUrl("javascript: setIsLive(\"" + isLive + "\")");
                    // Optional values are sent only when present and non-empty; otherwise the page
                    // keeps whatever it already has.
                    if(promoCode != null && !promoCode.isEmpty()){
                        webView.loadUrl("javascript: setPromoCode(\"" + escapeJs(promoCode) + "\")");
                    }
                    if(userID != null && !userID.isEmpty()){
                        webView.loadUrl("javascript: setUserID(\"" + escapeJs(userID) + "\")");
                    }
                    if(address != null){
                        // Each address field is sent through its own setter, and a null or empty
                        // field is skipped.
                        FujiSpaAddress userAddress = new FujiSpaAddress(address);
                        if(userAddress.getFirstName() != null && !userAddress.getFirstName().isEmpty()) {
                            webView.loadUrl("javascript: setFirstName(\"" + escapeJs(userAddress.getFirstName()) + "\")");
                        }
                        if(userAddress.getLastName() != null && !userAddress.getLastName().isEmpty()){
                            webView.loadUrl("javascript: setLastName(\"" + escapeJs(userAddress.getLastName()) + "\")");
                        }
                        if(userAddress.getMiddleInitial() != null && !userAddress.getMiddleInitial().isEmpty()){
                            webView.loadUrl("javascript: setMiddleInitial(\"" + escapeJs(userAddress.getMiddleInitial()) + "\")");
                        }
                        if(userAddress.getStreet() != null && !userAddress.getStreet().isEmpty()){
                            webView.loadUrl("javascript: setStreet(\"" + escapeJs(userAddress.getStreet()) + "\")");
                        }
                        if(userAddress.getCity() != null && !userAddress.getCity().isEmpty()){
                            webView.loadUrl("javascript: setCity(\"" + escapeJs(userAddress.getCity()) + "\")");
                        }
                        if(userAddress.getRegion() != null && !userAddress.getRegion().isEmpty()){
                            webView.loadUrl("javascript: setRegion(\"" + escapeJs(userAddress.getRegion()) + "\")");
                        }
                        if(userAddress.getZipCode() != null && !userAddress.getZipCode().isEmpty()){
                            webView.loadUrl("javascript: setZipCode(\"" + escapeJs(userAddress.getZipCode()) + "\")");
                        }
                        if(userAddress.getEmail() != null && !userAddress.getEmail().isEmpty()){
                            webView.loadUrl("javascript: setEmail(\"" + escapeJs(userAddress.getEmail()) + "\")");
                        }

                    }
                    // Set before sendImagesToPage so that, if uploads already finished, the images go
                    // out now; otherwise processFinish sends them.
                    doneLoadingUrl = true;
                    sendImagesToPage();
                }
            });
            // Script must be enabled for both the javascript: calls and the Android bridge to
            // work.
            webView.getSettings().setJavaScriptEnabled(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // Compatibility mode lets the secure page load some insecure subresources, such as
                // images.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.addJavascriptInterface(webAppInterface, "Android");
            // The page starts loading before upload is called, so the two run side by side and
            // either may finish first.
            webView.loadUrl("https://stage.webservices.spa-vendor.example/TestSite/Home/About");
            // Created before upload, which clears and then fills them.
            paths = new ArrayList<String>();
            widths = new ArrayList<Integer>();
            heights = new ArrayList<Integer>();
            // Any exception while preparing the upload ends the activity with RESULT_CANCELED and
            // a status message.
            try{
                upload();
            }catch (Exception e) {
                Intent result = new Intent();
                result.putExtra(EXTRA_STATUS, "Unable to upload images");
                setResult(Activity.RESULT_CANCELED, result);
                finish();
            }
        }
    }

    /**
     * Escapes a value so it can be placed inside a double-quoted JavaScript string
     */
    private static String escapeJs(String value) {
        // JSONObject.quote returns the value wrapped in double quotes with special characters
        // escaped, and the outer quotes are then cut off. For example a"b becomes "a\"b" and then
        // a\"b. A null value becomes the text null.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only the contact picker started by WebAppInterface is handled here; other request codes
        // and cancelled picks do nothing.
        if (reqCode == CONTACT_PICKER) {
            if(resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();

                // The last path segment of the picked URI is used as the StructuredPostal row ID.
                String id = contactData.getLastPathSegment();
                String addrWhere = ContactsContract.CommonDataKinds.StructuredPostal._ID + " = ?";
                String[] addrWhereParams = new String[]{id};
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                        null, addrWhere, addrWhereParams, null);
                // Stays empty when the query finds no row, so setAddress then receives an empty
                // string.
                String street = "";
                cursor.moveToFirst();
                String[] columns = cursor.getColumnNames();
                for (String column : columns) {
                    cursor.getColumnIndex(column);
                    if(cursor.moveToFirst()) {
                        // DATA1 of a StructuredPostal row is its formatted address.
                        int addressIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1);
                        street = cursor.getString(addressIdx);
                    }
                }
                cursor.close();
                // The picked address goes to the page as one formatted string, not as separate
                // fields.
                webView.loadUrl("javascript: setAddress(\"" + escapeJs(street) +"\")");
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held Back key opens the dialog, so key repeats do not stack
        // dialogs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
             DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     // Yes ends the order as cancelled, with the same status text the page's
                     // onCancel uses. No just closes the dialog.
                     switch (which){
                         case DialogInterface.BUTTON_POSITIVE:
                             Intent result = new Intent();
                             result.putExtra(EXTRA_STATUS, "user canceled");
                             setResult(Activity.RESULT_CANCELED, result);
                             finish();
                             break;
                         case DialogInterface.BUTTON_NEGATIVE:
                             //No button clicked
                             break;
                     }
                 }
     };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you would Like to leave mid order?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
            // Consuming the key keeps Back from closing the activity before the user answers.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void processFinish(ArrayList<String> output) {
        // Each body is a JSON upload response, and only those with Status.Code 200 and an
        // ImageWidth count. For example, a body with Code 200, ImageWidth 800 and ImageHeight 600
        // appends its ResourceLocation with 800 and 600 after any remote URLs that upload added. A
        // Code 500 body is only logged.
        for(int i = 0; i < output.size(); i++) {
            try{
                json = new JSONObject(output.get(i));
                if(json.getJSONObject("Status").getInt("Code") == 200 && json.has("ImageWidth")){
                    paths.add(json.getString("ResourceLocation"));
                    widths.add(json.getInt("ImageWidth"));
                    heights.add(json.getInt("ImageHeight"));
                } else {
                    Log.w("SPA Image Uploader", "Image "+ i + " has failed to upload with response code " + json.getJSONObject("Status").getInt("Code") + ": " + json.getJSONObject("Status").getString("Description"));
                }
            } catch(JSONException e) {
                // A body that is not the expected JSON is logged and skipped, and the loop goes on
                // with the next one.
                Log.wtf("SPA Image Uploader", "Improper JSON Parse on image upload response" + i);
            }
        }
        // Set even when some uploads failed; the choice below depends only on whether any image is
        // left to show.
        doneUploading = true;
        // With no remote URL and no successful upload there is nothing to show, so the activity
        // ends with RESULT_CANCELED and the no-images message.
        if(paths.size() == 0) {
            Intent result = new Intent();
            result.putExtra(EXTRA_STATUS, getString(R.string.SPA_Error_NoImagesToUpload));
            setResult(Activity.RESULT_CANCELED, result);
            finish();
        } else {
            // Sends only if the page has also finished loading; otherwise onPageFinished sends the
            // images later.
            sendImagesToPage();
        }
    }

    /**
     * Calls the page's setImage once per entry of paths, in list order; widths and heights are not
     * passed.
     */
    private void sendImagesToPage(){
        if(doneUploading && doneLoadingUrl) {
            for(int i = 0; i < paths.size(); i++){
                Log.e("UPLOADERRR", paths.get(i));
                webView.loadUrl("javascript: setImage(\"" + escapeJs(paths.get(i)) + "\")");
            }

        }

    }
    /**
     * Loads each accepted local image as a bitmap and sends it to setImage as a PNG data URL. It
     * waits only for the page load, not for uploads, and an IOException on one image stops the
     * rest.
     */
    private void sendBase64sToPage() {
        if(doneLoadingUrl) {
            try {
                for(int i = 0; i < base64s.size(); ++i) {
                    Log.v("base 64", base64s.get(i));
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(base64s.get(i)));
                    webView.loadUrl("javascript: setImage(\"" + convertBitMapToBase64String(bitmap) + "\")");
                    Log.v("base 64", base64s.get(i));
                }
            } catch (IOException e){

            }
        }
    }

    /**
     * Resolves a content or document URI to a file-system path through the MediaStore DATA column,
     * and returns null if any step throws.
     */
    public String getAbsolutePath(Uri uri) {
        // A URI already ending in a known image extension is returned with no lookup: a file URI
        // as its path, any other unchanged.
        String filePath = uri.toString().toLowerCase();
        if (filePath.endsWith(".jpg") || filePath.endsWith(".gif") || filePath.endsWith(".png") || filePath.endsWith(".bmp") || filePath.endsWith(".webp")) {
            return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        }
        try {

            // Document IDs look like type:id, for example image:42, and the part after the colon
            // is matched against the MediaStore image _ID. An ID with no colon throws, and the
            // method then returns null.
            if (isKitKat && DocumentsContract.isDocumentUri(this, uri)) { //Use this for KitKat document URIs
                String wholeID = DocumentsContract.getDocumentId(uri);
                String id = wholeID.split(":")[1];
                String[] column = {MediaStore.Images.Media.DATA};
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = this.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);
                int columnIndex = cursor.getColumnIndex(column[0]);
                // If no row matches, filePath keeps the lowercased URI string it started with.
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            } else {//Use this for all other phones and URIs
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null);
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }

            return filePath;
        } catch(Exception e) {
            // Any failure, including a null cursor, yields null, which upload reports as an
            // unsupported filetype or location.
            return null;
        }
    }

    /**
     * Builds the task parameters as apiKey, then requestURL, then each accepted local file path,
     * and sorts every image. Remote http or https URLs go straight to paths, while a local file
     * must resolve to a .jpg or .png path that exists and is under 20MB.
     */
    public void upload() throws Exception {
        paths.clear();
        widths.clear();
        heights.clear();
        ArrayList<String> taskParams = new ArrayList<String>();

        taskParams.add(apiKey);
        taskParams.add(requestURL);
        // Filled in step with the file paths that taskParams holds from index 2 on.
        base64s = new ArrayList<String>();
        for(int i = 0; i < images.size(); i++){
            // The scheme check works on lowercased text, so HTTPS counts as remote too.
            if(!images.get(i).toLowerCase().startsWith("http://") && !images.get(i).toLowerCase().startsWith("https://")){
                String localPath = getAbsolutePath(Uri.parse(images.get(i)));
                // Only .jpg and .png endings pass here, even though getAbsolutePath also
                // recognizes other image extensions.
                if(localPath != null && (localPath.toLowerCase().endsWith(".jpg") || localPath.toLowerCase().endsWith(".png"))) {

                    File imageFile = new File(localPath);
                    if(imageFile.exists()) {
                        // Skip images of 20MB or more
                        if(imageFile.length() < 20971520) {
                            base64s.add(images.get(i));
                            taskParams.add(localPath);
                        } else {
                            Log.w("SPA Image Uploader", "Image "
                                    + images.get(i) + " could not be uploaded because it is over 20MB");
                        }
                    } else {
                        Log.w("SPA Image Uploader", "Image "
                                + images.get(i) + " could not be uploaded because it does not exist");
                    }
                } else {
                    Log.w("SPA Image Uploader", "Image "
                            + images.get(i) + " could not be uploaded because it is not a supported filetype or location");
                }

            } else {
                // A remote URL needs no upload; its size is unknown, so 0 is stored for width and
                // height.
                paths.add(images.get(i));
                widths.add(0);
                heights.add(0);
            }


        }
        // More than the two fixed parameters means at least one file to upload, and processFinish
        // is called when the task ends.
        if(taskParams.size() > 2) {
            FujifilmSPANetworkTask uploadTask = new FujifilmSPANetworkTask();
            uploadTask.delegate = this;
            uploadTask.execute(taskParams);
        }else {
            // With only remote URLs the upload stage is done at once. With no usable image at all,
            // nothing is started and nothing is sent.
            if(paths.size() > 0) {
                doneUploading = true;
                sendImagesToPage();
            }
        }
    }
    /**
     * Encodes the bitmap losslessly as PNG and returns it as a data:image/png;base64 URL; trim
     * drops the trailing line break that Base64.DEFAULT adds.
     */
    public String convertBitMapToBase64String(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        return "data:image/png;base64,"+Base64.encodeToString(byteArray, Base64.DEFAULT).trim();
    }
}
