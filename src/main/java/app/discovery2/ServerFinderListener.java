/*
 * Receives the result of a server search: a reachable client, or none.
 */
package app.discovery2;

import app.migration2.MigrationClient;

public interface ServerFinderListener {

    void onServerFound(MigrationClient client);

    void onNoServerFound();

}
