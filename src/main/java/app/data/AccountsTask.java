/*
 * Uploads the resolver's account list with one PUT per account. estimateDataSize loads the
 * accounts into a field and uploadChunk walks that array through offset, so estimateDataSize must
 * run first. Each call sends at most one account, and the chunk is marked finished only once
 * offset passes the end.
 */
package app.data;

import android.content.Context;

import java.net.InetAddress;

import accounts.AccountInfo;
import accounts.AccountResolver;
import app.analytics.AnalyticsManager;
import app.migration2.TransferProgressTracker;
import gartetix.http.HttpConnection;
import gartetix.http.HttpResult;
import gartetix.http.SslSocketProvider;

public class AccountsTask extends BaseMigrator {

    /**
     * Index of the next account to send; it advances after a send or after a skipped null
     * serialization.
     */
    private int offset;
    private AccountInfo[] accounts;

    public AccountsTask(Context applicationContext, InetAddress address, int port, SslSocketProvider socketProvider, HttpConnection httpConnection, boolean appCenterEnabled
            , boolean garteTixRemoteLoggingEnabled, TransferProgressTracker transferProgressTracker, String accountId, boolean accountDefault) {
        super(applicationContext, address, port, socketProvider, httpConnection, appCenterEnabled, garteTixRemoteLoggingEnabled, transferProgressTracker, accountId, accountDefault);
    }

    @Override
    protected String getName() {
        return "Accounts";
    }

    @Override
    protected DataType getMigrationType() {
        return DataType.Account;
    }

    @Override
    protected long estimateDataSize(Context context, long[] totalCount) {
        AccountResolver accountResolver = new AccountResolver();
        accounts = accountResolver.getGoogleAccounts(context);
        // A null or empty list reports zero bytes and leaves totalCount unchanged.
        if (accounts == null || accounts.length == 0)
            return 0;

        totalCount[0] = accounts.length;
        // Assumes 5 KB per account, so three accounts estimate 3 * 5 * 1024 = 15360 bytes.
        return accounts.length * 5 * 1024;
    }

    @Override
    protected boolean uploadChunk(Context context, HttpConnection httpConnection, Chunk chunk) {
        if (offset >= accounts.length) {
            chunk.setFinished(true);
            return true;
        }

        AccountInfo account = accounts[offset];
        byte[] response = account.serialize();
        // A null serialization is skipped: offset advances, so the next call reads the next
        // account.
        if (response == null) {
            offset++;
            return true;
        }

        HttpResult result = httpConnection.putBytesSync("/", "application/vnd.com.apple.gartetix.account+json", response);
        // On failure offset is not advanced, so the same account is read again on the next call.
        if (result.getException() != null)
            return false;
        // Each call reports a total of one item, and the finish flag stays clear so the next call
        // picks the next account.
        chunk.setTotal(1);
        chunk.setTransferred(result.getResponse().getLength());
        offset++;

        recordResult(result);

        return true;
    }


    @Override
    protected AnalyticsManager.DataCategory getStatType() {
        return AnalyticsManager.DataCategory.Accounts;
    }

    @Override
    protected String getTag() {
        return "account";
    }

}
