/*
 * Exposes methods that page scripts call to open the contact picker, or to end the hosting
 * activity with a result and a status under EXTRA_STATUS.
 */
package com.example.dlaw.FujifilmSPA;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;

class WebAppInterface {
    Activity activity;

    boolean cancled = false;

    WebAppInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openAddress() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
        // The pick comes back to FujifilmSPAActivity.onActivityResult under CONTACT_PICKER.
        activity.startActivityForResult(contactPickerIntent, FujifilmSPAActivity.CONTACT_PICKER);
    }

    @JavascriptInterface
    public void onOdrder(){
        finish(Activity.RESULT_OK, "orderPlaced");
    }

    @JavascriptInterface
    public void onCancel() {
        finish(Activity.RESULT_CANCELED, "user canceled");
    }

    /**
     * Sets the result before finishing, so the launching activity receives it.
     */
    private void finish(int resCode, String message) {
        Intent result = new Intent();
        result.putExtra(FujifilmSPAActivity.EXTRA_STATUS, message);
        activity.setResult(resCode, result);
        activity.finish();
    }
}
