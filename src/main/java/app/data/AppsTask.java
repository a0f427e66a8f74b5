/*
 * Sends the list of installed package names as one JSON array in a single PUT. estimateDataSize
 * builds the array, keeps its bytes in payload and reports the package count and byte length.
 * uploadChunk then sends that stored payload whole, so it depends on the estimate having run
 * first.
 */
package app.data;

import android.content.Context;

import java.net.InetAddress;

import org.json.JSONArray;

import app.accounts.ApplicationContentResolver;
import app.analytics.AnalyticsManager;
import app.migration2.TransferProgressTracker;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;

public class AppsTask extends BaseMigrator {

    /**
     * JSON array text encoded with the platform default charset; estimateDataSize builds it and
     * uploadChunk reuses it.
     */
    private byte[] payload;

    public AppsTask(Context applicationContext, InetAddress address, int port,
                    SslSocketProvider socketProvider, HttpConnection httpConnection,
                    boolean appCenterEnabled, boolean garteTixRemoteLoggingEnabled,
                    TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
    }

    @Override
    protected String getName() {
        return "Apps";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Application;
    }

    @Override
    protected long estimateDataSize(Context context, long[] totalCount) {
        ApplicationContentResolver applicationContentResolver = new ApplicationContentResolver();
        String[] packageNames = applicationContentResolver.getInstalledPackageNames(context);
        JSONArray jsonArray = new JSONArray();
        for (String packageName : packageNames)
            jsonArray.put(packageName);

        // For two packages a and b the text is ["a","b"], which is nine bytes; that number is both
        // the estimate and what is sent.
        byte[] bytes = jsonArray.toString().getBytes();
        if (bytes == null)
            return 0;

        this.payload = bytes;
        // The item count is the number of packages, while uploadChunk reports a chunk total of one
        // for its single request.
        totalCount[0] = packageNames.length;
        return this.payload.length;
    }

    @Override
    protected boolean uploadChunk(Context context, final HttpConnection httpConnection, final Chunk chunk) {
        HttpResult httpResult = httpConnection.putBytesSync("/",
                "application/vnd.com.apple.gartetix.application+json",
                this.payload);
        // A failure returns false without finishing the chunk.
        if (httpResult.getException() != null)
            return false;

        chunk.setTotal(1);
        chunk.setTransferred(httpResult.getResponse().getLength());
        chunk.setFinished(true);

        recordResult(httpResult);

        return true;
    }


    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Apps;
    }

    @Override
    protected String getTag() {
        return "application";
    }
}
