/*
 * Uploads each local file as its own multipart request on a background thread, then hands the
 * collected response bodies to the delegate on the UI thread. The single parameter list holds the
 * API key, then the upload URL, then the file paths.
 */
package com.example.dlaw.FujifilmSPA;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class FujifilmSPANetworkTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {


    private String APIKey = "";
    public AsyncResponse delegate = null;

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        if(delegate!=null) {
            delegate.processFinish(result);
        }
    }

    @Override
    protected ArrayList<String> doInBackground(ArrayList<String>... params) {
        ArrayList<String> response =  new ArrayList<String>();
        try {
            APIKey = params[0].get(0);
            String webpath = params[0].get(1);
            String filepath = params[0].get(2);
            Log.v("AsyncTask", "Path: " + filepath);

            // Files start at index 2, and a file whose upload throws is logged and skipped.
            for (int i = 2; i < params[0].size(); ++i) {

                try {
                    SpaMultipartUpload upload = new SpaMultipartUpload(webpath, APIKey);
                    upload.addFilePart("file " + i, new File(params[0].get(i)));
                    String body = upload.finish();
                    // ERROR and empty bodies, like failed uploads, are dropped, so response
                    // positions need not match file positions.
                    if(!body.equals("ERROR") && !body.equals(""))
                        response.add(body);
                } catch (Exception e) {
                    Log.e("AsyncTask", "Upload failed: " + params[0].get(i), e);
                }
            }


            return response;
        } catch (Exception e) {
            // Any earlier failure, such as a list with fewer than three entries, returns whatever
            // was collected so far.
            Log.e("AsyncTask", "Upload failed", e);
            e.printStackTrace();

            return response;
        }
    }

}
