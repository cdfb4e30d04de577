package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * EWS GetServerTimeZones: the time zone definitions the server uses in calendar items.
 */
public class EWSJobGetServerTimeZones {
    private final CommandNotifier mNotifier;

    /** Time zone id to display name; filled by {@link #run}. */
    private final Map<String, String> mTimezones = new LinkedHashMap<>();

    public EWSJobGetServerTimeZones(Context context, CommandNotifier notifier, DomainFactory domainFactory) {
        mNotifier = notifier;
    }

    /** @return 0 when the definitions were read, else the status of the failure */
    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        final List<Element> messages = new EwsRequest("GetServerTimeZones", auth,
                "<m:GetServerTimeZones ReturnFullTimeZoneData=\"false\"/>").execute(mNotifier);
        if (messages.isEmpty() || !"NoError".equals(EwsRequest.responseCode(messages.get(0)))) {
            return EwsRequest.STATUS_GENERAL_FAILURE;
        }
        final NodeList definitions = messages.get(0).getElementsByTagNameNS(EwsRequest.TYPES, "TimeZoneDefinition");
        for (int i = 0; i < definitions.getLength(); i++) {
            final Element definition = (Element) definitions.item(i);
            mTimezones.put(definition.getAttribute("Id"), definition.getAttribute("Name"));
        }
        return 0;
    }

    public Map<String, String> getTimezones() {
        return mTimezones;
    }
}
