/*
 * Asks the system for a Wi-Fi network with internet capability and, when one is granted, binds the
 * whole process to it so later connections use it. The caller's InternetListener hears at most one
 * outcome, available, lost or unavailable, after which the callback drops it.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkBinder {

    private class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
        private InternetListener listener;

        private NetworkAvailabilityCallback(InternetListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Binding runs on every onAvailable, even after the listener has been cleared.
            if (context != null) {
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // Route this process's traffic over the granted network.
                    cm.bindProcessToNetwork(network);
                }
            }

            if (listener != null) {
                listener.onAvailable();

                // Cleared so a later callback for the same request does not notify again.
                listener = null;
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            if (listener != null) {
                listener.onLost();

                listener = null;
            }
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();

            if (listener != null) {
                listener.onUnavailable();

                listener = null;
            }
        }
    }

    private Context context;

    public NetworkBinder(  Context context) {
        this.context = context;
    }

    /**
     * A SecurityException from the request is swallowed, and the listener then gets no callback.
     */
    public void requestNetworkSafely( InternetListener listener ) {
        try {
            requestNetwork( listener );
        }catch( SecurityException e ) {

        }
    }

    public void requestNetwork(  InternetListener listener  ) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);


        // Without a ConnectivityManager no request can be made, so the listener is told
        // unavailable at once.
        if (connectivityManager == null) {
            if (listener != null) {
                listener.onUnavailable();
            }
            return;
        }

        android.net.NetworkRequest.Builder builder = new android.net.NetworkRequest.Builder();
        android.net.NetworkRequest request = builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

        ConnectivityManager.NetworkCallback availabilityCallback = new NetworkAvailabilityCallback(listener);

        connectivityManager.requestNetwork(request, availabilityCallback);
    }
}
