/*
 * Lists the device's accounts as transfer items under the single account id "__all" and serves
 * each one as a JSON document. getItemSummaries reads every account from AccountManager into
 * AccountItem objects and stores them in ItemCache under this provider's id. getFullItem looks
 * items up in that cache, filling it first if it is empty, so it works whether or not a listing
 * came first. getCount gets its figure from AccountResolver, not from the AccountManager listing.
 */
package app.transfer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import accounts.AccountInfo;
import accounts.AccountResolver;
import app.core.AppContextHolder;
import app.core.PermissionChecker;
import app.logging.Logger;
import org.json.JSONObject;

public class AccountItemProvider implements ItemProvider {
  private int providerId;

  AccountItemProvider(int providerId) {
    this.providerId = providerId;
  }

  @Override
  public ItemSummary getItemSummaries(String accountID) {

    try {
      // An UnsupportedOperationException from the listing turns into an empty list with status 0,
      // not an error.
      return getSummaries(accountID);
    } catch (UnsupportedOperationException ex) {
      //noinspection ZeroLengthArrayAllocation
      return new ItemSummary(0, new DataItem[0]);
    }
  }

  @Override
  public ItemSummary getRootSummaries() {
    DataItem item = new DataItem();
    // The root has exactly one entry, the "__all" account, which is the only id that the other
    // methods accept.
    String accountId = "__all";
    item.setItemId(accountId);
    item.setDataType(2);
    return new ItemSummary(0, item);
  }

  @Override
  public FetchResult getItemResult(String accountId, String itemId) {
    // Reports success for any account and item id without checking either.
    return FetchResult.createSuccess(accountId, itemId);
  }

  // get full item
  @Override
  public ItemSummary getFullItem(String accountId, String itemId) {

    // bad account id
    if (!accountId.equals("__all")) {
      return new ItemSummary(5101);
    }

    // fill the cache if this account has not been read yet
    if (ItemCache.getItems(providerId, accountId) == null) {
      // Reads the accounts only when the cache has nothing for this provider and account, so a
      // direct fetch still finds items after a restart or without a prior listing.
      AccountItem[] items = readAccountSummaries(providerId, accountId);
      ItemCache.putItems(providerId, accountId, items);
    }

    // The cache holds AccountItem objects, and their ids are list positions. For example, with
    // three accounts, id "2" is the third account from the last read.
    AccountItem item = (AccountItem) ItemCache.getItem(providerId, accountId, itemId);

    // item not found
    if (item == null) {
      return new ItemSummary(5103);
    }

    JSONObject json = item.toJson2();

    // no content
    if (json == null) {
      // toJson2 returns null only when building the JSON threw.
      return new ItemSummary(204);
    }

    DataItem fullItem = new DataItem();
    // The full item is stamped with the provider id (17 when made by ProviderFactory), while the
    // root entry uses data type 2.
    fullItem.setDataType(providerId);
    fullItem.setAccountId(accountId);
    fullItem.setItemId(itemId);

    String cloudData = json.toString();
    // Encodes with the platform default charset.
    byte[] bytes = cloudData.getBytes();

    fullItem.setRawData(bytes);

    ItemSummary summary = new ItemSummary(0, fullItem);
    summary.setContentType("application/json");

    return summary;
  }

  @Override
  public long getCount() {
    try {
      return getDataSize();
    } catch (UnsupportedOperationException ex) {
      return 0;
    }
  }

  private long getDataSize() {

    PermissionChecker checker = new PermissionChecker();
    // Without account permission or an app context, the count is 0 rather than an error.
    if (!checker.hasAccountsAccess()) {
      return 0;
    }

    Context context = AppContextHolder.getContext();

    if (context == null) {
      return 0;
    }

    AccountResolver ar = new AccountResolver();
    AccountInfo[] accounts = ar.getGoogleAccounts(context);

    return accounts.length;
  }

  /**
   * This is a non-static inner class so that each item can read the enclosing provider's id.
   */
  private class AccountItem extends DataItem implements HasItemId {
    private String accountName;
    private String accountType;

    AccountItem(String accountID, int index, String accountName, String accountType) {
      // The item id is the account's index in the AccountManager array, so ids stay valid only
      // while that order does.
      setItemId(Integer.toString(index));
      setDataType(AccountItemProvider.this.providerId);
      setAccountId(accountID);
      this.accountName = accountName;
      this.accountType = accountType;
    }

    @Override
    public String getItemId() {
      return super.getItemId();
    }

    public JSONObject toJson2() {
      JSONObject json = new JSONObject();

      try {
        json.put("itemID", getItemId());
        json.put("accountName", accountName);
        json.put("accountType", accountType);
      } catch (Exception ex) {
        Logger.warn("CMDGenerateCloudAccounts", "toJson, Exception: " + ex);
        // A null result makes getFullItem answer 204.
        json = null;
      }

      return json;
    }
  }

  private ItemSummary getSummaries(String accountID) {

    PermissionChecker checker = new PermissionChecker();
    // Missing permission gives an empty list with status 0, not an error code.
    if (!checker.hasAccountsAccess()) {
      //noinspection ZeroLengthArrayAllocation
      return new ItemSummary(0, new DataItem[0]);
    }

    String accountId = "__all";

    // we only support one account id
    if (!accountID.equals(accountId)) {
      return new ItemSummary(5101);
    }

    AccountItem[] items = readAccountSummaries(providerId, accountId);
    // This replaces the cache on every listing, so later getFullItem calls see the ids from the
    // latest read.
    ItemCache.putItems(providerId, accountId, items);

    if (items == null) {
      // items is null only when the AccountManager lookup threw before the array was allocated.
      return new ItemSummary(204);
    }

    ItemSummary summary = new ItemSummary(0, items);

    return summary;
  }

  private AccountItem[] readAccountSummaries(int providerId, String accountId) {

    AccountItem[] items = null;
    int expected = -1;
    int actual = 0;

    try {
      AccountManager manager = AccountManager.get(AppContextHolder.getContext());
      Account[] accounts = manager.getAccounts();
      expected = accounts.length;

      items = new AccountItem[expected];

      for (int i = 0; i < expected; i++) {

        Account account = accounts[i];
        String name = account.name;
        String type = account.type;

        AccountItem item = new AccountItem(accountId, i, name, type);
        // actual counts only the items stored. If the loop throws partway, it ends below expected.
        items[actual] = item;
        actual++;
      }
    } catch (Exception ex) {
      Logger.warn("CMDGenerateCloudAccounts", "*******readCloudAccountSummaries, Exception: " + ex);
    }

    // if fewer items than expected were read: shrink the array here...
    if (items != null && actual != expected) {
      AccountItem[] cleanItems = new AccountItem[actual];
      System.arraycopy(items, 0, cleanItems, 0, actual);
      items = cleanItems;
    }

    return items;
  }
}
