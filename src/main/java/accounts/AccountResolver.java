/*
 * Reads every account the device's AccountManager reports and returns only those whose type is
 * Google, in the order they were reported. Entries with a null or empty type or name are skipped.
 * A map from type to the names already taken keeps only the first account for each type and name
 * pair.
 */
package accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountResolver {
    public AccountInfo[] getGoogleAccounts(final Context context) {
        final Account[] accounts = AccountManager.get(context).getAccounts();

        final List<AccountInfo> resultAccounts = new ArrayList<>();
        final Map<String, Set<String>> resultMap = new HashMap<>();

        for (Account account : accounts) {
            if (account.type == null || account.type.isEmpty()) {
                continue;
            }
            if (account.name == null || account.name.isEmpty()) {
                continue;
            }

            final AccountInfo info = new AccountInfo(account.type, account.name);
            if (info.isGoogle()) {
                Set<String> names = resultMap.get(account.type);
                if (names == null) {
                    names = new HashSet<>();
                    resultMap.put(account.type, names);
                }

                // Two accounts both named a@x of the Google type yield one entry, because the
                // second finds its name already in the set.
                if (!names.contains(account.name)) {
                    resultAccounts.add(info);
                    names.add(account.name);
                }
            }
        }

        return resultAccounts.toArray(new AccountInfo[resultAccounts.size()]);
    }
}
