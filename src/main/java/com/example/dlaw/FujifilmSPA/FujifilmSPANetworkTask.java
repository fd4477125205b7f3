package com.example.dlaw.FujifilmSPA;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes one list of the API key, the request URL, then file paths. Sends one upload per file and
 * hands the bodies to the delegate on the UI thread.
 */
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
    protected ArrayList<String> doInBackground(ArrayList<String>... urls) {
        ArrayList<String> response =  new ArrayList<String>();
        try {
            APIKey = urls[0].get(0);
            String webpath = urls[0].get(1);
            String filepath = urls[0].get(2);
            Log.v("AsyncTask", "Path: " + filepath);

            for (int i = 2; i < urls[0].size(); ++i) {

                try {
                    SpaMultipartUpload smu = new SpaMultipartUpload(webpath, APIKey);
                    smu.addFilePart("file " + i, new File(urls[0].get(i)));
                    String temp = smu.finish();
                    // ERROR and empty bodies, like failed uploads, are dropped, so response
                    // positions need not match file positions.
                    if(!temp.equals("ERROR") && !temp.equals(""))
                        response.add(temp);
                } catch (Exception e) {
                    Log.e("AsyncTask", "Upload failed: " + urls[0].get(i), e);
                }
            }


            return response;
        } catch (Exception e) {
            Log.e("AsyncTask", "Upload failed", e);
            e.printStackTrace();

            return response;
        }
    }

}
