/*
 * Receives the outcome of pairing: the ready client, or a failure with no details.
 */
package app.discovery2;

import app.migration2.MigrationClient;

public interface DiscoveryListener {

    void onReady(MigrationClient client);

    void onFailed();

}
