package com.example.dlaw.FujifilmSPA;

import java.util.ArrayList;

/**
 * Callback to determine if AsyncTasks have completed Successfully
 */
public interface AsyncResponse {
    /**
     * Called when the async Task finishes
     * @param output The upload responses from the Async task
     */
    void processFinish(ArrayList<String> output);
}
