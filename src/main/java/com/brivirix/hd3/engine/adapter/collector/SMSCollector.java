package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.model.SMSPhoneNumber;
import com.brivirix.hd3.domain.repository.ContactsRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.engine.utils.SMSUtilsKt;
import com.brivirix.nfm.Time;

import java.util.List;

public class SMSCollector implements MessageCollectorImpl {
    final boolean isFeatureEnabled;
    static final String TYPE = "SMS";
    double protocol;
    private final MessageRepository messageRepo;
    private final ContactsRepository contactsRepo;

    public SMSCollector(AccountEntity account, DomainFactory factory) {
        this.messageRepo = factory.getMessageRepository();
        this.contactsRepo = factory.getContactsRepository();
        isFeatureEnabled = account.getSyncSMS();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean isSupported(double protocol) {
        this.protocol = protocol;
        return false;
    }

    @Override
    public LimitChecker getMessageLimitChecker(String type) {

        return new MessageLimitChecker(type, 100, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public List<MessageEntity> getAddItems(Context context, MailboxEntity mailbox) {

        return Lists.newArrayList();
    }

    @Override
    public List<MessageStateChangeEntity> getChangedItems(Context context, MailboxEntity mailbox, double protocol) {
        return null;
    }

    private String convertLocalSMSAddressToEASSMSAddress(String localSMSAddress) {
        String EASSMSAddress;
        String[] local = SMSUtilsKt.extractFirstOne(localSMSAddress);
        if (local != null && local.length == 2) {
            EASSMSAddress = "\"" + local[0] + "\" [MOBILE:" + local[1] + "]";
        } else {
            EASSMSAddress = "\"" + localSMSAddress + "\" [MOBILE:" + localSMSAddress + "]";
        }
        return EASSMSAddress;
    }

    public String lookupPerson(final Context context, final String name) {
        if (TextUtils.isEmpty(name)) {
            return new SMSPhoneNumber("00000000", "00000000").toBuild();
        } else {
            String displayName = contactsRepo.lookupPerson(name);
            return new SMSPhoneNumber(displayName, name).toBuild();
        }
    }

    @Override
    public ApplicationDataElement createItem(Context context, MessageEntity message, long messageId) {
        long timestamp = message.getTimeStamp();
        Time timestamp3339 = new Time("UTC");
        timestamp3339.set(timestamp);
        String messageBody = messageRepo.getTextBody(messageId);
        String fromList = message.getFrom();
        String from = convertLocalSMSAddressToEASSMSAddress(fromList);
        String to = lookupPerson(context, message.getTo());
        String dateReceived = timestamp3339.format3339(false);

        boolean read = message.getFlagRead();
        int importance = 1; // default value
        String internetCPID = "65001"; // Unicode UTF-8

        ApplicationDataElement.SMSProperties sms;

        if (messageBody == null) {
            messageBody = "";
        }

        if (protocol >= 16.0) {
            sms = ApplicationDataElement.SMSProperties.createInstance(
                    messageBody, to, from, read, importance, dateReceived, internetCPID, null);
        } else {
            sms = ApplicationDataElement.SMSProperties.createInstance(
                    messageBody, to, from, read, importance, dateReceived, internetCPID);
        }

        return ApplicationDataElement.createInstance(sms, null, null);
    }

    @Override
    public ApplicationDataElement createItem(Context context, MessageStateChangeEntity source, boolean insert, boolean useMime) {
        return null;
    }
}
