/*
 * Keeps at most one CMDHTTPD instance in static fields and shares it across callers. start creates
 * and starts the server only when none exists, passing in whatever socket factory was stored
 * before. stop discards the instance so that a later start builds a new one. Port queries return
 * -1 whenever no server is held.
 */
package com.elbeno.copymydata.httpserver;

import com.elbeno.copymydata.core.DLog;

import javax.net.ssl.SSLServerSocketFactory;

public class HttpServerSingleton {
	private static final String TAG = "HttpServerSingleton";
	
	private static CMDHTTPD mHttpServer = null;
	private static SSLServerSocketFactory mSecureServerSocketFactory = null;
	
	/**
	 * When a server already exists, its port is returned and aDelegate and aProposedPort are
	 * ignored; the result is -1 only if construction or startup throws.
	 */
	public static int start(CMDHTTPDelegate aDelegate, int aProposedPort) {		
		int httpPort = -1;
		
		if (mHttpServer != null) {
			httpPort = mHttpServer.getHttpPort();
			logit("start, Server already started, Port: " + httpPort);
		}
		else {
			try {
				mHttpServer = new CMDHTTPD(aDelegate, aProposedPort);
				// The factory is null here unless setSecureSocketFactory ran earlier, and it is
				// passed on unchanged.
				mHttpServer.setSecureSocketFactory(mSecureServerSocketFactory);
				mHttpServer.start();
				httpPort = mHttpServer.getHttpPort();
			}
			catch(Exception e) {
				// On failure mHttpServer is cleared, so a later call can try again.
				mHttpServer = null;
				warnit("start, Exception: " + e);
			}			
		}
		
		return httpPort;
	}
	
	public static void stop() {
		logit("stop");
		
		if (mHttpServer != null) {
			mHttpServer.stop();
			mHttpServer = null;
		}
	}	

    public static int getHttpPort() {
    	return (mHttpServer == null ? -1 : mHttpServer.getHttpPort());
    }
    
	public static void setSecureSocketFactory(SSLServerSocketFactory aFactory) {
		if (mHttpServer != null) {
			errorit("setSecureSocketFactory, Called but server has alreay started. Will Have no affect"); 
		}
		
		// The value is stored even while a server is running, so it takes effect at the next start
		// after stop.
		mSecureServerSocketFactory = aFactory;
	}
    
    private static void traceit(String aText) {
        DLog.verbose(TAG, aText);
    }
    
    private static void logit(String aText) {
        DLog.log(TAG, aText);
    }
       
    private static void warnit(String aText) {
        DLog.warn(TAG, aText);
    }

    private static void errorit(String aText) {
        DLog.error(TAG, aText);
    }
}
