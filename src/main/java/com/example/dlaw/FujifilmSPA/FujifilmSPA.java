package com.example.dlaw.FujifilmSPA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

/**
 * This class can be used as an interface to the SPA
 * The checkout method takes URI locations, a key, and an activity and
 * launches SPA with those images
 */
public class FujifilmSPA {

    /**
     * Created on the first getInstance call and kept afterwards, so a user ID, promo code or
     * address set once carries over to every later checkout.
     */
    private static FujifilmSPA instance = null;
    /**
     * An empty string means unset; checkout only sends these extras when they are non-empty.
     */
    private String userID = "";
    private String promoCode = "";
    private FujiSpaAddress address;

    /**
     * Private Constructor made to make a Singleton Class
     */
    private FujifilmSPA() {}

    /**
     * @return a Singleton Instance of This class
     */
    public static FujifilmSPA getInstance() {
        if(instance == null) {
            instance = new FujifilmSPA();
        }
        return instance;
    }

    /**
     * Sets the FujiFilm UserID used for users in SPA
     * @param userid the user ID
     */
    public void setUserID(String userid){
        userID = userid;
    }

    /**
     * Sets the FujiFilm PromoCode used for users in SPA
     * @param promocode the promo code
     */
    public void setPromoCode(String promocode) {
        promoCode = promocode;
    }

    /**
     * Sets the FujiFilm UserAddress used for users in SPA
     * @param address the user's address
     */
    public void setAddress(FujiSpaAddress address){
        this.address = address;
    }


    /**
     * This Method will Lunch SPA and SPA will have Images from the provided uri's
     * @param startingActivity This is the Activity that Initiated SPA to Start
     * @param requestCode This is the request Code used when the startingActivity lunches SPA
     * @param apiKey This is the Users Personal SPA Api key
     * @param isLive This will set SPA to either Test MODE(false) or Live MODE(true)
     * @param images These are the Images that will appear in SPA
     */
    public void checkout(Activity startingActivity, int requestCode, String apiKey, boolean isLive, ArrayList<String> images) {
        Intent intent = new Intent(startingActivity, FujifilmSPAActivity.class);
        // With an empty list or no connection, checkout only logs and returns. No activity starts
        // and no result comes back for requestCode.
        if(images.size() < 1) {
            Log.e("SPA Launcher", "Cannot start SPA: no images were selected");
        } else if(!isConnected(startingActivity)) {
            Log.e("SPA Launcher", "No internet connection, cannot start services");
        } else {
            if(images.size() > 50) {
                Log.w("SPA Launcher", "More than 50 images were sent to SPA, only the first 50 will be uploaded");
                // Trims from the end of the caller's own list, so the caller sees it shortened; 53
                // entries lose the last 3.
                while(images.size() > 50) {
                    images.remove(images.size() - 1);
                }
            }
            intent.putExtra(FujifilmSPAActivity.EXTRA_URIS, images);
            intent.putExtra(FujifilmSPAActivity.EXTRA_APIKEY, apiKey);
            intent.putExtra(FujifilmSPAActivity.EXTRA_LIVE, isLive);
            if(!userID.equals("")){
                intent.putExtra(FujifilmSPAActivity.EXTRA_USER_ID, userID);
            }
            if(!promoCode.equals("")) {
                intent.putExtra(FujifilmSPAActivity.EXTRA_PROMOCODE, promoCode);
            }
            if(address != null){
                // Sent as a string array; the activity rebuilds a FujiSpaAddress from it.
                intent.putExtra(FujifilmSPAActivity.EXTRA_ADDRESS, address.toArray());
            }
            startingActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * This is used to check if their is an internet conncetion
     * @param activity the activity used to reach the connectivity service
     * @return true if there is an active connected network
     */
    private boolean isConnected(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE
        // permission.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
