package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * EWS GetServerTimeZones: the time zone definitions the server uses in calendar items.
 */
public class EWSJobGetServerTimeZones {
    private final Context mContext;
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;

    /** Time zone id to display name; filled by {@link #run}. */
    private final Map<String, String> mTimezones = new LinkedHashMap<>();

    public EWSJobGetServerTimeZones(Context context, CommandNotifier notifier, DomainFactory domainFactory) {
        mContext = context;
        mNotifier = notifier;
        mDomainFactory = domainFactory;
    }

    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        throw new UnsupportedOperationException("EWS client not written yet");
    }

    public Map<String, String> getTimezones() {
        return mTimezones;
    }
}
