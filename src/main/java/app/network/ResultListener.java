/*
 * Callback that receives a pass flag and an array of Dataset results.
 */
package app.network;

import app.storage.Dataset;

public interface ResultListener {
    void onResult(boolean passed, Dataset[] results);
}
