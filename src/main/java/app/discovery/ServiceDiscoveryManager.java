/*
 * Finds DNS-SD services of type _http._tcp. whose names carry a fixed prefix, and reports each
 * resolved address and port to a DiscoveryCallback as HTTP or HTTPS, found or lost. start()
 * acquires a Wi-Fi multicast lock and begins discovery. The listeners post found, lost, resolve
 * and failure events to the main looper. Below API 34, resolves run one at a time through the
 * pendingServices queue, and failed ones are re-queued at the tail. From API 34, each service gets
 * a ServiceInfoTracker fed on a shared single-thread executor. stop() releases the lock,
 * unregisters the trackers and drops the listeners and queue.
 */
package app.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.logging.Logger;

public class ServiceDiscoveryManager {

    /**
     * Limit for resolveAttempts; once the shared count reaches it, retryResolve drops the failing
     * service.
     */
    private final int MAX_RESOLVE_ATTEMPTS = 10;
    /**
     * resolveService and retryResolve ignore names that do not start with this prefix.
     */
    private final String SERVICE_NAME_PREFIX = "com.apple.gartetix";
    private final String HTTP_SERVICE_NAME_PREFIX = "com.apple.gartetix.http";
    /**
     * Names starting with this prefix go to the HTTPS callbacks, and every other accepted name
     * goes to the HTTP ones. It is tested first because its text begins with the HTTP prefix.
     */
    private final String HTTPS_SERVICE_NAME_PREFIX = "com.apple.gartetix.https";
    /**
     * DNS-SD type passed to discoverServices in start().
     */
    private final String HTTP_SERVICE_TYPE = "_http._tcp.";

    private NsdManager nsdManager;
    private DiscoveryCallback callback;
    private NsdDiscoveryListener discoveryListener;
    private NsdResolveListener resolveListener;
    /**
     * Below API 34, a FIFO of PendingService entries waiting to be resolved. Only the head has a
     * resolve in flight, and it leaves the queue when its result or failure is handled.
     */
    private List pendingServices;
    /**
     * Counts consecutive resolve failures across all services, not per service.
     * handleServiceResolved resets it to zero.
     */
    private int resolveAttempts;
    /**
     * Held from start() to stop() so the Wi-Fi interface keeps delivering the multicast packets
     * that DNS-SD discovery depends on.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * ServiceInfoTracker instances registered on API 34+, kept so stop() can unregister each one.
     */
    private List serviceTrackers;

    /**
     * Static, so all managers share one thread, and ServiceInfoTracker callbacks arrive one at a
     * time, in order.
     */
    private final static ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Queue entry that pairs a discovered service with whether it was reported lost, so the
     * resolve result goes to the found or the lost callback.
     */
    private class PendingService {
        private boolean lost;
        private NsdServiceInfo serviceInfo;

        public PendingService(boolean lost, NsdServiceInfo serviceInfo) {
            this.lost = lost;
            this.serviceInfo = serviceInfo;
        }

        public NsdServiceInfo getServiceInfo() {
            return this.serviceInfo;
        }

        public boolean isLost() {
            return this.lost;
        }
    }

    private class NsdDiscoveryListener implements NsdManager.DiscoveryListener {

        public NsdDiscoveryListener() {

        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Logger.error("ServiceDiscoveryManager", "Could not start service discovery because NsdManager failed.");

            // Posted to the main looper like the other events, so stop() runs on the same thread
            // as the queue handling.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Read before stop(), because stop() sets the callback field to null and the
                    // failure could no longer be reported.
                    DiscoveryCallback failedCallback = callback;
                    stop();
                    if (failedCallback != null) {
                        failedCallback.onDiscoveryFailed();
                    }
                }
            });
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // Runs stop() on the main thread to release the lock and drop the listeners, queue and
            // trackers, even though NsdManager could not stop discovery.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            Logger.info("ServiceDiscoveryManager", "Started service discovery.");
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {

        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // Resolution is started on the main thread, so queue changes happen on the same thread
            // as the resolve results.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    resolveService(serviceInfo, false);
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            if (Build.VERSION.SDK_INT >= 34) {
                // On API level 34+ lost services are reported through ServiceInfoTracker.
                return;
            }
            // Below API 34 a lost service is resolved again like a found one, but it is queued
            // with lost set, so its result goes to the lost callbacks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    resolveService(serviceInfo, true);
                }
            });
        }

    }

    // Needed for API Level < 34
    private class NsdResolveListener implements NsdManager.ResolveListener {

        public NsdResolveListener() {

        }

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Logger.error(
                "ServiceDiscoveryManager",
                "Could not resolve a service because NsdManager failed. service=" + serviceInfo.getServiceName() + ", error_code=" + errorCode
            );

            // Codes 0 through 6 are retried through retryResolve. Any other code ends in
            // onFatalError without dequeuing the head.
            switch (errorCode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            retryResolve(serviceInfo);
                        }
                    });
                    break;

                default:
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyFatalError();
                        }
                    });
                    break;
            }
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleServiceResolved(serviceInfo);
                }
            });
        }
    }

    // Needed for API level 34.
    private class ServiceInfoTracker implements NsdManager.ServiceInfoCallback {

        /**
         * Latest info for the service. It is written on the executor thread and read on the main
         * thread, both times under this tracker's lock.
         */
        private NsdServiceInfo serviceInfo;
        /**
         * Addresses already reported as found, so repeated updates announce each address only
         * once.
         */
        private Set seenAddresses;

        private ServiceInfoTracker(NsdServiceInfo initialInfo) {
            serviceInfo = initialInfo;
            seenAddresses = new HashSet();
        }

        @Override
        public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
            Logger.error("ServiceDiscoveryManager", "could not register a service info callback. error=" + errorCode);
        }

        @Override
        public void onServiceUpdated(NsdServiceInfo serviceInfo) {
            synchronized (this) {
                Logger.info("ServiceDiscoveryManager", "did resolve a service. host=" + serviceInfo.getHost() + ", port=" + serviceInfo.getPort());
                this.serviceInfo = serviceInfo;
            }
            // Reporting is handed to the main looper, where the callback and the other manager
            // state are used.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleServiceUpdated();
                }
            });
        }

        /**
         * Reports each new address of the latest info as found, skipping IPv6 link-local ones. It
         * does nothing until the info has a name, an address list and a nonzero port.
         */
        private void handleServiceUpdated() {
            synchronized (this) {
                if (callback == null) {
                    return;
                }
                String serviceName = serviceInfo.getServiceName();
                List<InetAddress> addresses = serviceInfo.getHostAddresses();
                int port = serviceInfo.getPort();

                if (serviceName == null || addresses == null || port == 0) {
                    return;
                }
                for (InetAddress address : addresses) {

                    if (seenAddresses.contains(address)) {
                        continue;
                    }

                    // Skip IPv6 link-local addresses
                    if (address instanceof Inet6Address) {
                        String addressStr = address.getHostAddress();
                        // Link-local addresses are never added to seenAddresses, so they are
                        // checked and skipped again on every update.
                        if (addressStr == null || addressStr.startsWith("fe80")) {
                            continue;
                        }
                    }

                    seenAddresses.add(address);
                    // A name beginning with HTTPS_SERVICE_NAME_PREFIX goes to onHttpsServiceFound.
                    // Any other name, including one with only the HTTP prefix, goes to
                    // onHttpServiceFound.
                    if (serviceName.startsWith(HTTPS_SERVICE_NAME_PREFIX)) {
                        callback.onHttpsServiceFound(address, port);
                    } else {
                        callback.onHttpServiceFound(address, port);
                    }
                }
            }
        }

        @Override
        public void onServiceLost() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleServiceLost();
                }
            });
        }

        /**
         * Unregisters this tracker first, so no further updates arrive. It then reports every
         * address of the last known info as lost, whether or not that address was reported found,
         * with whatever port the info holds.
         */
        private void handleServiceLost() {
            // Unregistering is skipped once the shared executor has stopped or stop() has cleared
            // nsdManager. An IllegalArgumentException for a tracker that is already unregistered
            // is only logged.
            if (callbackExecutor != null && !callbackExecutor.isShutdown() && !callbackExecutor.isTerminated() && nsdManager != null) {
                try {
                    nsdManager.unregisterServiceInfoCallback(this);
                } catch (IllegalArgumentException | RejectedExecutionException e) {
                    Logger.info("ServiceDiscoveryManager", "could not unregister service info callback. error=" + e);
                }
            }

            synchronized (this) {
                Logger.info("ServiceDiscoveryManager", "did lost a service. host=" + serviceInfo.getHost() + ", port=" + serviceInfo.getPort());

                if (callback == null) {
                    return;
                }

                String serviceName = serviceInfo.getServiceName();
                List<InetAddress> addresses = serviceInfo.getHostAddresses();
                int port = serviceInfo.getPort();

                if (serviceName == null || addresses == null) {
                    return;
                }

                for (InetAddress address : addresses) {
                    if (serviceName.startsWith(HTTPS_SERVICE_NAME_PREFIX)) {
                        callback.onHttpsServiceLost(address, port);
                    } else {
                        callback.onHttpServiceLost(address, port);
                    }
                }
            }
        }

        @Override
        public void onServiceInfoCallbackUnregistered() {
            // Do nothing.
        }
    }

    /**
     * Starts work on the queue head without removing it. The head leaves the queue only when its
     * result or failure is handled.
     */
    private void resolveNextPending() {
        if (pendingServices == null || pendingServices.size() == 0) {
            return;
        }

        // target the top of the list
        NsdServiceInfo serviceInfo = ((PendingService) pendingServices.get(0)).getServiceInfo();

        // On API 34+ a tracker is registered instead of calling resolveService, unless the shared
        // executor is no longer running.
        if (Build.VERSION.SDK_INT >= 34) {
            ExecutorService executor = callbackExecutor;
            if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                return;
            }

            ServiceInfoTracker tracker = new ServiceInfoTracker(serviceInfo);
            serviceTrackers.add(tracker);

            try {
                nsdManager.registerServiceInfoCallback(serviceInfo, executor, tracker);
            } catch (RejectedExecutionException e) {
                Logger.error("ServiceDiscoveryManager", "could not register service info callback. error=" + e);
            }
        } else {
            nsdManager.resolveService(serviceInfo, this.resolveListener);
        }
    }

    /**
     * Handles a finished resolve for the queue head: resets the failure count, reports the result,
     * dequeues the head and starts the next service.
     */
    private void handleServiceResolved(NsdServiceInfo serviceInfo) {
        this.resolveAttempts = 0;
        // Null info returns before dequeuing, so the head stays and no later resolve starts.
        if (serviceInfo == null) {
            Logger.error("ServiceDiscoveryManager", "Found a service, but serviceInfo is null");
            return;
        }

        String serviceName = serviceInfo.getServiceName();
        InetAddress serviceHost = serviceInfo.getHost();
        int servicePort = serviceInfo.getPort();

        // Resolved info that lacks a name, a host or a port is dropped without a callback, and the
        // queue moves on to the next service.
        if (serviceName == null || serviceHost == null || servicePort == 0) {
            Logger.error("ServiceDiscoveryManager", "Found a service, but serviceInfo invalid");
            if (this.pendingServices != null && this.pendingServices.size() > 0) {
                this.pendingServices.remove(0);
            }
            resolveNextPending();
            return;
        }
        Logger.info("ServiceDiscoveryManager", String.format("Resolved service '%s' (%s:%d)", serviceName, serviceHost.getHostAddress(), servicePort));

        // The found/lost flag comes from the queue head. Only one resolve runs at a time, so the
        // head is the entry that just finished.
        boolean lost = pendingServices == null ? false : ((PendingService)pendingServices.get(0)).isLost();

        if (this.callback != null) {
            if (serviceName.startsWith(this.HTTPS_SERVICE_NAME_PREFIX)) {
                if (lost) {
                    this.callback.onHttpsServiceLost(serviceHost, servicePort);
                } else {
                    this.callback.onHttpsServiceFound(serviceHost, servicePort);
                }
            } else {
                if (lost) {
                    this.callback.onHttpServiceLost(serviceHost, servicePort);
                } else {
                    this.callback.onHttpServiceFound(serviceHost, servicePort);
                }
            }
        }

        // Dequeuing must come before resolveNextPending, because that method always resolves index
        // 0.
        if (this.pendingServices != null) {
            this.pendingServices.remove(0);
        }

        // resolve the next pending service
        resolveNextPending();
    }

    /**
     * Re-queues a failed resolve at the tail, so waiting services get their turn first. Example:
     * queue [A, B] and A fails. A is removed, leaving [B], then appended, giving [B, A]. The size
     * is 2, so resolveService sends no request, and the check below resolves B. With only [A],
     * re-adding makes the size 1, so resolveService resolves A at once.
     */
    private void retryResolve(NsdServiceInfo serviceInfo) {
        boolean lost = false;

        if (this.pendingServices != null && this.pendingServices.size() > 0) {
            lost = ((PendingService)this.pendingServices.get(0)).isLost();
            this.pendingServices.remove(0);
        }

        if (serviceInfo == null) {
            Logger.error("ServiceDiscoveryManager", "Found a service, but serviceInfo is null");
            resolveNextPending();
            return;
        }

        String serviceName = serviceInfo.getServiceName();

        // Names without the common prefix are not retried, which matches the filter in
        // resolveService.
        if (serviceName == null || !serviceName.startsWith(this.SERVICE_NAME_PREFIX)) {
            resolveNextPending();
            return;
        }

        // Example with a limit of 10: failures 1 to 10 raise the count from 0 to 10, and the 11th
        // failure in a row drops the service. The count is not reset here, so later failures also
        // drop their services until a resolve callback arrives.
        if (this.resolveAttempts >= this.MAX_RESOLVE_ATTEMPTS) {
            resolveNextPending();
            return;
        }
        this.resolveAttempts += 1;
        resolveService(serviceInfo, lost);
        // resolveService sends a request only when the queue had been empty. When others are
        // waiting, the new head must be started here.
        if (this.pendingServices != null && this.pendingServices.size() > 1) {
            resolveNextPending();
        }
    }

    private void notifyFatalError() {
        if (this.callback != null) {
            this.callback.onFatalError();
        }
    }

    /**
     * Entry point for found and lost services. It filters by name prefix, then either registers a
     * ServiceInfoTracker (API 34+) or queues the service for one-at-a-time resolution.
     */
    private void resolveService(NsdServiceInfo serviceInfo, boolean lost) {
        // nsdManager is null before start() and after stop(). The failure is reported only if a
        // callback is still set.
        if (this.nsdManager == null) {
            Logger.error("ServiceDiscoveryManager", "Could not resolve a service because NsdManager was null.");
            if (this.callback != null) {
                this.callback.onDiscoveryFailed();
            }
            return;
        }

        String serviceName = serviceInfo.getServiceName();
        if (serviceName == null || !serviceName.startsWith(this.SERVICE_NAME_PREFIX)) {
            return;
        }

        Logger.info("ServiceDiscoveryManager", String.format("Found service '%s' and will resolve it.", serviceName));

        // The lost flag is not used on this path. Loss is reported by the tracker's own
        // onServiceLost.
        if (Build.VERSION.SDK_INT >= 34) {
            // registerServiceInfoCallback start sending notifications on another thread
            ExecutorService executor = callbackExecutor;
            if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                return;
            }

            // The tracker is recorded before it is registered, so stop() can unregister it.
            ServiceInfoTracker tracker = new ServiceInfoTracker(serviceInfo);
            serviceTrackers.add(tracker);

            try {
                this.nsdManager.registerServiceInfoCallback(serviceInfo, executor, tracker);
            } catch (RejectedExecutionException e) {
                Logger.error("ServiceDiscoveryManager", "could not register service info callback. error=" + e);
            }
        } else {
            // Resolve needs to happen one by one. Schedule resolve to queue.
            this.pendingServices.add(new PendingService(lost, serviceInfo));

            // Only fire a single request.
            if (this.pendingServices.size() == 1) {
                this.nsdManager.resolveService(serviceInfo, this.resolveListener);
            }
        }
    }

    /**
     * Failures that happen before discovery starts are reported synchronously, on the caller's
     * thread, through onDiscoveryFailed.
     */
    public void start(Context context, DiscoveryCallback callback) {
        if (context == null) {
            Logger.error("ServiceDiscoveryManager", "Could not start service discovery because context was null.");
            if (callback != null) {
                callback.onDiscoveryFailed();
            }
            return;
        }

        NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            Logger.error("ServiceDiscoveryManager", "Could not start service discovery because NsdManager was null.");
            if (callback != null) {
                callback.onDiscoveryFailed();
            }
            return;
        }
        this.nsdManager = nsdManager;

        try {
            if (this.discoveryListener != null) {
                // Stops the listener from a previous start(). NsdManager throws
                // IllegalArgumentException for a listener it does not know, and that is only
                // logged.
                nsdManager.stopServiceDiscovery(this.discoveryListener);
            }
        } catch (IllegalArgumentException | RejectedExecutionException e) {
            Logger.error("ServiceDiscoveryManager", "Could not gracefully stop nsd manager. error=" + e);
        }

        // Releases the lock from a previous start() before a new lock is created.
        if (this.multicastLock != null) {
            this.multicastLock.release();
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            this.multicastLock = wifiManager.createMulticastLock("multicastLock");
            // A reference-counted lock stays held until every acquire is matched by a release.
            // Each start() acquires once, and stop() releases once.
            this.multicastLock.setReferenceCounted(true);
            this.multicastLock.acquire();
        }

        // A fresh queue, tracker list and set of listeners for this run, set before
        // discoverServices so that incoming events find them.
        this.pendingServices = new ArrayList();
        this.serviceTrackers = new ArrayList();
        this.callback = callback;
        this.discoveryListener = new NsdDiscoveryListener();
        this.resolveListener = new NsdResolveListener();
        nsdManager.discoverServices(HTTP_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
    }

    /**
     * Clears the callback first, then, if discovery was started, unregisters the trackers, stops
     * discovery and drops the queue and listeners.
     */
    public void stop() {
        if (this.multicastLock != null) {
            this.multicastLock.release();
            this.multicastLock = null;
        }

        // Cleared before anything else, so runnables already posted to the main looper report
        // nothing to the old callback.
        this.callback = null;
        // The NsdManager state is released only if discovery was started. Otherwise those fields
        // are left as they are.
        if (this.nsdManager != null && this.discoveryListener != null) {
            if (this.serviceTrackers != null) {
                if (Build.VERSION.SDK_INT >= 34) {
                    ExecutorService executor = callbackExecutor;
                    if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
                        // Each tracker is unregistered while the shared executor still runs.
                        // Failures for trackers already unregistered, for example after their
                        // service was lost, are only logged.
                        for (ServiceInfoTracker tracker : (List<ServiceInfoTracker>)this.serviceTrackers) {
                            try {
                                nsdManager.unregisterServiceInfoCallback(tracker);
                            } catch (IllegalArgumentException | RejectedExecutionException e) {
                                Logger.info("ServiceDiscoveryManager", "could not unregister service info callback. error=" + e);
                            }
                        }
                    }
                }
                this.serviceTrackers.clear();
                this.serviceTrackers = null;
            }
            try {
                if (this.discoveryListener != null) {
                    this.nsdManager.stopServiceDiscovery(this.discoveryListener);
                }
            } catch (IllegalArgumentException | RejectedExecutionException e) {
                Logger.error("ServiceDiscoveryManager", "Could not gracefully stop nsd manager. error=" + e);
            }

            this.resolveListener = null;
            this.discoveryListener = null;
            this.nsdManager = null;
            this.pendingServices = null;
        }
    }
}
