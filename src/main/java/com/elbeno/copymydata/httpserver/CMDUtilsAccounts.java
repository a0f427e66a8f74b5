/*
 * Collects the type string of each account that AccountManager reports, using the context held by
 * AppContextHolder.
 */
package com.elbeno.copymydata.httpserver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import app.core.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

public class CMDUtilsAccounts
{

    /**
     * Obtain the list of account types defined for the device.
     *
     * @return The list of account types.
     */
    public static final List<String> getAccountTypeList()
    {
        // Duplicates are kept, so two accounts of the same type add two equal entries; accounts
        // with a null type are skipped.
        List<String>                accountsList = new ArrayList<String>();
        Context                     context = AppContextHolder.getContext();
        AccountManager              accountManager;
        Account[]                   currentAccounts;
        String                      accountType;
        int                         length;
        int                         i;

        accountManager = AccountManager.get(context);
        // When no accounts are visible, getAccounts returns an empty array, so an empty list is
        // returned.
        currentAccounts = accountManager.getAccounts();

        length = currentAccounts.length;
        for ( i=0; i<length; i++)
        {
            Account     thisAccount;

            thisAccount = currentAccounts[i];

            accountType = thisAccount.type;

            if ( accountType != null)
            {
                accountsList.add(accountType);
            }
        }

        return(accountsList);
    }
}
