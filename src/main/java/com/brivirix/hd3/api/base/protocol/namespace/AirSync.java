package com.brivirix.hd3.api.base.protocol.namespace;

import com.brivirix.hd3.domain.entity.ContactEntity;
import com.brivirix.hd3.domain.model.DraftBody;
import com.brivirix.hd3.domain.model.GmailLabel;
import com.brivirix.hd3.domain.model.GoogleContactGroup;
import com.brivirix.hd3.domain.model.InstanceId;
import com.brivirix.hd3.domain.model.NxExtraTask;
import com.brivirix.hd3.domain.model.PriorityFocusInbox;
import com.brivirix.hd3.domain.model.ResponseResultItem;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.event.EventChangeTracking;
import com.brivirix.hd3.domain.model.event.EventExtraInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kotlin.Pair;

/**
 * Code page 0 (AirSync): the Sync command and the item wrappers (Add, Change, Delete, ...) shared by
 * every protocol's sync.
 */
public final class AirSync {
    public static final String NAMESPACE = "AirSync";

    private AirSync() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Sync", SyncElement::new);
        Element.register(types, NAMESPACE, "Collections", CollectionsElement::new);
        Element.register(types, NAMESPACE, "Collection", CollectionElement::new);
        Element.register(types, NAMESPACE, "Commands", CommandsElement::new);
        Element.register(types, NAMESPACE, "Responses", ResponsesElement::new);
        Element.register(types, NAMESPACE, "Add", AddElement::new);
        Element.register(types, NAMESPACE, "Change", ChangeElement::new);
        Element.register(types, NAMESPACE, "Delete", DeleteElement::new);
        Element.register(types, NAMESPACE, "SoftDelete", SoftDeleteElement::new);
        Element.register(types, NAMESPACE, "Fetch", FetchElement::new);
        Element.register(types, NAMESPACE, "ApplicationData", ApplicationDataElement::new);
        Element.register(types, NAMESPACE, "Status", StatusElement::new);
        Element.register(types, NAMESPACE, "SyncKey", SyncKeyElement::new);
        Element.register(types, NAMESPACE, "CollectionId", CollectionIdElement::new);
        Element.register(types, NAMESPACE, "Class", ClassElement::new);
    }

    /** Sync request/response root; the static getters read one collection of a response. */
    public static class SyncElement extends TopLevelElement {
        public StatusElement mStatus;
        public CollectionsElement mCollections;

        public SyncElement() {
            super(NAMESPACE, "Sync");
        }

        private static CollectionElement collection(SyncElement sync, CollectionIdElement collectionId) {
            if (sync == null || sync.mCollections == null || sync.mCollections.mCollection == null) {
                return null;
            }
            String id = collectionId == null ? null : collectionId.value();
            for (CollectionElement collection : sync.mCollections.mCollection) {
                if (collection.mCollectionId != null && id != null && id.equals(collection.mCollectionId.value())) {
                    return collection;
                }
            }
            return null;
        }

        private static CommandsElement commands(SyncElement sync, CollectionIdElement collectionId) {
            CollectionElement collection = collection(sync, collectionId);
            return collection == null ? null : collection.mCommands;
        }

        private static ResponsesElement responses(SyncElement sync, CollectionIdElement collectionId) {
            CollectionElement collection = collection(sync, collectionId);
            return collection == null ? null : collection.mResponses;
        }

        public static SyncKeyElement getSyncKey(SyncElement sync, CollectionIdElement collectionId) {
            CollectionElement collection = collection(sync, collectionId);
            return collection == null ? null : collection.mSyncKey;
        }

        /** The collection's status, else the command-level status (sent when no collection could run). */
        public static StatusElement getStatus(SyncElement sync, CollectionIdElement collectionId) {
            CollectionElement collection = collection(sync, collectionId);
            StatusElement status = collection != null && collection.mStatus != null ? collection.mStatus
                    : sync == null ? null : sync.mStatus;
            return status == null ? null : StatusElement.getInstance(status.enumValue());
        }

        public static boolean moreAvailable(SyncElement sync, CollectionIdElement collectionId) {
            CollectionElement collection = collection(sync, collectionId);
            return collection != null && collection.mMoreAvailable != null;
        }

        public static AddElement[] getCommandAdd(SyncElement sync, CollectionIdElement collectionId) {
            CommandsElement commands = commands(sync, collectionId);
            return commands == null ? null : commands.mAdd;
        }

        public static ChangeElement[] getCommandChange(SyncElement sync, CollectionIdElement collectionId) {
            CommandsElement commands = commands(sync, collectionId);
            return commands == null ? null : commands.mChange;
        }

        public static DeleteElement[] getCommandDelete(SyncElement sync, CollectionIdElement collectionId) {
            CommandsElement commands = commands(sync, collectionId);
            return commands == null ? null : commands.mDelete;
        }

        public static SoftDeleteElement[] getCommandSoftDelete(SyncElement sync, CollectionIdElement collectionId) {
            CommandsElement commands = commands(sync, collectionId);
            return commands == null ? null : commands.mSoftDelete;
        }

        public static AddElement[] getResponseAdd(SyncElement sync, CollectionIdElement collectionId) {
            ResponsesElement responses = responses(sync, collectionId);
            return responses == null ? null : responses.mAdd;
        }

        public static ChangeElement[] getResponseChange(SyncElement sync, CollectionIdElement collectionId) {
            ResponsesElement responses = responses(sync, collectionId);
            return responses == null ? null : responses.mChange;
        }

        public static DeleteElement[] getResponseDelete(SyncElement sync, CollectionIdElement collectionId) {
            ResponsesElement responses = responses(sync, collectionId);
            return responses == null ? null : responses.mDelete;
        }

        public static FetchElement[] getFetch(SyncElement sync, CollectionIdElement collectionId) {
            ResponsesElement responses = responses(sync, collectionId);
            return responses == null ? null : responses.mFetch;
        }
    }

    public static class CollectionsElement extends ContainerElement {
        public CollectionElement[] mCollection;

        public CollectionsElement() {
            super(NAMESPACE, "Collections");
        }
    }

    public static class CollectionElement extends ContainerElement {
        public SyncKeyElement mSyncKey;
        public CollectionIdElement mCollectionId;
        public StatusElement mStatus;
        public StringElement mMoreAvailable;
        public CommandsElement mCommands;
        public ResponsesElement mResponses;

        public CollectionElement() {
            super(NAMESPACE, "Collection");
        }
    }

    public static class CommandsElement extends ContainerElement {
        public AddElement[] mAdd;
        public ChangeElement[] mChange;
        public DeleteElement[] mDelete;
        public SoftDeleteElement[] mSoftDelete;

        public CommandsElement() {
            super(NAMESPACE, "Commands");
        }
    }

    public static class ResponsesElement extends ContainerElement {
        public AddElement[] mAdd;
        public ChangeElement[] mChange;
        public DeleteElement[] mDelete;
        public FetchElement[] mFetch;

        public ResponsesElement() {
            super(NAMESPACE, "Responses");
        }
    }

    /** Sync status codes (MS-ASCMD Sync Status; 142 is the common "device not provisioned"). */
    public static class StatusElement extends StringElement {
        private static final Map<Integer, StatusElement> INSTANCES = new ConcurrentHashMap<>();

        public static final StatusElement SUCCESS = getInstance(1);
        public static final StatusElement SERVER_ERROR = getInstance(5);
        public static final StatusElement CONFLICT_MATCHING = getInstance(7);
        public static final StatusElement OBJECT_NOT_FOUND = getInstance(8);
        public static final StatusElement FOLDER_HIERARCHY_CHANGED = getInstance(12);
        public static final StatusElement INDETERMINATE_STATE = getInstance(16);
        public static final StatusElement PROVISION_REQUIRED = getInstance(142);

        public StatusElement() {
            super(NAMESPACE, "Status");
        }

        private StatusElement(int code) {
            super(NAMESPACE, "Status", String.valueOf(code));
        }

        /** The one shared instance for {@code code}, so statuses compare with ==. */
        public static StatusElement getInstance(int code) {
            return INSTANCES.computeIfAbsent(code, StatusElement::new);
        }
    }

    public static class SyncKeyElement extends StringElement {
        public SyncKeyElement() {
            super(NAMESPACE, "SyncKey");
        }

        public SyncKeyElement(String syncKey) {
            super(NAMESPACE, "SyncKey", syncKey);
        }
    }

    public static class CollectionIdElement extends StringElement {
        public CollectionIdElement() {
            super(NAMESPACE, "CollectionId");
        }

        public static CollectionIdElement createInstance(String collectionId) {
            CollectionIdElement element = new CollectionIdElement();
            element.setValue(collectionId);
            return element;
        }
    }

    /** Item class: "Email", "Calendar", "Contacts", "Tasks", "Notes", "SMS". */
    public static class ClassElement extends StringElement {
        public ClassElement() {
            super(NAMESPACE, "Class");
        }

        public ClassElement(String classType) {
            super(NAMESPACE, "Class", classType);
        }
    }

    /**
     * Add: in Commands the server's new item (ServerId, ApplicationData); in a request the client's
     * new item (Class, ClientId, ApplicationData); in Responses the result (ClientId, ServerId, Status).
     */
    public static class AddElement extends ContainerElement {
        public ClassElement mClass;
        public StringElement mServerId;
        public StringElement mClientId;
        public StatusElement mStatus;
        public ApplicationDataElement mApplicationData;
        /** EWS change key of the item (EWS only). */
        public String mEwsChangeKey;
        /** Extra result of a Gmail/EWS upload (etag, conference data). */
        public ResponseResultItem mResponseResult;

        public AddElement() {
            super(NAMESPACE, "Add");
        }

        public StatusElement getStatus() {
            return mStatus == null ? null : StatusElement.getInstance(mStatus.enumValue());
        }

        public static AddElement createInstance(String clientId, ApplicationDataElement data) {
            return createInstance(null, clientId, data, false);
        }

        /** A client Add; the Class element carries {@code classType} unless {@code omitClass}. */
        public static AddElement createInstance(String classType, String clientId, ApplicationDataElement data,
                                                boolean omitClass) {
            AddElement add = new AddElement();
            if (classType != null && !omitClass) {
                add.addChild(new ClassElement(classType));
            }
            add.addString(NAMESPACE, "ClientId", clientId);
            add.addChild(data);
            return add;
        }
    }

    public static class ChangeElement extends ContainerElement {
        public ClassElement mClass;
        public StringElement mServerId;
        public StatusElement mStatus;
        public ApplicationDataElement mApplicationData;
        public String mEwsChangeKey;
        public ResponseResultItem mResponseResult;

        public ChangeElement() {
            super(NAMESPACE, "Change");
        }

        public StatusElement getStatus() {
            return mStatus == null ? null : StatusElement.getInstance(mStatus.enumValue());
        }

        public static ChangeElement createInstance(ServerId serverId, ApplicationDataElement data) {
            return createInstance(serverId, data, null, false);
        }

        /**
         * A client Change of {@code serverId} (of one occurrence when {@code instanceId} is given). When
         * {@code data} is null the change carries an empty ApplicationData if {@code emptyDataAllowed},
         * else none.
         */
        public static ChangeElement createInstance(ServerId serverId, ApplicationDataElement data,
                                                   InstanceId instanceId, boolean emptyDataAllowed) {
            ChangeElement change = new ChangeElement();
            change.mEwsChangeKey = serverId.getChangeKey();
            change.addString(NAMESPACE, "ServerId", serverId.getServerId());
            if (instanceId != null) {
                change.addString(AirSyncBase.NAMESPACE, "InstanceId", instanceId.getInstanceId());
            }
            if (data == null && emptyDataAllowed) {
                data = new ApplicationDataElement();
            }
            change.addChild(data);
            return change;
        }
    }

    public static class DeleteElement extends ContainerElement {
        public StringElement mServerId;

        public DeleteElement() {
            super(NAMESPACE, "Delete");
        }

        public static DeleteElement createInstance(ServerId serverId) {
            return createInstance(serverId, null);
        }

        /** Deletes {@code serverId}, or only its occurrence {@code instanceId} when given (16.0). */
        public static DeleteElement createInstance(ServerId serverId, InstanceId instanceId) {
            DeleteElement delete = new DeleteElement();
            delete.addString(NAMESPACE, "ServerId", serverId.getServerId());
            if (instanceId != null) {
                delete.addString(AirSyncBase.NAMESPACE, "InstanceId", instanceId.getInstanceId());
            }
            return delete;
        }
    }

    public static class SoftDeleteElement extends ContainerElement {
        public StringElement mServerId;

        public SoftDeleteElement() {
            super(NAMESPACE, "SoftDelete");
        }
    }

    public static class FetchElement extends ContainerElement {
        public StringElement mServerId;
        public StatusElement mStatus;
        public ApplicationDataElement mApplicationData;

        public FetchElement() {
            super(NAMESPACE, "Fetch");
        }

        public StatusElement getStatus() {
            return mStatus == null ? null : StatusElement.getInstance(mStatus.enumValue());
        }
    }

    /**
     * An item's data. Its children are the flat EAS properties; the typed view groups them by code page:
     * Email/Email2/RightsManagement into {@link #mEmail}, Calendar (and AirSyncBase:Location) into
     * {@link #mCalendar}, Contacts/Contacts2 into {@link #mContacts}, Tasks into {@link #mTasks}, Notes into
     * {@link #mNotes}; AirSyncBase:Body and :Attachments stay here. Legacy (2.5) bodies inside the
     * properties (Calendar:Body, ...) are read when the server sends them, but built items carry their body
     * only as AirSyncBase:Body.
     */
    public static class ApplicationDataElement extends ContainerElement {
        public EmailProperties mEmail;
        public CalendarProperties mCalendar;
        public ContactsProperties mContacts;
        public TasksProperties mTasks;
        public NotesProperties mNotes;
        public AirSyncBase.BodyElement mBody;
        public AirSyncBase.AttachmentsElement mAttachments;

        public ApplicationDataElement() {
            super(NAMESPACE, "ApplicationData");
        }

        /** An element of another command read as item data (ItemOperations:Properties). */
        protected ApplicationDataElement(String namespace, String tag) {
            super(namespace, tag);
        }

        @Override
        protected void bind(Element child) {
            switch (child.namespace()) {
                case Email.NAMESPACE:
                case Email2.NAMESPACE:
                case "RightsManagement":
                    if (mEmail == null) {
                        mEmail = new EmailProperties();
                        mEmail.mNewAttachments = mAttachments;
                    }
                    mEmail.bind(child);
                    break;
                case Calendar.NAMESPACE:
                    calendar().bind(child);
                    break;
                case Contacts.NAMESPACE:
                case "Contacts2":
                    if (mContacts == null) {
                        mContacts = new ContactsProperties();
                    }
                    mContacts.bind(child);
                    break;
                case Tasks.NAMESPACE:
                    if (mTasks == null) {
                        mTasks = new TasksProperties();
                    }
                    mTasks.bind(child);
                    break;
                case Notes.NAMESPACE:
                    if (mNotes == null) {
                        mNotes = new NotesProperties();
                    }
                    mNotes.bind(child);
                    break;
                case AirSyncBase.NAMESPACE:
                    if ("Location".equals(child.tag())) {
                        calendar().bind(child);
                        break;
                    }
                    super.bind(child);
                    if (mEmail != null && child == mAttachments) {
                        mEmail.mNewAttachments = mAttachments;
                    }
                    break;
                default:
                    super.bind(child);
                    break;
            }
        }

        private CalendarProperties calendar() {
            if (mCalendar == null) {
                mCalendar = new CalendarProperties();
            }
            return mCalendar;
        }

        public static ApplicationDataElement createInstance(ContactsProperties contacts, String body, String bodyType) {
            return build(contacts, body, bodyType, null, null);
        }

        public static ApplicationDataElement createInstance(SMSProperties sms, String body, String bodyType) {
            return build(sms, body, bodyType, null, null);
        }

        public static ApplicationDataElement createInstance(NotesProperties notes, String body, String bodyType) {
            return build(notes, body, bodyType, null, null);
        }

        public static ApplicationDataElement createInstance(TasksProperties tasks, String body, String bodyType) {
            return build(tasks, body, bodyType, null, null);
        }

        public static ApplicationDataElement createInstance(CalendarProperties calendar, String body, String bodyType,
                                                            AirSyncBase.AttachmentsElement attachments) {
            return build(calendar, body, bodyType, null, attachments);
        }

        /**
         * A mail item; {@code dataType} (e.g. ("NxDataType", "FilePath")) marks {@code body} as a reference
         * to the content rather than the content itself.
         */
        public static ApplicationDataElement createInstance(EmailProperties email, String body, String bodyType,
                                                            Pair<String, String> dataType,
                                                            AirSyncBase.AttachmentsElement attachments) {
            return build(email, body, bodyType, dataType, attachments);
        }

        private static ApplicationDataElement build(Properties properties, String body, String bodyType,
                                                    Pair<String, String> dataType,
                                                    AirSyncBase.AttachmentsElement attachments) {
            ApplicationDataElement data = new ApplicationDataElement();
            if (properties != null) {
                properties.attachTo(data);
                for (Element element : properties.mElements) {
                    data.addChild(element);
                }
            }
            if (body != null) {
                data.addChild(AirSyncBase.BodyElement.create(bodyType, body, dataType));
            }
            data.addChild(attachments);
            return data;
        }

        /** The typed fields of one code page's properties, and the elements they were built from. */
        abstract static class Properties {
            final List<Element> mElements = new ArrayList<>();

            void bind(Element child) {
                ContainerElement.bindField(this, child);
            }

            <T extends Element> T add(T element) {
                if (element != null) {
                    mElements.add(element);
                    bind(element);
                }
                return element;
            }

            void add(String namespace, String tag, String value) {
                if (value != null) {
                    StringElement element = (StringElement) Element.create(namespace, tag, false);
                    element.setValue(value);
                    add(element);
                }
            }

            abstract void attachTo(ApplicationDataElement data);
        }

        public static class EmailProperties extends Properties {
            public StringElement mTo;
            public StringElement mCc;
            public StringElement mFrom;
            public StringElement mReplyTo;
            public StringElement mSubject;
            public StringElement mDateReceived;
            public StringElement mThreadTopic;
            public Email.ImportanceElement mImportance;
            public Email.ReadElement mRead;
            public StringElement mMessageClass;
            public StringElement mContentClass;
            public Email.FlagElement mFlag;
            public Email.CategoriesElement mCategories;
            public Email.MeetingRequestElement mMeetingRequest;
            /** Email:Body/BodySize/BodyTruncated and MIME data (2.5 servers). */
            public StringElement mBody;
            public StringElement mBodyTruncated;
            public StringElement mMIMEData;
            public StringElement mBcc;
            public StringElement mConversationId;
            public StringElement mConversationIndex;
            public StringElement mLastVerbExecuted;
            public StringElement mLastVerbExecutionTime;
            @Tag("RightsManagementLicense")
            public ContainerElement mRMLicense;
            /** The AirSyncBase:Attachments the server returned with the item (e.g. for an uploaded draft). */
            public AirSyncBase.AttachmentsElement mNewAttachments;
            /** Gmail labels changed on the item (Gmail only). */
            public List<GmailLabel> mGmailLabel;
            public Integer mGmailOption;
            public long mHistoryId = -1L;
            public PriorityFocusInbox mPriorityFocusInbox;
            /** The draft's MIME body when it is uploaded as a file. */
            public DraftBody mDraftBody;

            @Override
            void attachTo(ApplicationDataElement data) {
                data.mEmail = this;
            }

            /** Flags-only change: read state, flag and categories. */
            public static EmailProperties createInstance(Email.ReadElement read, Email.FlagElement flag,
                                                         Email.CategoriesElement categories, long historyId,
                                                         List<GmailLabel> gmailLabels, int gmailOption,
                                                         DraftBody draftBody) {
                return createInstance(null, null, null, null, null, null, null, read, flag, categories,
                        gmailLabels, gmailOption, draftBody, historyId);
            }

            /** A whole message; elements whose value is null are left out. */
            public static EmailProperties createInstance(Email.FromElement from, Email.ToElement to,
                                                         Email.CcElement cc, Email2.BccElement bcc,
                                                         Email.SubjectElement subject,
                                                         Email.ImportanceElement importance,
                                                         Email.ReplyToElement replyTo, Email.ReadElement read,
                                                         Email.FlagElement flag, Email.CategoriesElement categories,
                                                         List<GmailLabel> gmailLabels, int gmailOption,
                                                         DraftBody draftBody) {
                return createInstance(from, to, cc, bcc, subject, importance, replyTo, read, flag, categories,
                        gmailLabels, gmailOption, draftBody, -1L);
            }

            private static EmailProperties createInstance(StringElement from, StringElement to, StringElement cc,
                                                          StringElement bcc, StringElement subject,
                                                          Email.ImportanceElement importance, StringElement replyTo,
                                                          Email.ReadElement read, Email.FlagElement flag,
                                                          Email.CategoriesElement categories,
                                                          List<GmailLabel> gmailLabels, int gmailOption,
                                                          DraftBody draftBody, long historyId) {
                EmailProperties email = new EmailProperties();
                for (StringElement element : new StringElement[]{to, cc, bcc, from, subject, replyTo, importance, read}) {
                    if (element != null && element.value() != null) {
                        email.add(element);
                    }
                }
                email.add(flag);
                email.add(categories);
                email.mGmailLabel = gmailLabels;
                email.mGmailOption = gmailOption;
                email.mDraftBody = draftBody;
                email.mHistoryId = historyId;
                return email;
            }
        }

        /** An SMS item: Email-namespace fields plus a plain-text AirSyncBase:Body. */
        public static class SMSProperties extends Properties {

            @Override
            void attachTo(ApplicationDataElement data) {
                // read back as EmailProperties: its elements are Email-namespace ones
            }

            public static SMSProperties createInstance(String body, String to, String from, boolean read,
                                                       int importance, String dateReceived, String internetCPID) {
                return createInstance(body, to, from, read, importance, dateReceived, internetCPID, null);
            }

            /** {@code messageClass} (e.g. "IPM.Note.Mobile.SMS") is sent when given. */
            public static SMSProperties createInstance(String body, String to, String from, boolean read,
                                                       int importance, String dateReceived, String internetCPID,
                                                       String messageClass) {
                SMSProperties sms = new SMSProperties();
                sms.add(Email.NAMESPACE, "To", to);
                sms.add(Email.NAMESPACE, "From", from);
                sms.add(Email.NAMESPACE, "DateReceived", dateReceived);
                sms.add(Email.ImportanceElement.getInstance(importance));
                sms.add(read ? Email.ReadElement.READ : Email.ReadElement.UNREAD);
                sms.add(Email.NAMESPACE, "MessageClass", messageClass);
                sms.add(AirSyncBase.BodyElement.create("1", body, null));
                sms.add(Email.NAMESPACE, "InternetCPID", internetCPID);
                return sms;
            }
        }

        public static class CalendarProperties extends Properties {
            public StringElement mTimezone;
            public StringElement mAllDayEvent;
            /** Calendar:Body (2.5 servers). */
            public StringElement mBody;
            public StringElement mBusyStatus;
            public StringElement mOrganizerName;
            public StringElement mOrganizerEmail;
            public StringElement mDtStamp;
            public StringElement mEndTime;
            /** Calendar:Location (before 16.0). */
            public StringElement mLocation;
            public StringElement mReminder;
            public StringElement mSensitivity;
            public StringElement mSubject;
            public StringElement mStartTime;
            @Tag("UID")
            public StringElement mUid;
            public StringElement mMeetingStatus;
            public Calendar.AttendeesElement mAttendees;
            public Calendar.CategoriesElement mCategories;
            public Calendar.RecurrenceElement mRecurrence;
            public Calendar.ExceptionsElement mExceptions;
            public StringElement mResponseRequested;
            public StringElement mResponseType;
            public StringElement mDisallowNewTimeProposal;
            public StringElement mOnlineMeetingConfLink;
            public StringElement mOnlineMeetingExternalLink;
            /** AirSyncBase:Location (16.0). */
            @Tag("Location")
            public AirSyncBase.LocationElement mNewLocation;
            /** Gmail/EWS extras of the event. */
            public EventExtraInfo mEventExtraInfo;

            @Override
            void attachTo(ApplicationDataElement data) {
                data.mCalendar = this;
            }

            /** An event for 2.5 to 14.1 servers. */
            public static CalendarProperties createInstance(String allDay, Calendar.AttendeesElement attendees,
                    String body, String busyStatus, Calendar.CategoriesElement categories, String dtStamp,
                    String endTime, Calendar.ExceptionsElement exceptions, String location, String meetingStatus,
                    String organizerEmail, String organizerName, Calendar.RecurrenceElement recurrence,
                    String reminder, String sensitivity, String startTime, String subject, String timezone,
                    String uid, String responseRequested, String disallowNewTimeProposal,
                    EventExtraInfo eventExtraInfo, EventChangeTracking changeTracking) {
                CalendarProperties calendar = new CalendarProperties();
                calendar.add(Calendar.NAMESPACE, "Timezone", timezone);
                calendar.add(Calendar.NAMESPACE, "AllDayEvent", allDay);
                calendar.add(Calendar.NAMESPACE, "BusyStatus", busyStatus);
                calendar.add(Calendar.NAMESPACE, "OrganizerName", organizerName);
                calendar.add(Calendar.NAMESPACE, "OrganizerEmail", organizerEmail);
                calendar.add(Calendar.NAMESPACE, "DtStamp", dtStamp);
                calendar.add(Calendar.NAMESPACE, "EndTime", endTime);
                calendar.add(Calendar.NAMESPACE, "Location", location);
                calendar.add(Calendar.NAMESPACE, "Reminder", reminder);
                calendar.add(Calendar.NAMESPACE, "Sensitivity", sensitivity);
                calendar.add(Calendar.NAMESPACE, "Subject", subject);
                calendar.add(Calendar.NAMESPACE, "StartTime", startTime);
                calendar.add(Calendar.NAMESPACE, "UID", uid);
                calendar.add(Calendar.NAMESPACE, "MeetingStatus", meetingStatus);
                calendar.add(attendees);
                calendar.add(categories);
                calendar.add(recurrence);
                calendar.add(exceptions);
                calendar.add(Calendar.NAMESPACE, "ResponseRequested", responseRequested);
                calendar.add(Calendar.NAMESPACE, "DisallowNewTimeProposal", disallowNewTimeProposal);
                calendar.setExtras(body, eventExtraInfo, changeTracking);
                return calendar;
            }

            /**
             * An event; with {@code v16} the uid is sent as Calendar:ClientUid (UID is server-owned in
             * 16.0). The location travels as {@code location} (AirSyncBase:Location).
             */
            public static CalendarProperties createInstance(boolean v16, String allDay,
                    Calendar.AttendeesElement attendees, String body, String busyStatus,
                    Calendar.CategoriesElement categories, String compressedRtf, String endTime,
                    Calendar.ExceptionsElement exceptions, String exceptionStartTime, String meetingStatus,
                    String mimeData, String mimeTruncated, Calendar.RecurrenceElement recurrence, String reminder,
                    String sensitivity, String startTime, String subject, String timezone, String uid,
                    String responseRequested, String responseType, String appointmentReplyTime,
                    String disallowNewTimeProposal, String onlineMeetingConfLink, String onlineMeetingExternalLink,
                    AirSyncBase.LocationElement location, EventExtraInfo eventExtraInfo,
                    EventChangeTracking changeTracking) {
                CalendarProperties calendar = new CalendarProperties();
                calendar.add(Calendar.NAMESPACE, "Timezone", timezone);
                calendar.add(Calendar.NAMESPACE, "AllDayEvent", allDay);
                calendar.add(Calendar.NAMESPACE, "BusyStatus", busyStatus);
                calendar.add(Calendar.NAMESPACE, "Compressed_RTF", compressedRtf);
                calendar.add(Calendar.NAMESPACE, "EndTime", endTime);
                calendar.add(Calendar.NAMESPACE, "ExceptionStartTime", exceptionStartTime);
                // mimeData/mimeTruncated: MIME content is never sent for an event (no Calendar element)
                calendar.add(Calendar.NAMESPACE, "Reminder", reminder);
                calendar.add(Calendar.NAMESPACE, "Sensitivity", sensitivity);
                calendar.add(Calendar.NAMESPACE, "Subject", subject);
                calendar.add(Calendar.NAMESPACE, "StartTime", startTime);
                calendar.add(Calendar.NAMESPACE, v16 ? "ClientUid" : "UID", uid);
                calendar.add(Calendar.NAMESPACE, "MeetingStatus", meetingStatus);
                calendar.add(attendees);
                calendar.add(categories);
                calendar.add(recurrence);
                calendar.add(exceptions);
                calendar.add(Calendar.NAMESPACE, "ResponseRequested", responseRequested);
                calendar.add(Calendar.NAMESPACE, "ResponseType", responseType);
                calendar.add(Calendar.NAMESPACE, "AppointmentReplyTime", appointmentReplyTime);
                calendar.add(Calendar.NAMESPACE, "DisallowNewTimeProposal", disallowNewTimeProposal);
                calendar.add(Calendar.NAMESPACE, "OnlineMeetingConfLink", onlineMeetingConfLink);
                calendar.add(Calendar.NAMESPACE, "OnlineMeetingExternalLink", onlineMeetingExternalLink);
                calendar.add(location);
                calendar.setExtras(body, eventExtraInfo, changeTracking);
                return calendar;
            }

            /** One changed occurrence of a recurring event (16.0 child change). */
            public static CalendarProperties createInstanceForException(String subject, String startTime,
                    String endTime, AirSyncBase.LocationElement location, Calendar.CategoriesElement categories,
                    String sensitivity, String busyStatus, String allDay, String reminder, String meetingStatus,
                    Calendar.AttendeesElement attendees, String responseRequested, String disallowNewTimeProposal,
                    EventExtraInfo eventExtraInfo, EventChangeTracking changeTracking) {
                CalendarProperties calendar = new CalendarProperties();
                calendar.add(Calendar.NAMESPACE, "Subject", subject);
                calendar.add(Calendar.NAMESPACE, "StartTime", startTime);
                calendar.add(Calendar.NAMESPACE, "EndTime", endTime);
                calendar.add(location);
                calendar.add(categories);
                calendar.add(Calendar.NAMESPACE, "Sensitivity", sensitivity);
                calendar.add(Calendar.NAMESPACE, "BusyStatus", busyStatus);
                calendar.add(Calendar.NAMESPACE, "AllDayEvent", allDay);
                calendar.add(Calendar.NAMESPACE, "Reminder", reminder);
                calendar.add(Calendar.NAMESPACE, "MeetingStatus", meetingStatus);
                calendar.add(attendees);
                calendar.add(Calendar.NAMESPACE, "ResponseRequested", responseRequested);
                calendar.add(Calendar.NAMESPACE, "DisallowNewTimeProposal", disallowNewTimeProposal);
                calendar.setExtras(null, eventExtraInfo, changeTracking);
                return calendar;
            }

            /** A change of the reminder alone. */
            public static CalendarProperties createInstanceOnlyReminder(String reminder) {
                CalendarProperties calendar = new CalendarProperties();
                calendar.add(Calendar.NAMESPACE, "Reminder", reminder);
                return calendar;
            }

            private void setExtras(String body, EventExtraInfo eventExtraInfo, EventChangeTracking changeTracking) {
                if (body != null) {
                    mBody = new StringElement(Calendar.NAMESPACE, "Body", body);
                }
                mEventExtraInfo = eventExtraInfo;
            }
        }

        public static class ContactsProperties extends Properties {
            public StringElement mAccountName;
            public StringElement mAnniversary;
            public StringElement mAssistantName;
            public StringElement mAssistantPhoneNumber;
            public StringElement mBirthday;
            /** Contacts:Body (2.5 servers). */
            public StringElement mBody;
            public StringElement mBusiness2PhoneNumber;
            public StringElement mBusinessAddressCity;
            public StringElement mBusinessAddressCountry;
            public StringElement mBusinessAddressPostalCode;
            public StringElement mBusinessAddressState;
            public StringElement mBusinessAddressStreet;
            public StringElement mBusinessFaxNumber;
            public StringElement mBusinessPhoneNumber;
            public StringElement mCarPhoneNumber;
            public Contacts.CategoriesElement mCategories;
            public Contacts.ChildrenElement mChildren;
            public StringElement mCompanyMainPhone;
            public StringElement mCompanyName;
            public StringElement mCustomerId;
            public StringElement mDepartment;
            public StringElement mEmail1Address;
            public StringElement mEmail2Address;
            public StringElement mEmail3Address;
            public StringElement mFileAs;
            public StringElement mFirstName;
            public StringElement mGovernmentId;
            public StringElement mHome2PhoneNumber;
            public StringElement mHomeAddressCity;
            public StringElement mHomeAddressCountry;
            public StringElement mHomeAddressPostalCode;
            public StringElement mHomeAddressState;
            public StringElement mHomeAddressStreet;
            public StringElement mHomeFaxNumber;
            public StringElement mHomePhoneNumber;
            public StringElement mIMAddress;
            public StringElement mIMAddress2;
            public StringElement mIMAddress3;
            public StringElement mJobTitle;
            public StringElement mLastName;
            public StringElement mManagerName;
            public StringElement mMiddleName;
            public StringElement mMMS;
            public StringElement mMobilePhoneNumber;
            public StringElement mNickName;
            public StringElement mOfficeLocation;
            public StringElement mOtherAddressCity;
            public StringElement mOtherAddressCountry;
            public StringElement mOtherAddressPostalCode;
            public StringElement mOtherAddressState;
            public StringElement mOtherAddressStreet;
            public StringElement mPagerNumber;
            public Contacts.PictureElement mPicture;
            public StringElement mRadioPhoneNumber;
            public StringElement mSpouse;
            public StringElement mSuffix;
            public StringElement mTitle;
            public StringElement mWebPage;
            public StringElement mYomiCompanyName;
            public StringElement mYomiFirstName;
            public StringElement mYomiLastName;
            /** Gmail/EWS side of the contact (not EAS elements). */
            public List<GoogleContactGroup> mContactGroups;
            public String mPhotoUrl;
            public String mJsonData;
            public String mDiffJsonData;
            public String mDisplayName;
            public String mEtag;
            public String mExtraData;
            public ContactEntity mEntity;

            @Override
            void attachTo(ApplicationDataElement data) {
                data.mContacts = this;
            }

            public static ContactsProperties createInstance(String accountName, String anniversary,
                    String assistantName, String assistantPhoneNumber, String birthday, String businessAddressCity,
                    String businessAddressCountry, String businessAddressPostalCode, String businessAddressState,
                    String businessAddressStreet, String body, String businessFaxNumber, String businessPhoneNumber,
                    String business2PhoneNumber, String carPhoneNumber, Contacts.CategoriesElement categories,
                    Contacts.ChildrenElement children, String companyMainPhone, String companyName,
                    String customerId, String department, String email1Address, String email2Address,
                    String email3Address, String fileAs, String firstName, String governmentId,
                    String homeAddressCity, String homeAddressCountry, String homeAddressPostalCode,
                    String homeAddressState, String homeAddressStreet, String homeFaxNumber, String homePhoneNumber,
                    String home2PhoneNumber, String imAddress, String imAddress2, String imAddress3,
                    String jobTitle, String lastName, String managerName, String middleName, String mms,
                    String mobilePhoneNumber, String nickName, String officeLocation, String otherAddressCity,
                    String otherAddressCountry, String otherAddressPostalCode, String otherAddressState,
                    String otherAddressStreet, String pagerNumber, byte[] picture, String radioPhoneNumber,
                    String spouse, String suffix, String title, String webPage, String yomiCompanyName,
                    String yomiFirstName, String yomiLastName, List<GoogleContactGroup> contactGroups,
                    String photoUrl, String jsonData, String diffJsonData, String etag, String extraData,
                    ContactEntity entity) {
                final String c = Contacts.NAMESPACE;
                final String c2 = "Contacts2";
                ContactsProperties contacts = new ContactsProperties();
                contacts.add(c2, "AccountName", accountName);
                contacts.add(c, "Anniversary", anniversary);
                contacts.add(c, "AssistantName", assistantName);
                contacts.add(c, "AssistantPhoneNumber", assistantPhoneNumber);
                contacts.add(c, "Birthday", birthday);
                contacts.add(c, "BusinessAddressCity", businessAddressCity);
                contacts.add(c, "BusinessAddressCountry", businessAddressCountry);
                contacts.add(c, "BusinessAddressPostalCode", businessAddressPostalCode);
                contacts.add(c, "BusinessAddressState", businessAddressState);
                contacts.add(c, "BusinessAddressStreet", businessAddressStreet);
                contacts.add(c, "BusinessFaxNumber", businessFaxNumber);
                contacts.add(c, "BusinessPhoneNumber", businessPhoneNumber);
                contacts.add(c, "Business2PhoneNumber", business2PhoneNumber);
                contacts.add(c, "CarPhoneNumber", carPhoneNumber);
                contacts.add(categories);
                contacts.add(children);
                contacts.add(c2, "CompanyMainPhone", companyMainPhone);
                contacts.add(c, "CompanyName", companyName);
                contacts.add(c2, "CustomerId", customerId);
                contacts.add(c, "Department", department);
                contacts.add(c, "Email1Address", email1Address);
                contacts.add(c, "Email2Address", email2Address);
                contacts.add(c, "Email3Address", email3Address);
                contacts.add(c, "FileAs", fileAs);
                contacts.add(c, "FirstName", firstName);
                contacts.add(c2, "GovernmentId", governmentId);
                contacts.add(c, "HomeAddressCity", homeAddressCity);
                contacts.add(c, "HomeAddressCountry", homeAddressCountry);
                contacts.add(c, "HomeAddressPostalCode", homeAddressPostalCode);
                contacts.add(c, "HomeAddressState", homeAddressState);
                contacts.add(c, "HomeAddressStreet", homeAddressStreet);
                contacts.add(c, "HomeFaxNumber", homeFaxNumber);
                contacts.add(c, "HomePhoneNumber", homePhoneNumber);
                contacts.add(c, "Home2PhoneNumber", home2PhoneNumber);
                contacts.add(c2, "IMAddress", imAddress);
                contacts.add(c2, "IMAddress2", imAddress2);
                contacts.add(c2, "IMAddress3", imAddress3);
                contacts.add(c, "JobTitle", jobTitle);
                contacts.add(c, "LastName", lastName);
                contacts.add(c2, "ManagerName", managerName);
                contacts.add(c, "MiddleName", middleName);
                contacts.add(c2, "MMS", mms);
                contacts.add(c, "MobilePhoneNumber", mobilePhoneNumber);
                contacts.add(c2, "NickName", nickName);
                contacts.add(c, "OfficeLocation", officeLocation);
                contacts.add(c, "OtherAddressCity", otherAddressCity);
                contacts.add(c, "OtherAddressCountry", otherAddressCountry);
                contacts.add(c, "OtherAddressPostalCode", otherAddressPostalCode);
                contacts.add(c, "OtherAddressState", otherAddressState);
                contacts.add(c, "OtherAddressStreet", otherAddressStreet);
                contacts.add(c, "PagerNumber", pagerNumber);
                if (picture != null) {
                    contacts.add(new Contacts.PictureElement(picture));
                }
                contacts.add(c, "RadioPhoneNumber", radioPhoneNumber);
                contacts.add(c, "Spouse", spouse);
                contacts.add(c, "Suffix", suffix);
                contacts.add(c, "Title", title);
                contacts.add(c, "WebPage", webPage);
                contacts.add(c, "YomiCompanyName", yomiCompanyName);
                contacts.add(c, "YomiFirstName", yomiFirstName);
                contacts.add(c, "YomiLastName", yomiLastName);
                if (body != null) {
                    contacts.mBody = new StringElement(c, "Body", body);
                }
                contacts.mContactGroups = contactGroups;
                contacts.mPhotoUrl = photoUrl;
                contacts.mJsonData = jsonData;
                contacts.mDiffJsonData = diffJsonData;
                contacts.mEtag = etag;
                contacts.mExtraData = extraData;
                contacts.mEntity = entity;
                return contacts;
            }
        }

        public static class TasksProperties extends Properties {
            /** Tasks:Body/BodySize/BodyTruncated (2.5 servers). */
            public StringElement mBody;
            public StringElement mBodySize;
            public Tasks.CategoriesElement mCategories;
            public StringElement mComplete;
            public StringElement mDateCompleted;
            public StringElement mDueDate;
            public StringElement mUtcDueDate;
            public StringElement mImportance;
            public Tasks.RecurrenceElement mRecurrence;
            public StringElement mReminderSet;
            public StringElement mReminderTime;
            @Tag("CompressedRTF")
            public StringElement mRTF;
            public StringElement mSensitivity;
            public StringElement mStartDate;
            public StringElement mUtcStartDate;
            public StringElement mSubject;
            /** Gmail task extras (etag). */
            public NxExtraTask mExtraTask;

            @Override
            void attachTo(ApplicationDataElement data) {
                data.mTasks = this;
            }

            public static TasksProperties createInstance(String body, Tasks.CategoriesElement categories,
                    String complete, String dateCompleted, String dueDate, String importance, String ordinalDate,
                    Tasks.RecurrenceElement recurrence, String reminderSet, String reminderTime, String rtf,
                    String sensitivity, String startDate, String subject, String utcDueDate, String utcStartDate,
                    NxExtraTask extraTask) {
                final String t = Tasks.NAMESPACE;
                TasksProperties tasks = new TasksProperties();
                tasks.add(categories);
                tasks.add(t, "Complete", complete);
                tasks.add(t, "DateCompleted", dateCompleted);
                tasks.add(t, "DueDate", dueDate);
                tasks.add(t, "Importance", importance);
                tasks.add(t, "OrdinalDate", ordinalDate);
                tasks.add(recurrence);
                tasks.add(t, "ReminderSet", reminderSet);
                tasks.add(t, "ReminderTime", reminderTime);
                tasks.add(t, "CompressedRTF", rtf);
                tasks.add(t, "Sensitivity", sensitivity);
                tasks.add(t, "StartDate", startDate);
                tasks.add(t, "Subject", subject);
                tasks.add(t, "UtcDueDate", utcDueDate);
                tasks.add(t, "UtcStartDate", utcStartDate);
                if (body != null) {
                    tasks.mBody = new StringElement(t, "Body", body);
                }
                tasks.mExtraTask = extraTask;
                return tasks;
            }
        }

        public static class NotesProperties extends Properties {
            public StringElement mSubject;
            public StringElement mLastModifiedDate;
            public Notes.CategoriesElement mCategories;
            /** Gmail note extras. */
            public ExtraInfo mExtraInfo;

            @Override
            void attachTo(ApplicationDataElement data) {
                data.mNotes = this;
            }

            /** The body travels as AirSyncBase:Body (Notes has no body element of its own). */
            public static NotesProperties createInstance(String body, String bodyType, String subject,
                                                         Notes.CategoriesElement categories, ExtraInfo extraInfo) {
                NotesProperties notes = new NotesProperties();
                notes.add(Notes.NAMESPACE, "Subject", subject);
                notes.add(categories);
                notes.mExtraInfo = extraInfo;
                return notes;
            }

            /** The Gmail history id of the message that stores a note. */
            public static class ExtraInfo {
                private final long mHistoryId;

                public ExtraInfo(long historyId) {
                    mHistoryId = historyId;
                }

                public long getHistoryId() {
                    return mHistoryId;
                }
            }
        }
    }
}
