package com.brivirix.hd3.api.gsuite.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.util.Properties;

/**
 * Search of the Google Workspace directory for an address (tells a Workspace account from a
 * personal one).
 */
public class GmailJobSearchDirectory {
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;
    private final String mQuery;
    private final int mOffset;
    private final int mLimit;
    private final boolean mWithPhoto;

    public GmailJobSearchDirectory(Context context, CommandNotifier notifier, DomainFactory domainFactory, String query,
                                   int offset, int limit, boolean withPhoto) {
        mNotifier = notifier;
        mDomainFactory = domainFactory;
        mQuery = query;
        mOffset = offset;
        mLimit = limit;
        mWithPhoto = withPhoto;
    }

    /**
     * @param auth connection properties; null = the account's stored OAuth token
     * @return 0 on success, else the status of the failure
     */
    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        // people.searchDirectoryPeople answers for Workspace accounts only (a personal account gets an error)
        final String path = "/v1/people:searchDirectoryPeople?query=" + GoogleApiRequest.encode(mQuery)
                + "&pageSize=" + (mOffset + mLimit)
                + "&readMask=" + (mWithPhoto ? "names,emailAddresses,photos" : "names,emailAddresses")
                + "&sources=DIRECTORY_SOURCE_TYPE_DOMAIN_PROFILE";
        new GoogleApiRequest(mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(account),
                GoogleApiRequest.PEOPLE_HOST, "GET", path, null).execute(mNotifier);
        return 0;
    }
}
