/*
 * Receives whether a datasets-selected exchange finished; the selected-datasets initiator calls
 * it.
 */
package app.network;

public interface DatasetsSelectedListener {
    public void onDatasetsSelectedComplete(boolean success);
}
