package com.example.dlaw.FujifilmSPA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One multipart/form-data POST to the SPA upload URL. The API key travels in the ApiKey header.
 */
public class SpaMultipartUpload {
    private static final String LINE_FEED = "\r\n";
    private final String boundary = "SpaBoundary" + System.currentTimeMillis();
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    /**
     * Opens the connection and starts the request body.
     * @param requestURL the upload URL
     * @param apiKey the caller's SPA API key
     */
    public SpaMultipartUpload(String requestURL, String apiKey) throws IOException {
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("ApiKey", apiKey);
        outputStream = httpConn.getOutputStream();
    }

    /**
     * Adds a file part to the request
     * @param fieldName the form field name
     * @param uploadFile the file to send
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String header = "--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + LINE_FEED
                + LINE_FEED;
        outputStream.write(header.getBytes("UTF-8"));
        InputStream in = new FileInputStream(uploadFile);
        try {
            copy(in, outputStream);
        } finally {
            in.close();
        }
        outputStream.write(LINE_FEED.getBytes("UTF-8"));
    }

    /**
     * Ends the request and reads the answer
     * @return the response body when the status is 200, else "ERROR"
     */
    public String finish() throws IOException {
        outputStream.write(("--" + boundary + "--" + LINE_FEED).getBytes("UTF-8"));
        outputStream.close();
        try {
            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "ERROR";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = httpConn.getInputStream();
            copy(in, body);
            in.close();
            return body.toString("UTF-8");
        } finally {
            httpConn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
