/*
 * Two-way calendar sync adapter that turns server Add, Change and Delete commands into batched
 * calendar-provider writes, and turns dirty local events into outgoing Add, Change and Delete
 * elements. Downsync runs through BaseEasCalendarSyncParser, which fills a CalendarOperations
 * batch (mOps) in commandAdds/commandChanges/commandDeletes; the batch is written in the subclass
 * onCommit, and mPostOps is run afterwards. Upsync starts in onCommandPrepare, which marks dirty
 * rows, deletes orphaned exceptions and clears every per-sync list. The item-list getters and
 * onCommandExecuted then refill those lists with uploaded ids, deleted ids, reconcile ids, queued
 * mails and meeting responses. createAdapter picks a protocol-specific subclass, which supplies
 * element construction, all-day time formatting and commit through the abstract hooks.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.mail.common.base.Consumer;
import com.google.android.mail.common.base.StringUtil;
import com.google.android.mail.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.LocationElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.ExceptionElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.ExceptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.RecurrenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.EasConstants;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.ExtendedPropertiesEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.entity.RemindersEntity;
import com.brivirix.hd3.domain.entity.consts.ExchangeCalendarContract;
import com.brivirix.hd3.domain.entity.schema.LocationPackedString;
import com.brivirix.hd3.domain.manager.OnlineMeetingManager;
import com.brivirix.hd3.domain.manager.RecurrenceManager;
import com.brivirix.hd3.domain.model.BodyType;
import com.brivirix.hd3.domain.model.CalendarWipeOption;
import com.brivirix.hd3.domain.model.EasLocalChange;
import com.brivirix.hd3.domain.model.MeetingResponseId;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.event.CalendarOperations;
import com.brivirix.hd3.domain.model.event.ConferenceFlags;
import com.brivirix.hd3.domain.model.event.ConferenceItem;
import com.brivirix.hd3.domain.model.event.EventExtraInfo;
import com.brivirix.hd3.domain.model.event.EventInfo;
import com.brivirix.hd3.domain.model.event.EventReminderMethod;
import com.brivirix.hd3.domain.model.event.EventWithSub;
import com.brivirix.hd3.domain.model.event.ExtendEventData;
import com.brivirix.hd3.domain.model.event.MultiReminders;
import com.brivirix.hd3.domain.model.event.Reminder;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;
import com.brivirix.hd3.domain.repository.SyncStateRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;
import com.brivirix.hd3.engine.ProtocolType;
import com.brivirix.hd3.engine.SyncHandler;
import com.brivirix.hd3.engine.adapter.collector.MessageLimitChecker;
import com.brivirix.hd3.engine.utils.CalendarEasParserHelper;
import com.brivirix.hd3.engine.utils.CalendarUtils;
import com.brivirix.hd3.engine.utils.ContentValueKeyMap;
import com.brivirix.nfm.Time;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.Pair;

public abstract class AbstractCalendarJobSyncAdapter extends AbstractJobSyncAdapter {
    /**
     * Caps passed to each MessageLimitChecker in getAddItemList and getChangeItemList: at most 8
     * items per request. The next two constants add the size and attachment-count limits.
     */
    private static final int MAX_ITEM_PER_SYNC = 8;
    /**
     * 500 * 1024 = 512000, shared by the limit checkers and by checkLimitBodySize, which compares
     * it with the number of exceptions times the master body length.
     */
    private static final int MAX_SIZE_PER_SYNC = 500 * 1024;
    private static final int MAX_ATTACHMENT_COUNT_LIMIT_PER_SYNC = 4;
    private static final String TAG = "EasCalendarSyncAdapter";
    private static final String CATEGORY_TOKENIZER_DELIMITER = "\\";
    /**
     * Single backslash used to join attendee emails into the "attendees" extended property in
     * addEvent and localChange. localChange splits that property with StringTokenizer, so
     * "a@x\b@y\" yields the tokens a@x and b@y and the trailing delimiter adds no empty token.
     */
    public static final String ATTENDEE_TOKENIZER_DELIMITER = "\\";
    /**
     * Snapshot of the default zone taken when the adapter is built. It is the fallback zone for
     * parsing, for all-day exception start times and for rrule UNTIL conversion.
     */
    private final TimeZone mLocalTimeZone = TimeZone.getDefault();
    /**
     * Static, so get/setSyncKey are serialized across every calendar adapter instance in the
     * process, not just within this one.
     */
    private static final Object sSyncKeyLock = new Object();
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    /**
     * Attendee-count threshold in addEvent. A meeting with more attendees is stored without them
     * and flagged "attendeesRedacted". The limit rises by one when addEvent inserts the account
     * owner itself.
     */
    public static final int MAX_SYNCED_ATTENDEES = 50;
    /**
     * Written as the organizer of a redacted meeting the user organizes. This keeps later
     * owner-versus-organizer comparisons from matching, alongside the "upsyncProhibited" property
     * that makes localChange skip the event.
     */
    public static final String BOGUS_ORGANIZER_EMAIL = "upload_disallowed@uploadisdisallowed.aaa";
    private static final int MAX_OPS_BEFORE_EXCEPTION_ATTENDEE_REDACTION = 500;
    /**
     * Stays -1 only until the constructor looks the calendar up through the repository; every
     * query and operation below is scoped by this id.
     */
    private long mCalendarId = -1L;
    private String mCalendarIdString;
    /**
     * Single-element array holding mCalendarIdString, built once in the constructor.
     */
    private String[] mCalendarIdArgument;
    String mEmailAddress;
    /**
     * Identity of "self" for all organizer and attendee checks, compared case-insensitively with
     * emails. It comes from getCalendarOwnerName, which returns the account email unless a
     * subclass overrides it. Several comparisons call methods on it directly, so it must not be
     * null when those paths run.
     */
    String mCalendarOwnerName;
    /**
     * Copied from the parser after every parse call and reported through isLooping.
     */
    private boolean mIsLooping = false;
    /**
     * Set by cleanup or by enableHasMoreItemSyncIfNeeded, and consumed once by hasMoreItemToSync.
     */
    private boolean mHasMoreItemSync = false;
    /**
     * Reconcile ids of events removed by a server delete, by an OBJECT_NOT_FOUND change response,
     * by a full-change rebuild in addEvent, or by a local delete being upsynced.
     */
    protected ArrayList<String> mReconcileDeletedList = Lists.newArrayList();
    /**
     * Reconcile ids of the exceptions belonging to a parent that getDeleteItemList is deleting.
     */
    protected ArrayList<String> mReconcileDirectDeletedList = Lists.newArrayList();
    /**
     * Local ids of deleted parents and of their exceptions, collected by getDeleteItemList.
     */
    protected ArrayList<Long> mDeletedIdList = Lists.newArrayList();
    /**
     * Local ids that went into this upsync. Entries are removed again when the size limiter defers
     * an item, and upsync-prohibited events are also added so they are treated as handled.
     */
    protected ArrayList<Long> mUploadedIdList = Lists.newArrayList();
    /**
     * Local ids of parents and exceptions deferred because the limit checker was full; they are
     * meant for a later sync.
     */
    protected ArrayList<Long> mPendingUpdatedIdList = Lists.newArrayList();
    /**
     * Local ids of events the user organized and deleted, for which a cancellation to attendees is
     * expected.
     */
    protected ArrayList<Long> mSendCancelIdList = Lists.newArrayList();
    /**
     * Outgoing mail queue of (local event id, message). Invitations from the organizer are pushed
     * with addFirst so they go out before replies and cancellations appended with add.
     */
    protected Deque<Pair<Long, MessageEntity>> mOutgoingMailList = new ArrayDeque<>();
    // first param pair - sync id, second param pair - message flag.
    protected HashMap<Long, Pair<String, Integer>> mMeetingResponseList = Maps.newHashMap();
    /**
     * Static and built once on first use in getRecurrenceKeyMap, then shared by all instances.
     */
    private static ContentValueKeyMap sRecurrenceKeyMap = null;
    /**
     * Fixed to false in the constructor and forwarded to every attachment parse.
     */
    private final boolean mUseAttachmentEncryption;
    /**
     * Taken from the account policy's getDontAllowAttachments and forwarded to attachment parsing.
     */
    private final boolean mDisallowDownloadPolicy;
    /**
     * Counts of items actually placed in the last add, change and delete requests, reported by
     * getUpLogs.
     */
    private int mAddUpSyncCount;
    private int mUpdateUpSyncCount;
    private int mDeleteUpSyncCount;
    private final RecurrenceManager mRecurrenceManager;
    protected final CategoryRepository mCategoryRepo;
    private final AttachmentRepository mAttachmentRepo;
    private final SyncStateRepository mSyncStateRepo;
    private final OnlineMeetingManager mOnlineMeetingManager;
    private final CalendarRepository mCalendarRepository;
    private final AttachmentRepository mAttachmentRepository;
    /**
     * Built in a field initializer, which runs after super() and before the constructor body.
     * mDomainFactory must therefore already be set by the superclass, and the subclass override of
     * isProtocolVersionV16Over must not rely on the subclass's own instance fields, which are not
     * yet initialized at that point.
     */
    private CalendarEasParserHelper mParserHelper = new CalendarEasParserHelper(mDomainFactory,
            isProtocolVersionV16Over());

    /**
     * Maps the keys returned by RecurrenceManager.recurrenceFromRrule to Columns names for
     * sendEvent. Each key here equals its column string, for example "recurrence_type" maps to
     * Columns.RECURRENCE_TYPE, which is also "recurrence_type", so values are copied across under
     * the same names.
     */
    private ContentValueKeyMap getRecurrenceKeyMap() {
        if (sRecurrenceKeyMap == null) {
            sRecurrenceKeyMap = ContentValueKeyMap.builder()
                    .add("recurrence_type", Columns.RECURRENCE_TYPE)
                    .add("recurrence_occurrences", Columns.RECURRENCE_OCCURRENCES)
                    .add("recurrence_interval", Columns.RECURRENCE_INTERVAL)
                    .add("recurrence_day_of_week", Columns.RECURRENCE_DAY_OF_WEEK)
                    .add("recurrence_day_of_month", Columns.RECURRENCE_DAY_OF_MONTH)
                    .add("recurrence_week_of_month", Columns.RECURRENCE_WEEK_OF_MONTH)
                    .add("recurrence_month_of_year", Columns.RECURRENCE_MONTH_OF_YEAR)
                    .add("recurrence_until", Columns.RECURRENCE_UNTIL)
                    .build();
        }

        return sRecurrenceKeyMap;
    }

    /**
     * mAccount, mMailbox and mDomainFactory come from the superclass, so super(syncHandler) must
     * run first. The calendar id is resolved before getCalendarOwnerName is called because that
     * overridable method takes the id. The restored policy is dereferenced at once, so
     * restorePolicyWithIdProxy must return a policy for the account's key.
     */
    public AbstractCalendarJobSyncAdapter(DomainFactory domainFactory, SyncHandler syncHandler, CalendarRepository calendarRepository) {
        super(syncHandler);
        this.mEmailAddress = mAccount.getEmailAddress();
        final String amType = mAccount.getAccountManagerType();

        mCalendarRepository = calendarRepository;
        // mAttachmentRepository and mAttachmentRepo are both read from the same factory getter;
        // the parser paths use mAttachmentRepo and the wipe paths use mAttachmentRepository.
        mAttachmentRepository = domainFactory.getAttachmentRepository();
        mUseAttachmentEncryption = false;

        mCategoryRepo = domainFactory.getCategoryRepository();
        mAttachmentRepo = domainFactory.getAttachmentRepository();
        mSyncStateRepo = domainFactory.getSyncStateRepository();
        mOnlineMeetingManager = domainFactory.getOnlineMeetingManager();

        // Calendar lookup uses the account email, the account-manager type and the mailbox
        // together; the result feeds the string and array forms built on the next two lines.
        mCalendarId = mCalendarRepository.getCalendarId(this.mEmailAddress, amType, mMailbox);
        mCalendarIdString = Long.toString(mCalendarId);
        mCalendarIdArgument = new String[]{mCalendarIdString};

        mRecurrenceManager = mDomainFactory.getRecurrenceManager();
        PolicyRepository policyRepo = domainFactory.getPolicyRepository();
        final PolicyEntity policy = policyRepo.restorePolicyWithIdProxy(mAccount.getPolicyKey());
        mDisallowDownloadPolicy = policy.getDontAllowAttachments();
        // Kept last in the constructor because subclasses may override getCalendarOwnerName and
        // expect mCalendarId to be set.
        mCalendarOwnerName = getCalendarOwnerName(mCalendarId);
    }
    protected String getAccountEmailAddress() {
        return mAccount.getEmailAddress();
    }
    /**
     * In this class the calendar id is ignored and the owner is simply the account email. A
     * subclass can override it to resolve a different owner for the given calendar.
     */
    protected String getCalendarOwnerName(long calendarId) {
        return getAccountEmailAddress();
    }

    /**
     * Chooses the subclass by the handler's protocol version: 16.0 or above gets
     * CalendarJobV16LaterSyncAdapter, anything lower, for example 14.1, gets
     * CalendarJobBaseSyncAdapter.
     */
    public static AbstractJobSyncAdapter createAdapter(DomainFactory domainFactory,
                                                  AbstractSyncHandlerBase syncHandler, CalendarRepository calendarRepository) {
        final double protocolVersion = syncHandler.getProtocolVersion();
        if (protocolVersion >= 16.0) {
            return new CalendarJobV16LaterSyncAdapter(domainFactory, syncHandler, calendarRepository);
        }

        return new CalendarJobBaseSyncAdapter(domainFactory, syncHandler, calendarRepository);
    }

    /**
     * True only when a handler exists and reports ProtocolType.EWS. addEvent uses it for
     * sensitivity-only changes, and the attachment parsing is told which protocol it is reading.
     */
    protected boolean isEWSProtocol() {
        return mHandler != null && mHandler.getProtocolType() == ProtocolType.EWS;
    }

    @Override
    public String getCollectionName() {
        return "Calendar";
    }

    @Override
    public void cleanup(final boolean inException, final boolean moreAvailable, final boolean syncSuccess) {
        mHasMoreItemSync = false;
        if (!inException && !moreAvailable && syncSuccess) {
            mHasMoreItemSync = mCalendarRepository.cleanUpAndHasMoreSync(mCalendarId);
            LogTimber.tag("Calendar").i("Update events (moved) : " + mHasMoreItemSync);
        }

        cleanUpInternal(inException, moreAvailable, syncSuccess);
    }

    @Override
    public boolean isSyncable() {
        // Follows the platform's auto-sync setting for the "com.android.calendar" authority on
        // this account.
        return mSyncStateRepo.getSyncAutomatically(mAccountManagerAccount, "com.android.calendar");
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }

    @Override
    public boolean parse(String syncKey, TopLevelElement syncElement) throws IOException {
        BaseEasCalendarSyncParser parser =  createCalendarSyncParser(syncElement);
        boolean res = parser.parse(syncKey);
        mIsLooping = parser.isLooping();
        return res;
    }

    /**
     * Hooks the protocol-specific subclasses must provide. They build the parser, the exception,
     * attachment, calendar-property and delete elements, and run cleanup after sync.
     */
    protected abstract BaseEasCalendarSyncParser createCalendarSyncParser(TopLevelElement syncElement) throws IOException;
    protected abstract ExceptionElement createExceptionElement(EventContentValues exceptionMap);
    protected abstract AttachmentsElement createAttachmentElement(boolean add, long eventId);
    protected abstract ApplicationDataElement.CalendarProperties createCalendarProperties(EventContentValues values, AttendeesElement attendeesElement, boolean attendeeEmpty, CategoriesElement categories, ExceptionsElement exceptions, boolean eventDirty);
    protected abstract DeleteElement createDeleteElement(final String syncId, boolean canDelete);
    protected abstract void cleanUpInternal(final boolean inException, final boolean moreAvailable, final boolean syncSuccess);

    /**
     * Reads the "name", "email" and "type" keys that sendEvent puts into each attendee
     * ContentValues, so those key names must stay in step with Columns.EasAttendeesColumns.
     */
    protected AttendeeElement createAttendeeElement(final ContentValues attendee){
        return AttendeeElement.createInstance(attendee.getAsString("name")
                , attendee.getAsString("email")
                , attendee.getAsString("type"));
    }

    /**
     * Used by sendEvent to format all-day start, end and exception start times in the event's zone
     * instead of going through millisToEasDateTime.
     */
    protected abstract String correctionEasTimeForAllDay(long dtStart, final TimeZone timeZone);
    protected abstract String correctionEasTimeStringForAllDay(String originalSyncId, final TimeZone localTimeZone);
    protected abstract boolean isProtocolVersionV16Over();

    @Override
    public String getSyncKey() {
        // Both accessors lock the same static object, so a key read never overlaps a key write
        // from another calendar adapter.
        synchronized (sSyncKeyLock) {
            return super.getSyncKey();
        }
    }

    @Override
    public void setSyncKey(String syncKey, boolean inCommands) throws IOException {
        synchronized (sSyncKeyLock) {
            super.setSyncKey(syncKey, inCommands);
        }
    }

    @Override
    public boolean hasMoreItemToSync() {
        if (getHasMoreItemSync()) {
            setHasMoreItemSync(false);
            LogTimber.tag(TAG).v("hasMoreItemToSync() return TRUE.");
            return true;
        } else {
            LogTimber.tag(TAG).v("hasMoreItemToSync() return FALSE.");
            return false;
        }
    }

    protected void setHasMoreItemSync(final boolean enable) {
        mHasMoreItemSync = enable;
    }

    protected boolean getHasMoreItemSync() {
        return mHasMoreItemSync;
    }

    @Override
    @NonNull
    public List<MeetingResponseId> getMeetingResponses() {
        List<MeetingResponseId> meetingResponseList = Lists.newArrayList();
        for (final Map.Entry<Long, Pair<String,Integer>> entry : mMeetingResponseList.entrySet()) {
            meetingResponseList.add(new MeetingResponseId(entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond()));
        }
        return meetingResponseList;
    }

    /**
     * Both branches call getSafeLimitBody with limitedBody false, which skips its 5120-character
     * cap. So HTML bodies come back as given, text bodies only pass through
     * Strings.sanitizeLinkText, and the body type is returned unchanged.
     */
    protected Pair<String, BodyType> getNewBody(final String originBody, final BodyType originBodyType) {
        String newBody = originBody;
        BodyType newBodyType = originBodyType;
        if (originBodyType == BodyType.Html) {
            newBody = BaseEasCalendarSyncParser.getSafeLimitBody(originBody, false);
        } else {
            String body = Strings.sanitizeLinkText(originBody);
            newBody = BaseEasCalendarSyncParser.getSafeLimitBody(body, false);
        }
        return new Pair(newBody, newBodyType);
    }

    /**
     * Only ever sets the flag. For example, 10 upsync candidates against a checker whose
     * getMaximumReachedCount is 8 gives 10 > 8, so hasMoreItemToSync will report true once.
     */
    protected void enableHasMoreItemSyncIfNeeded(final MessageLimitChecker limitChecker, final int totalCount) {
        LogTimber.tag(TAG).v("enableHasMoreItemSyncIfNeeded(%s, %d) called.", limitChecker.toString(), totalCount);
        if (totalCount > limitChecker.getMaximumReachedCount()) {
            LogTimber.tag(TAG).v("hasMoreItemToSync flag enabled !");
            setHasMoreItemSync(true);
        }
    }

    /**
     * Key names for EventContentValues built by sendEvent and localChange and read by the subclass
     * element builders. RECURRENCE_* are also the target names used by getRecurrenceKeyMap, and
     * changing a value changes what the subclasses look up.
     */
    public interface Columns {
        static final String CATEGORIES = "categories";
        public static final String ALL_DAY_EVENT = "allday";
        public static final String ATTENDEES_COUNT = "attendees_count";
        public static final String BODY = "description";
        public static final String BODY_TRUNCATED = "body_truncated";
        public static final String BODY_TYPE = "body_type";
        public static final String BUSY_STATUS = "busy_status";
        public static final String DT_STAMP = "dt_stamp";
        public static final String START_TIME = "dtstart";
        public static final String END_TIME = "dtend";
        public static final String ESTIMATED_SIZE = "estimated_size";
        public static final String EXCEPTIONS_COUNT = "exceptions_count";
        public static final String LOCATION = "eventLocation";
        public static final String MEETING_STATUS = "meeting_status";
        public static final String NATIVE_BODY_TYPE = "native_body_type";
        public static final String ORGANIZER_EMAIL = "organizer_email";
        public static final String ORGANIZER_NAME = "organizer_name";
        public static final String RECURRENCE_TYPE = "recurrence_type";
        public static final String RECURRENCE_OCCURRENCES = "recurrence_occurrences";
        public static final String RECURRENCE_INTERVAL = "recurrence_interval";
        public static final String RECURRENCE_DAY_OF_WEEK = "recurrence_day_of_week";
        public static final String RECURRENCE_DAY_OF_MONTH = "recurrence_day_of_month";
        public static final String RECURRENCE_WEEK_OF_MONTH = "recurrence_week_of_month";
        public static final String RECURRENCE_MONTH_OF_YEAR = "recurrence_month_of_year";
        public static final String RECURRENCE_UNTIL = "recurrence_until";
        public static final String REMINDER = "reminder";
        public static final String SENSITIVITY = "sensitivity";
        public static final String SUBJECT = "title";
        public static final String TIMEZONE = "timezone";
        public static final String UID = "uid";
        public static final String SERVER_ID = "serverId";
        public static final String ORIGINAL_SERVER_ID = "originalServerId";
        public static final String EVENT_ID = "eventId";
        public static final String DIRTY = "dirty";
        public static final String DECLINE_RESPONSE = "is_decline_response";
        public static final String ONLINE_MEETING_EXTERNAL_LINK = "onlineMeetingExternalLink";
        public static final String ONLINE_MEETING_CONF_LINK = "onlineMeetingConfLink";

        // Fields only for cached exceptions
        public static final String EXCEPTION_DELETED = "is_deleted";
        public static final String EXCEPTION_START_TIME = "exception_start_time";
        public static final String EXCEPTION_SYNC_ID = "exception_sync_id";

        public static final String REQUEST_RESPONSES = "request_responses";
        public static final String DISALLOW_NEW_TIME_PROPOSAL = "disallow_new_time_proposal";

        public static final String RRULE = "rrule";
        public static final String EXRULE = "exrule";
        public static final String RDATE = "rdate";
        public static final String EXDATE = "exdate";

        public static final String LOCAL_CHANGE_FLAGS = "localChangeFlags";
        public static final String GOOGLE_EVENT_INFO = "google_event_info";

        /**
         * Keys for the per-attendee ContentValues made in sendEvent. TYPE and STATUS hold EAS code
         * strings, not provider constants.
         */
        interface EasAttendeesColumns {
            public static final String EVENT_ID = "event_id";
            public static final String NAME = "name";
            public static final String EMAIL = "email";
            public static final String TYPE = "type";
            public static final String STATUS = "status";
        }
    }

    /**
     * Inner, non-static class, so it reads the adapter's calendar id, owner, repositories and
     * reconcile lists directly. mOps gathers everything parsed from one response for the subclass
     * onCommit, and mPostOps is executed and cleared in onPostCommit.
     */
    public abstract class BaseEasCalendarSyncParser extends AbstractJobSyncParser {
        private Uri mAccountUri;
        protected CalendarOperations mOps = new CalendarOperations(mAccount);
        protected CalendarOperations mPostOps = new CalendarOperations(mAccount);
        /**
         * Local ids of events removed by server Delete or SoftDelete commands during this parse.
         */
        protected ArrayList<Long> mDeletedEvents = new ArrayList<Long>();
        private PreemptiveSyncParser mPreemptiveSyncParser;

        /**
         * The preemptive parser is given a callback, so add responses it handles early go to
         * responseAddsPreemptive rather than waiting for responseAdds.
         */
        public BaseEasCalendarSyncParser(TopLevelElement syncElement, AbstractCalendarJobSyncAdapter adapter)
                throws IOException {
            super((SyncElement) syncElement, adapter);
            mPreemptiveSyncParser = new PreemptiveSyncParser(mDomainFactory.getCrashReportManager(),
                    new Consumer<List<AddElement>>() {
                        @Override
                        public void accept(List<AddElement> addElements) {
                            responseAddsPreemptive(addElements);
                        }
                    });
        }

        @Override
        protected PreemptiveSyncParser getPreemptiveSyncParser() {
            return mPreemptiveSyncParser;
        }

        /**
         * Uses a fresh CalendarOperations and executes it at once, independent of mOps and the
         * commit path. Any failure is rethrown as IllegalStateException wrapping the cause, which
         * stops the parse. An empty or null list writes nothing.
         */
        private void responseAddsPreemptive(final List<AddElement> targetItems) {
            if (targetItems == null || targetItems.isEmpty()) {
                return;
            }

            // preemptively update calendar provider...
            CalendarOperations operations = new CalendarOperations(mAccount);
            for (AddElement item : targetItems) {
                responseAddItem(item, operations);
            }
            if (!operations.isEmpty()) {
                try {
                    mCalendarRepository.safeBatchExecute(operations);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private void addOrganizerToAttendees(CalendarOperations ops, long eventId,
                                             final String organizerName, final String organizerEmail) {
            // Delegates to the helper, passing false as its last argument.
            mParserHelper.addOrganizerToAttendees(ops, eventId, organizerName, organizerEmail, false);
        }

        /**
         * Adds the given user as a required attendee.
         *
         * @return false if both name and email are null, true otherwise
         */
        protected boolean addInviteToAttendees(ArrayList<AttendeeEntity> attendeeValues,
                                                 final String attendeeName, final String attendeeEmail){
            // The replacement list made here is not returned, so a caller only sees the added
            // attendee when it passes its own non-null list, as addEvent does.
            if (attendeeValues == null) {
                attendeeValues = new ArrayList<>();
            }

            if (attendeeName == null && attendeeEmail == null) {
                return false;
            }

            AttendeeEntity attendeeValue  = mCalendarRepository.createEmptyAttendee();
            attendeeValue.setAttendeeName(attendeeName);
            attendeeValue.setAttendeeEmail(attendeeEmail);
            attendeeValue.setAttendeeRelationship(Attendees.RELATIONSHIP_ATTENDEE);
            attendeeValue.setAttendeeType(Attendees.TYPE_REQUIRED);
            attendeeValues.add(attendeeValue);
            return true;
        }

        /**
         * Setup the time related values to be saved in the event table.
         * @param cv The content values
         * @param dtStart The start time
         * @param dtEnd The end time
         * @param allDay whether it is an all day event or not
         * @param exceptionAllDay exception all day in exception element.
         */
        void setTimeRelatedValues(final EventEntity cv,
                                  long dtStart, long dtEnd, long allDay, long exceptionAllDay) {
            // Times before the Gregorian calendar change are ignored
            if (dtStart <= DateTimeUtils.NO_DATE) {
                // Leaves every time field untouched, so isValidEventValues decides later whether
                // an event without a usable start is kept.
                return;
            }

            if (dtEnd <= DateTimeUtils.NO_DATE) {
                // A missing end becomes start plus 30 minutes, so a 10:00 start with no end is
                // stored as ending at 10:30.
                dtEnd = dtStart + DateUtils.MINUTE_IN_MILLIS * 30;
            }

            // All-day events are shifted onto UTC day boundaries. The original zone is kept in the
            // saved-timezone field and the event zone becomes UTC, which is why sendEvent reads
            // the saved zone back for all-day events.
            if (allDay != 0) {
                String originalTimeZone = cv.getEventTimezone();
                final TimeZone timeZone;

                // addEvent always passes -1, so from addEvent the zone always comes from
                // setTimeRelatedTimeZone. Only callers passing 1 on v16 or later force UTC.
                if (exceptionAllDay == 1 && isProtocolVersionV16Over()) {
                    timeZone = DateTimeUtils.getUtcTimezone();
                } else {
                    timeZone = setTimeRelatedTimeZone(cv, dtStart, originalTimeZone);
                }

                dtStart = DateTimeUtils.getUtcAllDayCalendarTime(dtStart, timeZone);
                dtEnd = DateTimeUtils.getUtcAllDayCalendarTime(dtEnd, timeZone);

                cv.setEventSavedTimezone(originalTimeZone);
                cv.setEventTimezone(UTC_TIMEZONE.getID());
            }

            // For an exception whose parent was all-day, the original instance time is moved onto
            // a UTC day boundary as well. It uses the saved zone first, then the event zone. On
            // v16 or later an empty zone becomes UTC on both fields. TimeZone.getTimeZone turns an
            // unknown ID into GMT.
            if (cv.getOriginalInstanceTime() != null && cv.getOriginalAllDay() != null) {
                Integer originalAllDay = cv.getOriginalAllDay();
                if (originalAllDay != null && originalAllDay.intValue() != 0) {
                    long exceptionTime = cv.getOriginalInstanceTime();
                    String originalTimeZone = cv.getEventSavedTimezone();
                    if (TextUtils.isEmpty(originalTimeZone)) {
                        originalTimeZone = cv.getEventTimezone();
                    }

                    if (isProtocolVersionV16Over()) {
                        if (TextUtils.isEmpty(originalTimeZone)) {
                            originalTimeZone = UTC_TIMEZONE.getID();
                            cv.setEventSavedTimezone(originalTimeZone);
                            cv.setEventTimezone(originalTimeZone);
                        }
                    }

                    cv.setOriginalInstanceTime(DateTimeUtils.getUtcAllDayCalendarTime(exceptionTime, TimeZone.getTimeZone(originalTimeZone)));
                }
            }

            cv.setDtStart(dtStart);

            // Recurring events keep a duration instead of an end. For all-day, two days gives
            // 172800000 / 86400000 = "P2D". Timed events use whole minutes, so 90 minutes gives
            // "P90M". Integer division drops remainders, so 36 hours all-day gives "P1D".
            if (cv.getRrule() != null) {
                if(allDay != 0){
                    cv.setDuration("P" + (dtEnd-dtStart) / DateUtils.DAY_IN_MILLIS + "D");
                } else {
                    cv.setDuration("P" + (dtEnd-dtStart) / DateUtils.MINUTE_IN_MILLIS + "M");
                }
            } else {
                // Only non-recurring events get dtEnd and lastDate; recurring ones rely on the
                // duration set above.
                cv.setDtEnd(dtEnd);
                cv.setLastDate(dtEnd);
            }
        }

        /**
         * A zone of "UTC" always maps to UTC. Otherwise the device zone is the default. A single
         * non-exception event uses its named zone only when its start falls at 00:00 there, so a
         * zone such as "Europe/Paris" with a 00:00 local start wins, but a 09:00 start keeps the
         * device zone. Recurring events and exceptions with a named zone always use it.
         */
        private TimeZone setTimeRelatedTimeZone(EventEntity cv, long dtStart, String originalTimeZone) {
            TimeZone timezone;
            if (!"UTC".equalsIgnoreCase(originalTimeZone)) {
                timezone = mLocalTimeZone;

                if (cv.getRrule() == null && (cv.getOriginalInstanceTime() == null || cv.getOriginalAllDay() == null)) {
                    if (!TextUtils.isEmpty(originalTimeZone)) {
                        // Use the event's time zone only when the start falls on midnight there
                        TimeZone eventTimeZone = TimeZone.getTimeZone(originalTimeZone);
                        GregorianCalendar cal = new GregorianCalendar(eventTimeZone);
                        cal.setTimeInMillis(dtStart);
                        int hours = cal.get(GregorianCalendar.HOUR_OF_DAY);
                        int min = cal.get(GregorianCalendar.MINUTE);
                        if (hours == 0 && min == 0) {
                            timezone = eventTimeZone;
                        }
                    }
                } else if (!TextUtils.isEmpty(originalTimeZone)) {
                    timezone = TimeZone.getTimeZone(originalTimeZone);
                }
            } else {
                timezone = DateTimeUtils.getUtcTimezone();
            }
            return timezone;
        }

        /**
         * Checks whether the parsed event values are valid to be saved.
         */
        boolean isValidEventValues(EventEntity cv) {
            // The result decides at the end of addEvent whether a new event's builder is committed
            // or removed.
            return mParserHelper.isValidEventValues(cv);
        }

        /**
         * Looks up an event by server id
         */
        protected EventInfo getServerIdAndReconcileIdCursor(String serverId) {
            // Looks up the row for a server id within this calendar and mailbox. The returned
            // EventInfo also carries the reconcile id that delete paths record.
            return mCalendarRepository.getEventInfo(mCalendarId, serverId, mMailbox);
        }

        protected EventInfo getClientIdCursor(String clientId) {
            // Looks up by client id within this calendar; used when the server rejects an add as a
            // duplicate.
            return mCalendarRepository.getClientIdCursor(mCalendarId, clientId);
        }

        @Override
        public void commandAdds(AddElement[] adds) throws IOException {
            incrementChangeCount(adds, 0);

            Set<String> duplicateChecker = Sets.newHashSet();
            for (AddElement add : adds) {
                if (add == null || add.mServerId == null) {
                    continue;
                }

                ApplicationDataElement applicationData = add.mApplicationData;
                final String itemId = add.mServerId.value();

                if (applicationData == null || applicationData.mCalendar == null) {
                    continue;
                }

                if (!TextUtils.isEmpty(itemId) && !duplicateChecker.contains(itemId)){
                    duplicateChecker.add(itemId);
                    LogTimber.debugLog("[Calendar-Server-Add] Data : %s", applicationData);
                    addEvent(itemId, mOps, applicationData, applicationData.mCalendar, false);
                }
            }
        }

        /**
         * Builds one EventEntity plus its attendee, reminder, extended-property and attachment
         * operations into ops. When update finds an existing row with an end time, that row is
         * deleted and the event is rebuilt as new under the same id. When update finds a row
         * without an end time, per-field updates target that id and the event itself is never set
         * on ops. An unknown server id is treated as a new event.
         */
        public void addEvent(String serverId, CalendarOperations ops,
                             ApplicationDataElement applicationData, ApplicationDataElement.CalendarProperties calendar, boolean update) {
            final EventEntity event = mCalendarRepository.createEmptyEvent();

            event.setCalendarId(mCalendarId);
            event.setSyncId(serverId);

            // Default of 1; reset to 0 only when the attendee list is redacted below.
            event.setHasAttendeeData(1L);

            // Default UID value that stays unless the server sends mUid.
            event.setCustomUid("0");
            event.setReconcileDirty(1L);

            // Fixed to false here; passed through to every operation so they all use the
            // non-search form.
            final boolean isSearch = false;
            int responseType = 0;
            int allDay = 0;
            // Default busy status; used only as the fallback handed to exceptionsParser when the
            // server omits mBusyStatus.
            int busyStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
            int meetingStatus = 0;
            // -1 means no reminder; exceptionsParser receives it unchanged so exceptions can
            // inherit the parent's reminder.
            int reminderMins = -1;

            String timeZone = null;
            String dtStamp = null;
            String organizerEmail = null;
            String organizerName = null;
            String reconcileId  = null;

            long eventId = -1;
            long startTime = -1;
            long endTime = -1;
            long attachmentEventId = -1;

            ArrayList<AttendeeEntity> eas14Attendees = new ArrayList<>();
            List<AttachmentEntity> attachmentValues = new ArrayList<>();

            boolean organizerAdded = false;

            // An Add for a server id that already exists in this calendar is dropped without
            // changes, which guards against the server sending an event twice across syncs.
            if (!update && isExistEvent(serverId)) {
                Log.w("Event", "updated (" + update + ") exist event - " + serverId);
                return;
            }

            if (update) {
                EventInfo cursor = mCalendarRepository.getEventInfo(mCalendarId, serverId, mMailbox);
                long id = -1;

                if (cursor != null) {
                    id = cursor.getId();
                    organizerEmail = cursor.getOrganizerEmail();
                    reconcileId = cursor.getReconcileId();
                }

                // Only a positive row id counts as found; a missing row leaves id at -1 and the
                // change is handled as a fresh add.
                if (id > 0) { // Accept events
                    if (calendar.mDtStamp != null) {
                        dtStamp = calendar.mDtStamp.value();
                    }
                    attachmentEventId = id;
                    eventId = id;

                    if (calendar.mAttendees != null && calendar.mAttendees.mAttendee != null) {
                        // When the server sends attendees but no response type, the owner's stored
                        // attendee status stands in for it.
                        if (calendar.mResponseType == null) {
                            responseType = mParserHelper.getAttendeeStatus(eventId, mCalendarOwnerName);
                        }

                        if (calendar.mMeetingStatus == null) {
                            LogTimber.tag("CheckAttendee").i("mMeetingStatus == null");
                        }

                        // Queues removal of every attendee except the organizer, because the new
                        // attendee list from the server is added again later in this method.
                        ops.addDeleteAttendeeExceptOrganizer(eventId);
                    }

                    // A change carrying an end time is treated as a full replacement. The old row
                    // and its exceptions are deleted, eventId becomes -1 so every later step uses
                    // the "new" operations, and the entity keeps the old row id.
                    if (calendar.mEndTime != null) {
                        LogTimber.tag(TAG).v("Changing (delete/add) event " + serverId + ", eventId=" + eventId);
                        // Delete the exceptions for this Event; we'll generate new ones
                        mReconcileDeletedList.add(reconcileId);

                        final long found = eventId;
                        ops.addDelete(found, mCalendarId, serverId);
                        eventId = -1;
                        event.setId(found);
                    } else if(calendar.mCategories != null){
                        String categories = categoriesParser(calendar.mCategories);
                        ContentValues cv = new ContentValues();
                        cv.put(Columns.CATEGORIES, categories);

                        ops.updateCategories(categories, eventId);
                    } else if (isEWSProtocol() && calendar.mSensitivity != null) {
                        LogTimber.tag(TAG).v("[EWS] event[%d] sensitivity changed to %s", eventId, calendar.mSensitivity.value());
                        ops.updateAccessLevel(mParserHelper.encodeVisibility(Integer.parseInt(calendar.mSensitivity.value())), eventId);
                    }
                } else {
                    LogTimber.tag(TAG).v("Changed item not found; treating as new.");
                }
            }

            if (calendar.mAllDayEvent != null) {
                allDay = calendar.mAllDayEvent.intValue();
                event.setAllDay(allDay);
            }

            // Extra info supplies reminders, with each reminder's own method, and a zone ID that
            // takes priority over mTimezone below.
            EventExtraInfo eventInfo = calendar.mEventExtraInfo;
            if (eventInfo != null) {
                mParserHelper.setupEventExtra(eventInfo, event);
                MultiReminders reminders = eventInfo.getReminders();
                if (reminders != null && !reminders.getReminders().isEmpty()) {
                    event.setHasAlarm(1L);
                    final List<Reminder> reminderList = reminders.getReminders();
                    for (final Reminder reminder : reminderList) {
                        ops.newReminder(reminder.getMinutes(), reminder.getType(), isSearch);
                    }
                }
                timeZone = eventInfo.getTimezone();
            }

            // Zone resolution order is the extra-info ID, then the encoded mTimezone string, then
            // the device zone. For an all-day event on v16 or later with neither, UTC is used.
            // TimeZone.getTimeZone returns GMT for an unknown ID.
            TimeZone tz = mLocalTimeZone;
            if (!TextUtils.isEmpty(timeZone)) {
                tz = TimeZone.getTimeZone(timeZone);
                if (tz == null) {
                    tz = mLocalTimeZone;
                }
                event.setEventTimezone(tz.getID());
            } else if (calendar.mTimezone != null) {
                tz = DateTimeUtils.tziStringToTimeZone(calendar.mTimezone.value());
                if (tz == null) {
                    tz = mLocalTimeZone;
                }
                event.setEventTimezone(tz.getID());
            } else {
                tz = mLocalTimeZone;
                if (isProtocolVersionV16Over() && allDay == 1) {
                    tz = DateTimeUtils.getUtcTimezone();
                    event.setEventTimezone(tz.getID());
                } else {
                    LogTimber.tag(TAG).w("Timezone is empty !");
                }

                event.setEventTimezone(tz.getID());
            }

            // Attendees are parsed before the organizer is resolved because getOrganizerEmail
            // checks whether the owner is among them.
            if (calendar.mAttendees != null && calendar.mAttendees.mAttendee != null) {
                eas14Attendees =  attendeesParser(calendar.mAttendees);
            }

            // The calendar-level body is stored as plain text. An AirSyncBase body further down
            // replaces it when present.
            if (calendar.mBody != null) {
                event.setDescription(calendar.mBody.value());

                String snippet = mCalendarRepository.extractSnippetText(calendar.mBody.value(), BodyType.Text);

                event.setSnippet(snippet);
                event.setBodyType(BodyType.Text.getValue());
            }

            if (calendar.mCategories != null) {
                final  String categories = categoriesParser(calendar.mCategories);
                event.setCategories(categories);
            } else {
                // An explicit null clears categories on a rebuilt event rather than leaving
                // earlier values.
                event.setCategories(null);
            }

            if (calendar.mBusyStatus != null) {
                busyStatus = Integer.parseInt(calendar.mBusyStatus.value());
                int availability = CalendarUtils.calBusyStatusToAvailability(busyStatus);
                event.setAvailability(availability);
            }

            if (calendar.mDtStamp != null) {
                dtStamp = calendar.mDtStamp.value();
            }

            if (calendar.mEndTime != null) {
                endTime = DateTimeUtils.parseDateTimeToMillis(calendar.mEndTime.value());
            }

            // The raw meeting status is stored as an extended property against eventId, which is
            // -1 for new events, and parsed as an int for the checks below.
            if (calendar.mMeetingStatus != null) {
                ops.newExtendedProperty(eventId, "meeting_status", calendar.mMeetingStatus.value(), false);
                meetingStatus = Integer.parseInt(calendar.mMeetingStatus.value());
            }

            if (calendar.mOrganizerName != null) {
                organizerName = calendar.mOrganizerName.value();
            }

            // May swap the organizer for the owner; see getOrganizerEmail for the exact rule.
            organizerEmail = getOrganizerEmail(calendar, organizerEmail,
                    meetingStatus, eas14Attendees, event);

            if (calendar.mLocation != null) {
                String location = getLocationByProtocol(calendar.mLocation.value());
                event.setEventLocation(location);
            }

            // The parsed recurrence wins. Without it, raw lines are matched by a case-insensitive
            // prefix, so "RRULE:FREQ=DAILY" is stored as "FREQ=DAILY". When two lines share a
            // prefix, the later one overwrites the earlier.
            if (calendar.mRecurrence != null) {
                String recurrenceRule = recurrenceParser(calendar.mRecurrence, tz, (allDay == 1));
                if(recurrenceRule != null) {
                    event.setRrule(recurrenceRule);
                } else {
                    if (calendar.mRecurrence.mRecurrences != null && !calendar.mRecurrence.mRecurrences.isEmpty()) {
                        for (String rule : calendar.mRecurrence.mRecurrences) {
                            if (rule.toLowerCase().startsWith("rrule:")) {
                                event.setRrule(rule.substring("rrule:".length()));
                            } else if (rule.toLowerCase().startsWith("exrule:")) {
                                event.setExrule(rule.substring("exrule:".length()));
                            } else if (rule.toLowerCase().startsWith("rdate:")) {
                                event.setRdate(rule.substring("rdate:".length()));
                            } else if (rule.toLowerCase().startsWith("exdate:")) {
                                event.setExdate(rule.substring("exdate:".length()));
                            }
                        }
                    }
                }
            }

            // A value of -1 from the server means no reminder; any other value adds one reminder
            // and marks the event as having an alarm.
            if (calendar.mReminder != null) {
                reminderMins = Integer.parseInt(calendar.mReminder.value());
                if (reminderMins != -1) {
                    ops.newReminder(reminderMins, isSearch);
                    event.setHasAlarm(1L);
                }
            }

            if (calendar.mSensitivity != null) {
                // EWS : 0 - Normal, 1 - Personal, 2 - Private, 3 - Confidential
                // Android : 0 - Default, 1 - Confidential, 2 - Private, 3 - Public
                final int easVisibility = Integer.parseInt(calendar.mSensitivity.value());
                final int visibility = mParserHelper.encodeVisibility(easVisibility);
                event.setAccessLevel(visibility);
            }

            if (calendar.mStartTime != null) {
                startTime = DateTimeUtils.parseDateTimeToMillis(calendar.mStartTime.value());
            }

            if (calendar.mSubject != null) {
                event.setTitle(calendar.mSubject.value());
            }

            if (calendar.mUid != null) {
                event.setCustomUid(calendar.mUid.value());
            }

            // The AirSyncBase body overrides the calendar-level one. Its type is HTML only when it
            // matches TypeElement.HTML, and text bodies are sanitized. The snippet is derived from
            // the stored description, and an empty string is used when it is null.
            if (applicationData.mBody != null && applicationData.mBody.mData != null) {
                BodyType bodyType = BodyType.Text;
                if (applicationData.mBody.mType != null) {
                    if (applicationData.mBody.mType.enumValue() == TypeElement.HTML.enumValue()) {
                        bodyType = BodyType.Html;
                    }
                }

                if (bodyType == BodyType.Text) {
                    event.setDescription(Strings.sanitizeLinkText(applicationData.mBody.mData.value()));
                } else {
                    event.setDescription(applicationData.mBody.mData.value());
                }

                String desc = event.getDescription() == null ? "" : event.getDescription();
                String snippet = mCalendarRepository.extractSnippetText(desc, bodyType);
                event.setSnippet(snippet);
                event.setBodyType(bodyType.getValue());

                // Conference data is taken from the body only when there is no extra info or when
                // isSupportOnlineMeeting is true, which it is not in this class.
                if (calendar.mEventExtraInfo == null || isSupportOnlineMeeting()) {
                    String onlineMeetingConfLink = null;
                    if (calendar.mOnlineMeetingConfLink != null) {
                        onlineMeetingConfLink = calendar.mOnlineMeetingConfLink.value();
                    }
                    mParserHelper.setupConferenceInfo(onlineMeetingConfLink, event, bodyType);
                }
            }

            // A v16 structured location replaces any legacy location string set earlier.
            if (calendar.mNewLocation != null) {
                LogTimber.tag(TAG).v("Calendar V16 Location:\n%s", calendar.mNewLocation.toString());
                String location = getNewLocationByProtocol(calendar.mNewLocation);
                event.setEventLocation(location);
            }

            // attachmentEventId is the existing row id on an update and -1 otherwise. The
            // has-attachment flag comes from the repository's check over the parsed list.
            if (applicationData.mAttachments != null) {
                LogTimber.tag(TAG).v("Calendar Attachment:\n%s", applicationData.mAttachments.toString());
                String desc = event.getDescription();
                attachmentValues = mParserHelper.attachmentsParser(applicationData.mAttachments, attachmentEventId, desc, mAttachmentRepo,
                        mAccount.getId(), mUseAttachmentEncryption, mDisallowDownloadPolicy, isEWSProtocol(), isSearch);
                event.setHasAttachment(mAttachmentRepo.hasAttachmentWithoutInlineImage(attachmentValues));
            }

            if (calendar.mDisallowNewTimeProposal != null) {
                int disallowNewTime = calendar.mDisallowNewTimeProposal.intValue();
                event.setDisallowNewTimeProposal(disallowNewTime);
            }

            if (calendar.mResponseRequested != null) {
                int responseRequested = calendar.mResponseRequested.intValue();
                event.setResponseRequested(responseRequested);
            }

            if (calendar.mResponseType != null) {
                responseType = Integer.parseInt(calendar.mResponseType.value());
            }

            if(calendar.mOnlineMeetingConfLink != null) {
                event.setOnlineMeetingConfLink(calendar.mOnlineMeetingConfLink.value());
            }

            if(calendar.mOnlineMeetingExternalLink != null) {
                event.setOnlineMeetingExternalLink(calendar.mOnlineMeetingExternalLink.value());
            }

            // Case-insensitive match of owner and organizer; it decides who gets
            // userAttendeeStatus and whether redaction also blocks upsync.
            boolean iAmOrganizer = false;
            if (mCalendarOwnerName != null && mCalendarOwnerName.equalsIgnoreCase(organizerEmail)) {
                iAmOrganizer = true;
            }


            // Add an owner attendee, but only if this is a meeting
            int maxSyncedAttendees = MAX_SYNCED_ATTENDEES;
            // Only for full events with meetingStatus 3 or above that the owner does not organize:
            // the owner is added as a required attendee when absent, and the limit is raised by
            // one. So 50 server attendees plus the owner makes 51 against a limit of 51, and the
            // event is not redacted.
            if (!iAmOrganizer && meetingStatus >= 3 &&
                    calendar.mEndTime != null) {
                boolean existSelfInAttendeeList = false;
                final String ownerName = mCalendarOwnerName;

                for (AttendeeEntity entity : eas14Attendees) {
                    String attendeeEmail = entity.getAttendeeEmail();
                    if (TextUtils.isEmpty(attendeeEmail)) {
                        continue;
                    }
                    attendeeEmail = attendeeEmail.toLowerCase();
                    if (attendeeEmail.equalsIgnoreCase(ownerName)) {
                        existSelfInAttendeeList = true;
                        break;
                    }
                }

                if (!existSelfInAttendeeList && addInviteToAttendees(eas14Attendees, ownerName, ownerName)) {
                    maxSyncedAttendees += 1;
                }
            }

            // With exceptions, the organizer attendee is queued before the exceptions so the
            // parent's attendee operations precede theirs. organizerAdded stops a second add
            // below. The exceptions receive the raw start and end times because the entity's own
            // time fields are set only afterwards.
            if (calendar.mExceptions != null && calendar.mExceptions.mException != null) {
                addOrganizerToAttendees(ops, eventId, organizerName, organizerEmail);
                organizerAdded = true;
                exceptionsParser(ops, calendar.mExceptions.mException,
                        event, eas14Attendees, reminderMins, busyStatus, meetingStatus,
                        startTime, endTime, organizerName, organizerEmail, responseType);
            }

            setTimeRelatedValues(event, startTime, endTime, allDay, -1);

            if (!organizerAdded && calendar.mEndTime != null) {
                addOrganizerToAttendees(ops, eventId, organizerName, organizerEmail);
            }

            // New events queue attachments with an "attachmentFileReference" property holding each
            // location; existing rows get the update forms keyed by eventId.
            if(!attachmentValues.isEmpty()) {
                for (AttachmentEntity attachmentValue : attachmentValues) {
                    if (eventId < 0) {
                        ops.newAttachment(attachmentValue, isSearch);
                        ops.newExtendedProperty("attachmentFileReference", attachmentValue.getLocation(), isSearch);
                    } else {
                        ops.updatedAttachment(attachmentValue, eventId);
                        ops.updatedExtendedProperty("attachmentFileReference", attachmentValue.getLocation(), eventId, isSearch);
                    }
                }
            }

            // Meetings with more than maxSyncedAttendees attendees are marked as redacted
            int numAttendees = eas14Attendees.size();

            // Over the limit, the attendees themselves are not written. Only flags are stored, and
            // when the owner organizes, the organizer is replaced with BOGUS_ORGANIZER_EMAIL and
            // upsync is prohibited, which localChange honours.
            if (numAttendees > maxSyncedAttendees) {
                if (eventId < 0) {
                    ops.newExtendedProperty("attendeesRedacted", "1", isSearch);
                    if (iAmOrganizer) {
                        ops.newExtendedProperty("upsyncProhibited", "1", isSearch);
                    }
                } else {
                    ops.updatedExtendedProperty("attendeesRedacted", "1", eventId, isSearch);
                    if (iAmOrganizer) {
                        ops.updatedExtendedProperty("upsyncProhibited", "1", eventId, isSearch);
                    }
                }

                if (iAmOrganizer) {
                    // Set the organizer email to a bogus address, just so we know later on
                    // during (the next update) that this event is really not allowed to be
                    // upsynced
                    organizerEmail = BOGUS_ORGANIZER_EMAIL;
                    event.setOrganizer(organizerEmail);
                }

                event.setHasAttendeeData(0L);
                LogTimber.tag(TAG).v("Maximum number of attendees exceeded; redacting");
            } else if (numAttendees > 0) {

                StringBuilder sb = new StringBuilder();

                final String ownerName = mCalendarOwnerName;
                for (AttendeeEntity attendee : eas14Attendees) {
                    final String attendeeEmail = attendee.getAttendeeEmail();
                    sb.append(attendeeEmail);
                    sb.append(ATTENDEE_TOKENIZER_DELIMITER);
                    // Calls equalsIgnoreCase on the owner, so a null mCalendarOwnerName would
                    // throw here.
                    if (ownerName.equalsIgnoreCase(attendeeEmail)) {
                        // We'll use the response we got from the server
                        int attendeeStatus = Attendees.ATTENDEE_STATUS_NONE;
                        if (responseType != 0) {
                            attendeeStatus = CalendarUtils.attendeeStatusFromResponseType(responseType);
                        } else if (update) {
                            attendeeStatus = Attendees.ATTENDEE_STATUS_NONE;
                        }

                        attendee.setAttendeeStatus(attendeeStatus);

                        // userAttendeeStatus is stored only when the owner is not also the
                        // organizer; onCommandExecuted and localChange compare against it to
                        // detect a changed response.
                        if (organizerEmail == null || !organizerEmail.equalsIgnoreCase(attendeeEmail)) {
                            if (eventId < 0) {
                                ops.newExtendedProperty("userAttendeeStatus",
                                        Integer.toString(attendeeStatus), isSearch);
                            } else {
                                ops.updatedExtendedProperty("userAttendeeStatus",
                                        Integer.toString(attendeeStatus), eventId, isSearch);
                            }
                        }
                    }
                    if (eventId < 0) {
                        ops.newAttendee(attendee, isSearch);
                    } else {
                        ops.updatedAttendee(attendee, eventId, isSearch);
                    }
                }
                if (eventId < 0) {
                    ops.newExtendedProperty("attendees", sb.toString(), isSearch);
                    ops.newExtendedProperty("attendeesRedacted", "0", isSearch);
                    ops.newExtendedProperty("upsyncProhibited", "0", isSearch);
                } else {
                    ops.updatedExtendedProperty("attendees", sb.toString(), eventId, isSearch);
                    ops.updatedExtendedProperty("attendeesRedacted", "0", eventId, isSearch);
                    ops.updatedExtendedProperty("upsyncProhibited", "0", eventId, isSearch);
                }
            }
            // Only new events get a dtstamp property and the validity check. A valid event is
            // handed to ops with a separator, and an invalid one has its builder removed instead
            // of being saved.
            if (eventId < 0) {
                if (dtStamp != null) {
                    ops.newExtendedProperty("dtstamp", dtStamp, isSearch);
                }

                if (isValidEventValues(event)) {
                    // Add the parser operations to the CalendarOperations
                    ops.setEvent(event);
                    ops.addSeparator();
                } else {
                    // error event. event skipped..
                    ops.removeEventBuilder();
                }
            }
        }

        private boolean isExistEvent(String serverId) {
            // True when this calendar already holds a row with the server id; used only by
            // non-update adds.
            return mCalendarRepository.isExistEvent(mCalendarId, serverId);
        }

        /**
         * Exceptions are parsed one by one with the same parent data. The index counts only
         * non-null entries, and the body is never limited here because limitedBody stays false.
         */
        private void exceptionsParser(final CalendarOperations ops, ExceptionElement[] exceptions,
                                      final EventEntity parentValues, ArrayList<AttendeeEntity> eas14Attendees,
                                      int reminderMins, int busyStatus, int eventStatus,
                                      long startTime, long endTime, String organizerName, String organizerEmail, int responseType) {
            boolean limitedBody = false;

            int i = 0;
            for(ExceptionElement exception : exceptions) {
                if (exception != null) {
                    exceptionParser(ops, exception,
                            parentValues,
                            mCalendarRepository, mAttachmentRepository, mOnlineMeetingManager,
                            mAccount.getId(), mCalendarId,
                            eas14Attendees, reminderMins, busyStatus, eventStatus,
                            startTime, endTime, organizerName, organizerEmail, responseType,
                            limitedBody , i, mUseAttachmentEncryption, mDisallowDownloadPolicy, isEWSProtocol(), mHandler.getProtocolVersion());
                    i++;
                }
            }
        }

        /**
         * Multiplies the count of non-deleted exceptions by the master body length. For example,
         * 30 exceptions with a 20000-character body gives 600000 > 512000, so it returns true.
         * Exceptions during the check give false.
         */
        @Deprecated
        private boolean checkLimitBodySize(final ExceptionElement[] exceptions, final ContentValues parentCv) {
            // Prevent OOM error. limited body size depending exists number.
            try {
                int totalItems = 0;
                for (ExceptionElement exception : exceptions) {
                    if (exception != null && (exception.mDeleted == null || exception.mDeleted.intValue() != 1)) {
                        totalItems += 1;
                    }
                }

                final String body = parentCv.getAsString(Columns.BODY); // Master body size.
                final int bodySize = TextUtils.isEmpty(body) ? 0 : body.length();
                final int originalSize = totalItems * bodySize;
                if (originalSize > MAX_SIZE_PER_SYNC) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Only when limitedBody is true does it cut the body to 5 * 1024 = 5120 characters, so an
         * 8000-character body becomes 5120. Null, empty or false input is returned as given.
         */
        public static String getSafeLimitBody(String body, boolean limitedBody) {
            if (limitedBody && !TextUtils.isEmpty(body)) {
                try {
                    final int len = body.length();
                    if (len > 5 * 1024) {
                        body = body.substring(0, 5 * 1024);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return body;
        }

        /**
         * Forwards to the helper together with the owner, the mailbox's WebDAV flag and two
         * callbacks, so location packing and body handling for exceptions use this adapter's
         * getLocationString and getNewBody overrides.
         */
        private void exceptionParser(final CalendarOperations ops, ExceptionElement exception,
                                     final EventEntity parentValues,
                                     CalendarRepository calendarRepository,
                                     AttachmentRepository attachmentRepository,
                                     OnlineMeetingManager onlineMeetingMgr,
                                     Long accountId, Long calendarId,
                                     ArrayList<AttendeeEntity> eas14Attendees, int reminderMins, int busyStatus, int eventStatus,
                                     long startTime, long endTime, String organizerName,
                                     String organizerEmail,
                                     int originalResponseType,
                                     final boolean limitedBody,
                                     final int index, final boolean encryption, final boolean disallowDownloadAttachment, final boolean isEWSProtocol,
                                     final Double protocolVersion) {
            final boolean isSearch = false;

            mParserHelper.exceptionParser(ops, exception, parentValues, accountId, calendarId, eas14Attendees,
                    reminderMins, busyStatus, eventStatus, startTime, endTime, organizerName, organizerEmail, originalResponseType,
                    limitedBody, index, mCalendarOwnerName, encryption, disallowDownloadAttachment, isEWSProtocol, protocolVersion,
                    mMailbox.isWebDavFolder(), isSearch,
                    locationPacked -> getLocationString(locationPacked),
                    (body, bodyType) -> getNewBody(body, bodyType));
        }

        /**
         * Unpacks each location sub-element to its string or null and packs them in the
         * constructor's argument order; getNewLocationByProtocol does the same but can be
         * overridden.
         */
        public static String getPackedV16Location(final LocationElement location) {
            LocationPackedString locationPacked = new LocationPackedString(
                    location.mDisplayName == null ? null : location.mDisplayName.value(),
                    location.mCountry == null ? null : location.mCountry.value(),
                    location.mState == null ? null : location.mState.value(),
                    location.mCity == null ? null : location.mCity.value(),
                    location.mStreet == null ? null : location.mStreet.value(),
                    location.mPostalCode == null ? null : location.mPostalCode.value(),
                    location.mAltitude == null ? null : location.mAltitude.value(),
                    location.mAltitudeAccuracy == null ? null : location.mAltitudeAccuracy.value(),
                    location.mLongitude == null ? null : location.mLongitude.value(),
                    location.mLatitude == null ? null : location.mLatitude.value(),
                    location.mAccuracy == null ? null : location.mAccuracy.value(),
                    location.mAnnotation == null ? null : location.mAnnotation.value(),
                    location.mLocationUri == null ? null : location.mLocationUri.value()
            );

            return locationPacked.getString();
        }

        /**
         * Checks whether the attendee exists
         */
        private boolean isExistInAttendees(ArrayList<AttendeeEntity> eas14Attendees, final String attendeeEmail) {
            return mParserHelper.isExistInAttendees(eas14Attendees, attendeeEmail);
        }

        /**
         * Removes an attendee
         */
        private void removeFromAttendees(ArrayList<AttendeeEntity> attendees, final String attendeeEmail) {
            mParserHelper.removeFromAttendees(attendees, attendeeEmail);
        }

        /**
         * Adds an attendee
         */
        private void addToAttendees(ArrayList<AttendeeEntity> attendees, final AttendeeEntity attendeeEntity) {
            // Null entries or a null list are ignored so callers need no checks.
            if (attendeeEntity == null || attendees == null) {
                return;
            }
            attendees.add(attendeeEntity);
        }

        private ArrayList<AttendeeEntity> attendeesParser(final AttendeesElement attendees) {
            return mParserHelper.attendeesParser(attendees);
        }

        private AttachmentEntity attachmentParser(AttachmentElement attachmentElement, boolean isEWSProtocol, String description) {
            return mParserHelper.attachmentParser(attachmentElement, isEWSProtocol, description,
                    mAccount.getId(), mUseAttachmentEncryption, mDisallowDownloadPolicy, false);
        }

        private String categoriesParser(final CategoriesElement categories) {
            // Turns the category names into the repository's index string for the mailbox's
            // account, which is the form stored on the event and updated by updateCategories.
            return mCategoryRepo.createCategoryIndexesStr(mMailbox.getAccountKey(),
                    CategoriesElement.toStringList(categories.mCategory), true);
        }

        private String recurrenceParser(final RecurrenceElement recurrence, final TimeZone timeZone, final boolean allDay) {
            return mParserHelper.recurrenceParser(recurrence, timeZone, allDay);
        }

        @Override
        public void responseAdds(AddElement[] adds) throws IOException {
            if (adds != null) {
                for (AddElement add : adds) {
                    StatusElement status = add.getStatus();
                    if (status == StatusElement.SUCCESS) {
                        if (add.mServerId != null && add.mClientId != null) {
                            LogTimber.debugLog("[Calendar-Add-Response] Data : %s", add.toString());
                            responseAddItem(add, mOps);
                        }
                    } else {
                        LogTimber.tag(TAG).e("Sync[Add] failed...%s", status);
                        processResponseError(status != null ? status.enumValue() : 0, add.mClientId.value(), true, mOps);
                    }
                }
            }
        }

        protected abstract void responseAddItem(final AddElement addItem, CalendarOperations ops);

        protected abstract void responseUpdateItem(final ChangeElement changeItem, CalendarOperations ops);


        /**
         * Only failed adds that have a client id are handled. For status 183, which the code
         * treats as a duplicate, the local row with that client id is deleted in the same batch.
         */
        protected void processResponseError(final int status, final String clientId, final boolean isAdd, CalendarOperations ops) {
            if (!TextUtils.isEmpty(clientId) && isAdd) {
                // duplicate item
                if (status == 183) {
                    EventInfo cursor = getClientIdCursor(clientId);
                    if (cursor != null) {
                        long id = cursor.getId();
                        ops.delete(id);
                    }
                }
            }
        }

        @Override
        public void commit(int status) throws IOException {
            LogTimber.tag(TAG).v("commit()");
            if (onPreCommit(status)) {
                LogTimber.tag(TAG).v("Calendar SyncKey saved as: %s", mMailbox.getSyncKey());
                onCommit(status);
            }
            onPostCommit();
        }

        /**
         * A status other than 1 with an empty batch skips the commit, which, as the log notes,
         * leaves dirty flags uncleared for a retry. A non-1 status with pending operations still
         * commits. Any exception here also skips the commit.
         */
        protected boolean onPreCommit(int status) {
            LogTimber.tag(TAG).v("onPreCommit()");
            try {
                if (status != 1 && mOps.isEmpty()) {
                    LogTimber.tag(TAG).i("Sync retry.. Dirty field does not clear.");
                    return false;
                }

                return true;
            } catch (Exception e) {
                LogTimber.tag(TAG).wtf(e, "failed to onPreCommit.\n");
            }
            return false;
        }

        protected abstract void onCommit(int status) throws IOException;

        /**
         * Post operations are cleared after execution so the same batch is never written twice.
         */
        protected void onPostCommit() {
            LogTimber.tag(TAG).v("onPostCommit()");
            if (!mPostOps.isEmpty()) {
                LogTimber.tag(TAG).v("calendar post operation is exist.");
                mCalendarRepository.safeBatchExecute(mPostOps);
                mPostOps.clear();
            }
        }

        /**
         * Removes the four extended properties that drive meeting replies: the do-not-send flag,
         * the response text and both proposed times.
         */
        protected void requestRemoveMeetingResponseInfo(final CalendarOperations ops, final long eventId) {
            LogTimber.tag(TAG).v("requestRemoveMeetingResponseInfo(%d)", eventId);
            ops.deleteExtendedProperty(eventId, "do_not_send_mail");
            ops.deleteExtendedProperty(eventId, "response_description");
            ops.deleteExtendedProperty(eventId, "proposed_start_time");
            ops.deleteExtendedProperty(eventId, "proposed_end_time");
        }

        /**
         * Besides queuing the removal, it sets "do_not_send_mail" to "1", which
         * isDoNotSendMailEnabled and the reply paths read to suppress mail for this event.
         */
        protected void requestRemoveEvent(final CalendarOperations ops, final long eventId, final String syncId) {
            LogTimber.tag(TAG).v("requestRemoveEvent(%d, %s)", eventId, syncId);
            ops.updateRemove(eventId);
            ops.newExtendedProperty(eventId, "do_not_send_mail", "1", false);
        }

        /**
         * We ignore delete responses, since we've already deleted these events in the Calendar App
         */
        @Override
        public void responseDeletes(DeleteElement[] deletes) throws IOException {
        }

        /**
         * We ignore softdelete responses, since we've already deleted these events in the Calendar App
         */
        @Override
        public void responseSoftDeletes(SoftDeleteElement[] deletes) throws IOException {
        }

        @Override
        public void responseUpdates(ChangeElement[] changed) throws IOException {
            if (changed != null) {
                for (ChangeElement change : changed) {
                    StatusElement status = change.getStatus();

                    if (status == null) {
                        continue;
                    }

                    if (status == StatusElement.SUCCESS) {
                        LogTimber.debugLog("[Calendar-Change-Response] Data : %s", change.toString());
                        responseUpdateItem(change, mOps);
                    } else {
                        LogTimber.tag(TAG).e("Sync[Change] failed...%s", status);
                        if (status == StatusElement.OBJECT_NOT_FOUND) {
                            if (change.mServerId != null) {
                                String serverId = change.mServerId.value();
                                if (!TextUtils.isEmpty(serverId)) {
                                    EventInfo cursor = getServerIdAndReconcileIdCursor(serverId);
                                    if (cursor != null) {
                                        LogTimber.tag(TAG).v("object not found %s", serverId);
                                        mOps.delete(cursor.getId(), mCalendarId, serverId);
                                        String reconcileId = cursor.getReconcileId();
                                        if (!TextUtils.isEmpty(reconcileId)) {
                                            mReconcileDeletedList.add(reconcileId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void commandDeletes(DeleteElement[] deletes) throws IOException {
            incrementChangeCount(deletes, 2);
            for (DeleteElement item : deletes) {
                if (item == null || item.mServerId == null) {
                    continue;
                }

                final String serverId = item.mServerId.value();

                EventInfo cursor = getServerIdAndReconcileIdCursor(serverId);

                if (cursor != null) {
                    LogTimber.tag(TAG).v("Deleting %s", serverId);
                    mDeletedEvents.add(cursor.getId());
                    mOps.delete(cursor.getId(), mCalendarId, serverId);
                    String reconcileId = cursor.getReconcileId();
                    if (!TextUtils.isEmpty(reconcileId)) {
                        mReconcileDeletedList.add(reconcileId);
                    }
                }
            }
        }

        @Override
        public void commandSoftDeletes(SoftDeleteElement[] deletes) throws IOException {
            incrementChangeCount(deletes, 2);
            for (SoftDeleteElement item : deletes) {
                if (item == null || item.mServerId == null) {
                    continue;
                }

                final String serverId = item.mServerId.value();

                EventInfo cursor = getServerIdAndReconcileIdCursor(serverId);

                if (cursor != null) {
                    LogTimber.tag(TAG).v("Deleting %s", serverId);
                    mDeletedEvents.add(cursor.getId());
                    mOps.delete(cursor.getId(), mCalendarId, serverId);
                    String reconcileId = cursor.getReconcileId();
                    if (!TextUtils.isEmpty(reconcileId)) {
                        mReconcileDeletedList.add(reconcileId);
                    }
                }
            }
        }

        @Override
        public void commandChanges(ChangeElement[] changes) throws IOException {
            incrementChangeCount(changes, 1);

            for (ChangeElement item : changes) {
                if (item == null || item.mServerId == null) {
                    continue;
                }

                final String serverId = item.mServerId.value();
                final ApplicationDataElement applicationData = item.mApplicationData;
                if (applicationData == null || applicationData.mCalendar == null) {
                    continue;
                }

                LogTimber.debugLog("[Calendar-Server-Change] Data : %s", applicationData);
                addEvent(serverId, mOps, applicationData, applicationData.mCalendar, true);
            }
        }
    }

    /**
     * Wraps a legacy plain location string in the packed location format through the parser
     * helper.
     */
    protected String getLocationByProtocol(final String location) {
        return mParserHelper.getPackedLegacyLocation(location);
    }

    /**
     * Overridable twin of getPackedV16Location; the argument order must match the
     * LocationPackedString constructor.
     */
    protected String getNewLocationByProtocol(final LocationElement locationElement) {
        LocationPackedString locationPacked = new LocationPackedString(
                locationElement.mDisplayName == null ? null : locationElement.mDisplayName.value(),
                locationElement.mCountry == null ? null : locationElement.mCountry.value(),
                locationElement.mState == null ? null : locationElement.mState.value(),
                locationElement.mCity == null ? null : locationElement.mCity.value(),
                locationElement.mStreet == null ? null : locationElement.mStreet.value(),
                locationElement.mPostalCode == null ? null : locationElement.mPostalCode.value(),
                locationElement.mAltitude == null ? null : locationElement.mAltitude.value(),
                locationElement.mAltitudeAccuracy == null ? null : locationElement.mAltitudeAccuracy.value(),
                locationElement.mLongitude == null ? null : locationElement.mLongitude.value(),
                locationElement.mLatitude == null ? null : locationElement.mLatitude.value(),
                locationElement.mAccuracy == null ? null : locationElement.mAccuracy.value(),
                locationElement.mAnnotation == null ? null : locationElement.mAnnotation.value(),
                locationElement.mLocationUri == null ? null : locationElement.mLocationUri.value()
        );

        return locationPacked.getString();
    }

    protected String getLocationString(final LocationPackedString locationPacked) {
        return locationPacked.getString();
    }

    /**
     * customize for Eas, Ews each..
     * @param calendar
     * @param organizerEmail
     * @param meetingStatus
     * @param eas14Attendees
     * @param cv
     */
    @Nullable
    protected String getOrganizerEmail(final ApplicationDataElement.CalendarProperties calendar, String organizerEmail,
                                     int meetingStatus, final ArrayList<AttendeeEntity> eas14Attendees, final EventEntity cv) {
        if (calendar.mOrganizerEmail != null) {
            organizerEmail = calendar.mOrganizerEmail.value();
            // Check if we are the "organizer"...
            boolean isOrganizer = mCalendarOwnerName != null && mCalendarOwnerName.equalsIgnoreCase(organizerEmail);
            if (!isOrganizer && (meetingStatus == 1 || meetingStatus == 9 ||
                    meetingStatus == 0)) {
                // If the account isn't in the attendee list, the account is treated as the organizer
                if (!TextUtils.isEmpty(mCalendarOwnerName)) {
                    if (!isExistAccountInAttendee(eas14Attendees)) {
                        organizerEmail = mCalendarOwnerName;
                    }
                }
            }

            cv.setOrganizer(organizerEmail);
        }
        return organizerEmail;
    }

    /**
     * Empty or null emails are skipped; the match is case-insensitive against mCalendarOwnerName.
     */
    protected boolean isExistAccountInAttendee(ArrayList<AttendeeEntity> eas14Attendees) {
        final String ownerName = mCalendarOwnerName;
        if (eas14Attendees != null && eas14Attendees.size() > 0) {
            for (AttendeeEntity entity : eas14Attendees) {
                String attendeeEmail = entity.getAttendeeEmail();
                if (TextUtils.isEmpty(attendeeEmail)) {
                    continue;
                }
                if (attendeeEmail.equalsIgnoreCase(ownerName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps a provider access level back to the server sensitivity as a string: 0 and 3 map to "0",
     * 1 maps to "3", 2 maps to "2", and any other value gives "0". So an Android private (2) event
     * is sent as "2".
     */
    private String decodeVisibility(int easVisibility) {
        int visibility = 0;
        switch(easVisibility) {
            case 0:
                // EWS 는 비공개, 공개 속성 존재하지 않음. = Default 로 합니다.
            case 3:
                visibility = 0;
                break;
            case 1:
                visibility = 3;
                break;
            case 2:
                visibility = 2;
                break;
        }
        return Integer.toString(visibility);
    }

    /**
     * A missing or non-integer value reads as 0.
     */
    private int getInt(final ContentValues values, final String key) {
        final Integer intValue = values.getAsInteger(key);
        if (intValue == null) {
            return 0;
        } else {
            return intValue;
        }
    }

    /**
     * Queues a decline message to the organizer of the given event.
     *
     * @param entity event entity
     * @param clientId clientId on event
     */
    private void sendDeclinedEmail(EventWithSub entity, String clientId) {
        // Builds the message with flag 128, the flag used for declines throughout this class, and
        // appends it to the tail of the queue. No message means nothing is queued.
        final long eventId = entity.getEvent().getId();
        MessageEntity msg = mCalendarRepository.createMessageForEntity(entity,
                128, true, clientId, mAccount);
        if (msg != null) {
            LogTimber.tag(TAG).v("[%d] Queueing declined response to %s", eventId, msg.getTo());
            mOutgoingMailList.add(new Pair(eventId, msg));
        }
    }

    /**
     * Fills the upsync values of an event or, when clientId is null, of an exception.
     */
    private void sendEvent(EventWithSub entity, String clientId, EventContentValues values,
                           ArrayList<ContentValues> attendeesList, boolean hasParentReminder, boolean parentAllDay) {
        EventEntity entityValues = entity.getEvent();
        final boolean isException = clientId == null;

        boolean hasAttendees = false;
        boolean changedEvent = entityValues.getSyncId() != null;
        final Double version = mHandler.getProtocolVersion();

        boolean allDay = entityValues.getAllDay() == null ? false: (entityValues.getAllDay().intValue() != 0);
        // Saved so localChange can later build an EasLocalChange and detect reminder-only edits.
        values.put(Columns.LOCAL_CHANGE_FLAGS, entityValues.getLocalChangeFlags());

        if (isException) {
            Integer deleted = entityValues.getDeleted();
            boolean eventDeleted = deleted != null && deleted.intValue() == 1;
            Long eventStatus = entityValues.getStatus();
            final boolean canceled = eventStatus != null && eventStatus.equals(2L);

            // A deleted or canceled exception is sent as deleted.
            if (eventDeleted || canceled) {
                values.put(Columns.EXCEPTION_DELETED, "1");

                if (eventDeleted && !canceled) {
                    // 삭제.을 canceled 로 바꿈.
                    final long eventId = entityValues.getId();
                    // A deleted but not canceled exception is set to canceled with a direct
                    // repository write while upsync data is being built, not through a queued
                    // batch.
                    mCalendarRepository.updateEventStatus(CalendarContract.Events.STATUS_CANCELED, eventId);
                }
            } else {
                values.put(Columns.EXCEPTION_DELETED, "0");
            }

            Long originalTime = entityValues.getOriginalInstanceTime();
            if (originalTime != null) {
                // exception time
                if (parentAllDay) {
                    String easTime = correctionEasTimeForAllDay(originalTime, mLocalTimeZone);
                    values.put(Columns.EXCEPTION_START_TIME, easTime);
                } else {
                    values.put(Columns.EXCEPTION_START_TIME, DateTimeUtils.millisToEasDateTime(originalTime));
                }
            }
            values.put(Columns.SERVER_ID, entityValues.getSyncId());
        }

        // All-day events read the saved zone because setTimeRelatedValues replaced the event zone
        // with UTC. A missing zone falls back to the device zone.
        String timeZoneName = "";
        if (allDay) {
            timeZoneName = entityValues.getEventSavedTimezone();
        } else {
            timeZoneName = entityValues.getEventTimezone();
        }

        if (timeZoneName == null) {
            timeZoneName = mLocalTimeZone.getID();
        }

        final TimeZone eventTimeZone = TimeZone.getTimeZone(timeZoneName);
        // Only top-level events carry the encoded timezone string; exceptions inherit their
        // parent's.
        if (!isException) {
            String timeZone = DateTimeUtils.timeZoneToTziString(eventTimeZone);
            values.put(Columns.TIMEZONE, timeZone);
        }

        values.put(Columns.ALL_DAY_EVENT, (allDay ? "1" : "0"));

        // rrule, exdate recurrence, reminder
        if (!mMailbox.isExchangeMethodCalendarSync()) {
            EventExtraInfo eventInfo = new EventExtraInfo(eventTimeZone.getID());
            eventInfo.setEtag(entityValues.getEtag());

            final String extraData = entityValues.getOnlineMeetingConfExtraData();

            final ExtendEventData extendEventData = ExtendEventData.create(entityValues.getExtendJsonData());
            if (extendEventData != null) {
                if (extendEventData.getScheduleTag() != null) {
                    eventInfo.setScheduleTag(extendEventData.getScheduleTag());
                }

                if (extendEventData.getSequence() != null) {
                    eventInfo.setSequence(extendEventData.getSequence());
                }

                if (extendEventData.getEventUrl() != null) {
                    eventInfo.setEventUrl(extendEventData.getEventUrl());
                }

                if (extendEventData.getCategories() != null) {
                    eventInfo.setCategories(extendEventData.getCategories());
                }

                if (extendEventData.getLunarDate() != null) {
                    eventInfo.setLunarDate(extendEventData.getLunarDate());
                }

                if (extendEventData.getReadOnlyEvent() != null) {
                    eventInfo.setReadOnlyEvent(extendEventData.getReadOnlyEvent());
                }

                if (extendEventData.getFakeEvent() != null) {
                    eventInfo.setFakeEvent(extendEventData.getFakeEvent());
                }

                if (extendEventData.getCanceled() != null) {
                    eventInfo.setCancelled(extendEventData.getCanceled());
                }

                if (extendEventData.getNiAuthor() != null) {
                    eventInfo.setNiAuthor(extendEventData.getNiAuthor());
                }

                if (extendEventData.getExtraProperties() != null) {
                    eventInfo.setExtraProperties(extendEventData.getExtraProperties().toString());
                }

                if (extendEventData.getRemovedAttendees() != null) {
                    eventInfo.setRemovedAttendees(extendEventData.getRemovedAttendees());
                }
            }

            ConferenceItem confItem = new ConferenceItem(ConferenceFlags.of(entityValues.getOnlineMeetingFlags()),
                    ConferenceItem.toEntryPoints(extraData), entityValues.getOnlineMeetingConfLink());

            eventInfo.setConferenceItem(confItem);

            if (isException) {
                eventInfo.setOriginalAllDay(parentAllDay);
                eventInfo.setOriginalStartTime(entityValues.getOriginalInstanceTime());
                eventInfo.setRecurrenceEventId(entityValues.getOriginalSyncId());
            } else {
                String rule = entityValues.getRrule();
                String exRule = entityValues.getExrule();
                String exDate = entityValues.getExdate();
                String rDate = entityValues.getRdate();

                // Uppercase prefixes are written here; addEvent strips them case-insensitively on
                // the way back, so "FREQ=WEEKLY" is sent as "RRULE:FREQ=WEEKLY".
                List<String> recurrences = Lists.newArrayList();
                if (!TextUtils.isEmpty(rule)) {
                    recurrences.add("RRULE:" + rule);
                }
                if (!TextUtils.isEmpty(exRule)) {
                    recurrences.add("EXRULE:" + exRule);
                }
                if (!TextUtils.isEmpty(exDate)) {
                    recurrences.add("EXDATE:" + exDate);
                }
                if (!TextUtils.isEmpty(rDate)) {
                    recurrences.add("RDATE:" + rDate);
                }

                eventInfo.setRecurrenceRules(recurrences);
            }

            List<RemindersEntity> subReminderValues = entity.getReminders();
            List<AttendeeEntity> subAttendeeValues = entity.getAttendeeList();
            List<Reminder> reminderList = Lists.newArrayList();
            String organizerName = null;
            String organizerEmail =  mCalendarOwnerName;

            // Reminders with no minutes are dropped; the method is converted with
            // EventReminderMethod.of.
            for (RemindersEntity subValues : subReminderValues) {
                Integer mins = subValues.getMinutes();
                Integer method = subValues.getMethod();

                if (mins != null) {
                    reminderList.add(new Reminder(EventReminderMethod.of(method), mins));
                }
            }
            // The organizer defaults to the owner and is replaced by any attendee with the
            // organizer relationship; if there are several, the last one wins.
            for (AttendeeEntity subValues : subAttendeeValues) {
                Integer relationship = subValues.getAttendeeRelationship();
                if (relationship != null) {
                    if (relationship == Attendees.RELATIONSHIP_ORGANIZER) {
                        organizerName = subValues.getAttendeeName();
                        organizerEmail = subValues.getAttendeeEmail();
                    }
                }
            }

            eventInfo.setOrganizationEmail(organizerEmail);
            eventInfo.setOrganizationName(organizerName);
            eventInfo.setColor(entityValues.getEventColor());
            eventInfo.setColorId(entityValues.getEventColorKey());

            // sensitivity
            final Integer visibility = entityValues.getAccessLevel();
            // Converted through decodeVisibility, so a provider value of 1 becomes sensitivity 3.
            if (visibility != null) {
                final int sensitivty = Integer.parseInt(decodeVisibility(visibility));
                eventInfo.setSensitivity(sensitivty);
            }

            final MultiReminders multiReminders = new MultiReminders(false, reminderList);
            eventInfo.setReminders(multiReminders);

            values.putEventExtraInfo(eventInfo);
        }

        // Events without a stored end use start plus duration. The duration defaults to one hour
        // when it is absent or cannot be parsed, so a 10:00 start with no duration ends at 11:00.
        // getDtStart is unboxed, so the start must be present.
        long dtStart = entityValues.getDtStart();
        long dtEnd;
        if (entityValues.getDtEnd() != null) {
            dtEnd = entityValues.getDtEnd();
        } else {
            long duration = DateUtils.HOUR_IN_MILLIS;
            if (entityValues.getDuration() != null) {
                try {
                    duration = mCalendarRepository.getDuration(entityValues.getDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dtEnd = dtStart + duration;
        }

        // All-day times go through the subclass formatter in the event zone; others are converted
        // as UTC EAS date-times.
        if (allDay) {
            TimeZone tz = eventTimeZone;
            if (tz == null) {
                tz = mLocalTimeZone;
            }

            values.put(Columns.START_TIME, correctionEasTimeForAllDay(dtStart, tz));
            values.put(Columns.END_TIME, correctionEasTimeForAllDay(dtEnd, tz));
        } else {
            values.put(Columns.START_TIME, DateTimeUtils.millisToEasDateTime(dtStart));
            values.put(Columns.END_TIME, DateTimeUtils.millisToEasDateTime(dtEnd));
        }

        // The stamp is always the current time at upsync, not the stored dtstamp property.
        values.put(Columns.DT_STAMP, DateTimeUtils.millisToEasDateTime(System.currentTimeMillis()));
        String loc = entityValues.getEventLocation();

        // For protocol versions below 12.0, the location is reduced to its display name with bare
        // LF turned into CRLF. Empty locations and bodies are sent as a single space.
        boolean bExchange2003 = version < 12.0;
        if (!TextUtils.isEmpty(loc)) {
            if (bExchange2003) {
                final String location = LocationPackedString.getDisplayName(loc);
                loc = LocationPackedString.createLocation(Strings.replaceBareLfWithCrlf(location));
            }
            values.put(Columns.LOCATION, loc);
        } else if (bExchange2003) {
            // Exchange 2003 needs this...
            values.put(Columns.LOCATION, LocationPackedString.createLocation(" "));
        }

        String title = entityValues.getTitle();
        if (title != null && title.length() > 0) {
            values.put(Columns.SUBJECT, title);
        }

        String desc = entityValues.getDescription();
        Integer bodyType = entityValues.getBodyType();
        // HTML bodies are tagged "2" and all others "1"; an empty description sends no body at all
        // on 12.0 and later.
        if (desc != null && desc.length() > 0) {
            values.put(Columns.BODY, desc);

            if (bodyType != null && bodyType.intValue() == BodyType.Html.getValue()) {
                values.put(Columns.BODY_TYPE, "2");
            } else {
                values.put(Columns.BODY_TYPE, "1");
            }
        } else if (bExchange2003) {
            values.put(Columns.BODY, " ");
            values.put(Columns.BODY_TYPE, "1");
        }

        // Missing values are put as explicit nulls so the key is always present for the subclass
        // builders.
        Integer requestResponses = entityValues.getResponseRequested();
        if (requestResponses != null) {
            values.put(Columns.REQUEST_RESPONSES, requestResponses);
        } else {
            values.putNull(Columns.REQUEST_RESPONSES);
        }

        Integer disAllowNewTimeProposal = entityValues.getDisallowNewTimeProposal();
        if (disAllowNewTimeProposal != null) {
            values.put(Columns.DISALLOW_NEW_TIME_PROPOSAL, disAllowNewTimeProposal);
        } else {
            values.putNull(Columns.DISALLOW_NEW_TIME_PROPOSAL);
        }

        if (!isException) {
            if(entityValues.getCategories() != null) {
                final String categories = entityValues.getCategories();
                values.put(Columns.CATEGORIES, categories);
            }

            String organizer = entityValues.getOrganizer();
            // organizer 는 변경되지 않습니다.
            if (!changedEvent && organizer != null && !organizer.isEmpty()) {
                values.put(Columns.ORGANIZER_EMAIL, organizer);
            }

            // UNTIL is first converted to COUNT using the start in the device zone. The rule is
            // then split into recurrence_* values, using UTC for all-day and the current default
            // zone otherwise, and copied under the key map's column names.
            String rrule = entityValues.getRrule();
            if (!StringUtil.isEmpty(rrule)) {
                final Time t = new Time(mLocalTimeZone.getID());
                t.set(dtStart);
                rrule = mRecurrenceManager.untilToCountFromRrule(t, rrule);
                final TimeZone timeZone;
                if (allDay) {
                    // UTC all day time
                    timeZone = TimeZone.getTimeZone("UTC");
                } else {
                    timeZone = TimeZone.getDefault();
                }
                Map<String, String> recurrenceValues
                        = mRecurrenceManager.recurrenceFromRrule(rrule, dtStart, timeZone);
                ContentValueKeyMap keyMaps = getRecurrenceKeyMap();
                for (String key : keyMaps.keySet()) {
                    values.put(keyMaps.get(key), recurrenceValues.get(key));
                }
            }

            List<RemindersEntity> reminders = entity.getReminders();
            // Exchange-method mailboxes send one reminder, the largest, with negative minutes
            // counted as 30. So [10, -1, 15] becomes 10, 30 and 15, and "30" is sent.
            if (mMailbox.isExchangeMethodCalendarSync()) {
                int maximumAlarm = -1; // for exchange server
                for (RemindersEntity subValue : reminders) {
                    Integer mins = subValue.getMinutes();
                    if (mins != null) {
                        if (mins < 0) {
                            mins = 30;
                        }
                        if (mins > maximumAlarm) {
                            maximumAlarm = mins;
                        }
                    }
                }
                if (maximumAlarm >= 0) {
                    values.put(Columns.REMINDER, Integer.toString(maximumAlarm));
                }
            }

            // Only top-level events carry the client id as UID; exceptions are called with a null
            // clientId.
            if (clientId != null) {
                values.put(Columns.UID, clientId);
            }

            String organizerEmail = null;
            String organizerName = null;
            final String ownerEmail = mCalendarOwnerName;
            organizerEmail = ownerEmail;
            List<AttendeeEntity> subAttendees = entity.getAttendeeList();
            for (AttendeeEntity subValues : subAttendees) {
                Integer relationship = subValues.getAttendeeRelationship();
                // Attendees need a non-null email. A missing name falls back to the email. Unknown
                // or null types are sent as required, and a status is added only when one is
                // stored.
                if (relationship != null && subValues.getAttendeeEmail() != null) {
                    if (relationship == Attendees.RELATIONSHIP_ORGANIZER) {
                        organizerName = subValues.getAttendeeName();
                        organizerEmail = subValues.getAttendeeEmail();
                    } else {
                        if (!hasAttendees) {
                            hasAttendees = true;
                        }
                        if (attendeesList != null) {
                            ContentValues cv = new ContentValues();
                            String attendeeEmail = subValues.getAttendeeEmail();
                            String attendeeName = subValues.getAttendeeName();

                            Integer attendeeStatus = subValues.getAttendeeStatus();
                            Integer attendeeType = subValues.getAttendeeType();

                            if (attendeeName == null) {
                                attendeeName = attendeeEmail;
                            }

                            String attendeeTypeStr = String.valueOf(EasConstants.AttendeeType.TYPE_REQUIRED);
                            if (attendeeType != null) {
                                if (attendeeType == Attendees.TYPE_REQUIRED) {
                                    attendeeTypeStr = String.valueOf(EasConstants.AttendeeType.TYPE_REQUIRED);
                                } else if (attendeeType == Attendees.TYPE_OPTIONAL) {
                                    attendeeTypeStr = String.valueOf(EasConstants.AttendeeType.TYPE_OPTIONAL);
                                } else if (attendeeType == Attendees.TYPE_RESOURCE) {
                                    attendeeTypeStr = String.valueOf(EasConstants.AttendeeType.TYPE_RESOURCE);
                                }
                            }

                            if (attendeeStatus != null) {
                                // attendee status convert to eas code.
                                cv.put(Columns.EasAttendeesColumns.STATUS, convertToEasAttendeeStatus(attendeeStatus));
                            }

                            cv.put(Columns.EasAttendeesColumns.NAME, attendeeName);
                            cv.put(Columns.EasAttendeesColumns.EMAIL, attendeeEmail);
                            cv.put(Columns.EasAttendeesColumns.TYPE, attendeeTypeStr);
                            attendeesList.add(cv);
                        }
                    }
                }
            }

            final long eventId = entityValues.getId();
            Integer status;
            int busyStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
            int availability = entityValues.getAvailability();
            // Calls equalsIgnoreCase on the owner, so mCalendarOwnerName must be set. Any
            // organizer other than the owner makes the event a received invitation.
            boolean inviteMeeting = !ownerEmail.equalsIgnoreCase(organizerEmail);

            // Below 16.0, an invitee's busy status comes from the repository's mapping of the
            // stored attendee status and availability, keeping the default when it returns null.
            // Organizers and 16.0 or later use the availability alone.
            if (mHandler.getProtocolVersion() < 16D) {
                if (inviteMeeting) {
                    status = mCalendarRepository.getAttendeeStatusToBusyStatus(eventId, availability, mEmailAddress);
                    if (status != null) {
                        busyStatus = status;
                    }
                } else { // organizer. myself.
                    busyStatus = CalendarUtils.availabilityToCalBusyStatus(availability);
                }
            } else {
                busyStatus = CalendarUtils.availabilityToCalBusyStatus(availability);
            }
            values.put(Columns.BUSY_STATUS, busyStatus);

            // If I'm not the organizer, the event is sent as a received meeting.
            if (inviteMeeting && organizerEmail != null) {
                // Received meetings are sent with "3"; the owner's own events with "1" when they
                // have attendees, otherwise "0".
                values.put(Columns.MEETING_STATUS, "3");
            } else {
                values.put(Columns.MEETING_STATUS, hasAttendees ? "1" : "0");
            }

            if (!changedEvent && organizerName != null) {
                values.put(Columns.ORGANIZER_NAME, organizerName);
            }

            final Integer visibility = entityValues.getAccessLevel();
            if (visibility != null) {
                values.put(Columns.SENSITIVITY, decodeVisibility(visibility));
            } else {
                values.put(Columns.SENSITIVITY, 0);
            }

        } else if (hasParentReminder && isException) {
            int maximumAlarm = -1; // for exchange server
            List<RemindersEntity> subValues = entity.getReminders();
            for (RemindersEntity subValue : subValues) {
                Integer mins = subValue.getMinutes();
                if (mins != null) {
                    if (mins < 0) {
                        mins = 30;
                    }

                    if (mins > maximumAlarm) {
                        maximumAlarm = mins;
                    }
                }
            }
            if (maximumAlarm >= 0) {
                values.put(Columns.REMINDER, Long.toString(maximumAlarm));
            }
        }
    }

    /**
     * Convert content provider attendee status to eas attendee status.
     * @param status
     */
    public static String convertToEasAttendeeStatus(final Integer status) {
        String easAttendeeStatusString = String.valueOf(Attendees.ATTENDEE_STATUS_NONE);
        if (status == Attendees.ATTENDEE_STATUS_ACCEPTED) {
            easAttendeeStatusString = String.valueOf(EasConstants.AttendeeStatus.ACCEPT);
        } else if (status == Attendees.ATTENDEE_STATUS_DECLINED) {
            easAttendeeStatusString = String.valueOf(EasConstants.AttendeeStatus.DECLINE);
        } else if (status == Attendees.ATTENDEE_STATUS_TENTATIVE) {
            easAttendeeStatusString = String.valueOf(EasConstants.AttendeeStatus.TENTATIVE);
        }

        return easAttendeeStatusString;
    }

    @Override
    public String getUpLogs() {
        try {
            // Yields text such as "[2, 1, 0]" for two adds, one change and no deletes; any
            // formatting failure returns an empty string.
            return String.format(Locale.US, "[%d, %d, %d]", mAddUpSyncCount, mUpdateUpSyncCount, mDeleteUpSyncCount);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean onCommandPrepare() {
        super.onCommandPrepare();

        ArrayList<Long> orphanedExceptions = new ArrayList<>();

        // Prepare parents and exceptions for upsync. Setting their DIRTY and MARK columns guarantees that
        // the server won't overwrite changes that we're making.
        mCalendarRepository.updateEventDirty(mCalendarId, 2);

        // Loop through the dirty exceptions and mark their original events
        final List<EventEntity> events = mCalendarRepository.getEventDirtyExceptionInCalendar(mCalendarId);

        for(EventEntity entity : events) {
            // Find the original event
            String originalSyncId = null;

            try {

                originalSyncId = entity.getOriginalSyncId();
                if (originalSyncId == null) {
                    // Exceptions without an original sync id cannot be tied to a parent and are
                    // skipped, not deleted.
                    continue;
                }

                boolean result = mCalendarRepository.updateEventSyncMark(originalSyncId, mCalendarId, 1);

                if (!result) {
                    // We found an orphan, so handle below
                    orphanedExceptions.add(entity.getId());
                }
            } catch (Exception e) {
                LogTimber.tag(TAG).w("failed to update a calendar exception: %s, %s", originalSyncId, mCalendarIdString);
                LogTimber.wtf(e, "Exception occurred.\n");

                if (e instanceof IllegalArgumentException) {
                    // We found an orphan, so handle below
                    orphanedExceptions.add(entity.getId());
                }
            }
        }

        for (final long orphan : orphanedExceptions) {
            LogTimber.tag(TAG).w("Deleted orphaned exception: %d", orphan);
            // Orphans are deleted only after the loop, so the exception list being iterated is not
            // changed mid-scan.
            mCalendarRepository.deleteEventById(orphan);
        }
        orphanedExceptions.clear();

        mReconcileDeletedList.clear();
        mReconcileDirectDeletedList.clear();
        mDeletedIdList.clear();
        mUploadedIdList.clear();
        mPendingUpdatedIdList.clear();
        mSendCancelIdList.clear();
        mOutgoingMailList.clear();
        mMeetingResponseList.clear();

        return true;
    }

    @Override
    public void onCommandExecuted() {
        final List<EventWithSub> events = mCalendarRepository.getDirtyOrMarkedRecurrenceExceptionInCalendar(mCalendarId);

        ContentValues cidValues = new ContentValues();
        final String ownerEmail = mCalendarOwnerName;

        for (EventWithSub entity : events) {
            final EventEntity entityValues = entity.getEvent();
            final String organizerEmail = entityValues.getOrganizer();

            boolean selfOrganizer = organizerEmail != null && organizerEmail.equalsIgnoreCase(ownerEmail);
            if (selfOrganizer) {
                continue;
            }

            String userAttendeeStatus = null;
            long userAttendeeStatusId = -1;
            String extraText = null;
            boolean canSendMail = true;

            for (final ExtendedPropertiesEntity ep : entity.getExtendedProperties()) {
                final String key = ep.getName();
                final String propertyValue = ep.getValue();
                if ("userAttendeeStatus".equals(key)) {
                    userAttendeeStatus = propertyValue;
                    userAttendeeStatusId = ep.getId();
                } else if ("response_description".equals(key)) {
                    extraText = propertyValue;
                } else if ("do_not_send_mail".equals(key)) {
                    if ("1".equals(propertyValue)) {
                        canSendMail = false;
                    }
                }
            }

            if (TextUtils.isEmpty(extraText)) {
                extraText = "";
            }

            int currentStatus = entityValues.getSelfAttendeeStatus();
            int syncedStatus = Attendees.ATTENDEE_STATUS_NONE;

            try {
                if (userAttendeeStatus != null) {
                    syncedStatus = Integer.parseInt(userAttendeeStatus);
                }
            } catch (NumberFormatException e) { // Just in case of garbage from elsewhere
            }

            if (currentStatus != syncedStatus && currentStatus != Attendees.ATTENDEE_STATUS_NONE) {
                int messageFlag = 0;
                final long eventId = entityValues.getId();
                final String originalSyncId = entityValues.getOriginalSyncId();
                final String clientId = mCalendarRepository.getUidOriginalEvent(mCalendarId, originalSyncId);
                // The reply needs the parent's UID, found through the exception's original sync
                // id; without it the exception is skipped.
                if (TextUtils.isEmpty(clientId)) {
                    continue;
                }

                switch (currentStatus) {
                    case Attendees.ATTENDEE_STATUS_ACCEPTED:
                        messageFlag = 64;
                        break;
                    case Attendees.ATTENDEE_STATUS_DECLINED:
                        messageFlag = 128;
                        break;
                    case Attendees.ATTENDEE_STATUS_TENTATIVE:
                        messageFlag = 256;
                        break;
                }

                // Statuses other than accepted, declined or tentative leave the flag at 0, so
                // nothing is stored or queued for them.
                if (messageFlag != 0) {

                    cidValues.clear();

                    // An existing userAttendeeStatus row is updated in place; otherwise a new one
                    // is inserted for the exception.
                    if (userAttendeeStatusId >= 0) {
                        mCalendarRepository.updateExtendedProperties(Integer.toString(currentStatus), userAttendeeStatusId);
                    } else {
                        mCalendarRepository.insertExtendedProperties("userAttendeeStatus", Integer.toString(currentStatus), eventId);
                    }

                    if (canSendMail) {
                        MessageEntity msg = mCalendarRepository.createMessageForEventId(eventId, messageFlag, clientId, mAccount, null, extraText);
                        if (msg != null) {
                            LogTimber.tag(TAG).v("[%d] Queueing invitation reply to %s", eventId, msg.getTo());
                            mOutgoingMailList.add(new Pair(eventId, msg));
                        }
                    }

                    // Keyed by the exception's id but carrying its original sync id, so the
                    // response names the parent series.
                    mMeetingResponseList.put(eventId, new Pair(originalSyncId, messageFlag));
                }
            }
        }
    }

    @Override
    public List<AddElement> getAddItemList() {
        List<AddElement> addItems = Lists.newArrayList();
        try {
            final List<EventWithSub> events = mCalendarRepository.getDirtyOrMarkedTopLevelInCalendarNewEvent(mCalendarId);

            ContentValues cidValues = new ContentValues();
            boolean first = true;

            MessageLimitChecker limitChecker = new MessageLimitChecker("add", MAX_ITEM_PER_SYNC, MAX_SIZE_PER_SYNC, MAX_ATTACHMENT_COUNT_LIMIT_PER_SYNC);

            int totalUpSyncCount = 0;
            int syncItemCount = 0;
            List<Long> exceptionIdList = Lists.newArrayList();

            for (EventWithSub entity : events) {
                if (first) {
                    LogTimber.tag(TAG).v("Sending Calendar changes to the server");
                    first = false;
                }
                final EventEntity entityValues = entity.getEvent();
                String clientId = entityValues.getCustomUid();
                if (clientId == null) {
                    clientId = UUID.randomUUID().toString();
                }
                cidValues.clear();
                exceptionIdList.clear();
                ApplicationDataElement applicationDataElement = localChange(true, entity, clientId, entityValues, cidValues, exceptionIdList);
                if (applicationDataElement != null) {
                    LogTimber.debugLog("[Calendar-Local-Add] clientId: [%s], Data : %s", clientId, applicationDataElement);
                    // Every built item is counted, deferred ones included, so
                    // enableHasMoreItemSyncIfNeeded can see that candidates were left over.
                    totalUpSyncCount += 1;

                    // calculate limit body size.
                    final boolean limited = limitChecker.isMaximumReached(applicationDataElement);
                    if (limited) {
                        // An item that trips the limit while it is the only one counted is still
                        // sent alone, so one oversized event cannot block upsync forever.
                        if (limitChecker.getTotalCount() == 1) {
                            // size limit over even single one. apply upsync.
                            addItems.add(AddElement.createInstance(clientId, applicationDataElement));
                            syncItemCount += 1;
                        } else {
                            // reverse.
                            Long eventId = entityValues.getId();
                            // A deferred parent is taken out of the uploaded list. Its exceptions
                            // are also taken out unless the superclass supports separate child
                            // upsync, and both go to the pending list.
                            if (eventId != null) {
                                mUploadedIdList.remove(eventId);
                                if (!isSupportChildUpSyncItem() && !exceptionIdList.isEmpty()) {
                                    // Calendar engine 에서 child item 을 따로 관리하지 않으므로 전부 되돌려 다음 싱크 때 보내도록 합니다.
                                    mUploadedIdList.removeAll(exceptionIdList);
                                }
                                mPendingUpdatedIdList.add(eventId);

                                if(!exceptionIdList.isEmpty()) {
                                    mPendingUpdatedIdList.addAll(exceptionIdList);
                                }
                            }
                        }
                    } else {
                        addItems.add(AddElement.createInstance(clientId, applicationDataElement));
                        syncItemCount += 1;
                    }
                }
            }

            enableHasMoreItemSyncIfNeeded(limitChecker, totalUpSyncCount);

            // Counts only the items placed in the request, not the deferred ones.
            mAddUpSyncCount = syncItemCount;
        } catch (RemoteException e) {
            Log.e(TAG, "Could not read dirty events.");
        }

        return addItems;
    }

    @Override
    public List<ChangeElement> getChangeItemList() {
        List<ChangeElement> changeItems = Lists.newArrayList();
        try {
            final List<EventWithSub> events = mCalendarRepository.getDirtyOrMarkedTopLevelInCalendarChangeEvent(mCalendarId);
            ContentValues cidValues = new ContentValues();

            MessageLimitChecker limitChecker = new MessageLimitChecker("change", MAX_ITEM_PER_SYNC, MAX_SIZE_PER_SYNC, MAX_ATTACHMENT_COUNT_LIMIT_PER_SYNC);
            int syncItemCount = 0;

            int totalUpSyncCount = 0;
            List<Long> exceptionIdList = Lists.newArrayList();
            for (EventWithSub entity : events) {
                final EventEntity entityValues = entity.getEvent();

                // skip delete item.
                final String serverId = entityValues.getSyncId();
                final Integer syncFlag = entityValues.getSyncFlags();
                // Events whose sync flag is 1 or 2 are left out here.
                if (syncFlag != null && (syncFlag == 1 || syncFlag == 2)) {
                    continue;
                }

                String clientId = entityValues.getCustomUid();
                if (clientId == null) {
                    clientId = UUID.randomUUID().toString();
                }

                cidValues.clear();
                exceptionIdList.clear();
                ApplicationDataElement applicationDataElement = localChange(false, entity, clientId, entityValues, cidValues, exceptionIdList);
                if (applicationDataElement != null) {
                    LogTimber.debugLog("[Calendar-Local-Change] Data : %s", applicationDataElement);
                    totalUpSyncCount += 1;
                    // size check.
                    final boolean limited = limitChecker.isMaximumReached(applicationDataElement);
                    if (limited) {
                        if (limitChecker.getTotalCount() == 1) {
                            // single one. save it.
                            changeItems.add(ChangeElement.createInstance(new ServerId(serverId), applicationDataElement));
                            syncItemCount += 1;
                        } else {
                            // reverse.
                            Long eventId = entityValues.getId();
                            if (eventId != null) {
                                mUploadedIdList.remove(eventId);
                                if (!isSupportChildUpSyncItem() && !exceptionIdList.isEmpty()) {
                                    mUploadedIdList.removeAll(exceptionIdList);
                                }

                                mPendingUpdatedIdList.add(eventId);
                                if(!exceptionIdList.isEmpty()) {
                                    mPendingUpdatedIdList.addAll(exceptionIdList);
                                }
                            }
                        }
                    } else {
                        changeItems.add(ChangeElement.createInstance(new ServerId(serverId), applicationDataElement));
                        syncItemCount += 1;
                    }
                }
            }

            enableHasMoreItemSyncIfNeeded(limitChecker, totalUpSyncCount);
            mUpdateUpSyncCount= syncItemCount;
        } catch (RemoteException e) {
            Log.e(TAG, "Could not read dirty events.");
        }
        return changeItems;
    }

    @Override
    public List<DeleteElement> getDeleteItemList() {
        final List<DeleteElement> deleteItems = Lists.newArrayList();
        try {
            final String ownerEmail = mCalendarOwnerName;
            final List<EventWithSub> events = mCalendarRepository.getDirtyOrMarkedTopLevelInCalendarDeleteEvent(mCalendarId);
            int deletedItemCount = 0;

            for (EventWithSub entity : events) {
                final EventEntity entityValues = entity.getEvent();
                final String serverId = entityValues.getSyncId();
                final String reconcileId = entityValues.getReconcileId();
                final long eventId = entityValues.getId();
                final String organizerEmail = entityValues.getOrganizer();
                boolean selfOrganizer = organizerEmail != null && organizerEmail.equalsIgnoreCase(ownerEmail);
                String clientId = entityValues.getCustomUid();

                if (clientId == null) {
                    clientId = UUID.randomUUID().toString();
                }

                if (!TextUtils.isEmpty(serverId)) {
                    mDeletedIdList.add(eventId);
                    if (!TextUtils.isEmpty(reconcileId)) {
                        mReconcileDeletedList.add(reconcileId);
                    }

                    boolean canDeleteItem = true;

                    // Organizers are spared cancellations only for past meetings on protocol 14.1
                    // or lower; see isDoNotSendOrganizerCancelMail.
                    if (selfOrganizer) {
                        if (isDoNotSendOrganizerCancelMail(mHandler.getProtocolVersion(), entity, "Delete")) {
                            // noop..
                        } else {
                            LogTimber.tag(TAG).v("[%d] event deleted. send a cancel message to attendees.", eventId);
                            // prepare sending meeting canceled messages to attendees.
                            mSendCancelIdList.add(eventId);
                        }
                    } else {
                        if (isDoNotSendMailEnabled(entity, "Delete")) {
                            // noop..
                        } else {
                            // user delete the event. send a decline e-mail to the organizer.
                            sendDeclinedEmail(entity, clientId);
                            mMeetingResponseList.put(eventId, new Pair(serverId, 128));
                            LogTimber.tag(TAG).v("[%d] Queueing MeetingResponse <%s, decline>", eventId, serverId);

                            // isCanMeetingDelete is false in this class, so after queuing a
                            // decline the flag passed to createDeleteElement is false.
                            if (!isCanMeetingDelete()) {
                                canDeleteItem = false;
                            }
                        }
                    }

                    // The subclass decides whether a delete goes out. Whenever it returns
                    // non-null, the list receives a DeleteElement for the server id and the count
                    // is raised.
                    final DeleteElement item = createDeleteElement(serverId, canDeleteItem);
                    if (item != null) {
                        deleteItems.add(DeleteElement.createInstance(new ServerId(serverId)));
                        deletedItemCount += 1;
                    }

                    List<EventWithSub> exEntities = mCalendarRepository.getOriginalEventAndCalendar(mCalendarId, serverId);
                    for (EventWithSub exEntity : exEntities) {
                        EventEntity subValue = exEntity.getEvent();
                        long subEventId = subValue.getId();
                        String subReconcileId = subValue.getReconcileId();

                        int extraAction = 0;
                        if (subValue.getExtraUserAction() != null) {
                            extraAction = Integer.parseInt(subValue.getExtraUserAction());
                        }
                        ExchangeCalendarContract.Events.ExtraAction extraUserAction = ExchangeCalendarContract.Events.ExtraAction.of(extraAction);

                        // Queue a cancellation notice for the exception if we're the organizer
                        if (selfOrganizer && extraUserAction != ExchangeCalendarContract.Events.ExtraAction.DontSendMail &&
                                !isDoNotSendOrganizerCancelMail(mHandler.getProtocolVersion(), exEntity, "Delete/Exception")) {
                            MessageEntity msg = mCalendarRepository.createMessageForEntity(exEntity, 32,
                                    true, clientId, mAccount);
                            if (msg != null) {
                                LogTimber.tag(TAG).v("[%d] Queueing exception meeting(canceled) to %s", subEventId, msg.getTo());
                                mOutgoingMailList.add(new Pair(subEventId, msg));
                            }
                        }
                        mDeletedIdList.add(subEventId);
                        if (!TextUtils.isEmpty(subReconcileId)) {
                            mReconcileDirectDeletedList.add(subReconcileId);
                        }
                    }
                }
            }
            mDeleteUpSyncCount = deletedItemCount;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not read dirty events.");
        }

        return deleteItems;
    }

    /**
     * Overridable switch read when an invitee deletes a meeting; this class always returns false.
     */
    protected boolean isCanMeetingDelete() {
        return false;
    }

    @Override
    public List<DeleteAndAddItem> getDeleteAndAddItemList() {
        // none deleteAnAdd type.
        return null;
    }

    /**
     * Builds the upload data for one event, with its exceptions on existing events, and queues the
     * related mails and responses. It returns null for upsync-prohibited events (marked uploaded),
     * events lacking a start, an end or duration, or an organizer, events already deleted on the
     * server side, and whenever the subclass builds no properties.
     */
    public ApplicationDataElement localChange(boolean newEvent, EventWithSub entity, final String clientId,
                                              final EventEntity cValues, ContentValues cidValues, final List<Long> uploadExceptionIdList) throws RemoteException {
        String serverId = cValues.getSyncId();

        List<ExtendedPropertiesEntity> subValues = entity.getExtendedProperties();
        for (ExtendedPropertiesEntity subValue : subValues) {
            if ("upsyncProhibited".equals(subValue.getName())) {
                final String value = subValue.getValue();
                if ("1".equals(value)) {
                    // Mark the upsync prohibited value as uploaded so we skip this Event
                    mUploadedIdList.add(cValues.getId());
                    return null;
                }
            }
        }

        final long eventId;
        final String ownerEmail = mCalendarOwnerName;
        final String organizerEmail = cValues.getOrganizer();
        boolean selfOrganizer = organizerEmail != null && organizerEmail.equalsIgnoreCase(ownerEmail);

        if ((cValues.getDtStart() == null) ||
                ((cValues.getDuration() == null) && (cValues.getDtEnd() == null)) ||
                (organizerEmail == null)) {
            return null;
        } else {
            if (serverId == null) {
                eventId = cValues.getId();
                LogTimber.tag(TAG).v("Creating new event with clientId: %s", clientId);
                // A new event gets its client id written to the row before any data is built, so a
                // later response carrying that client id can be matched.
                mCalendarRepository.updateCid(eventId, clientId);
            } else {

                // getDeleted is unboxed, so a synced event must have a deleted value.
                if (cValues.getDeleted().intValue() == 1) {
                    return null;
                } else {
                    LogTimber.tag(TAG).v("Upsync change to event with serverId: %s", serverId);
                }

                eventId = cValues.getId();
            }

            final EventContentValues values = new EventContentValues();
            final ArrayList<ContentValues> attendees = new ArrayList<ContentValues>();
            boolean allDay = false;
            if (cValues.getAllDay() != null) {
                allDay = (cValues.getAllDay().intValue() == 1);
            }

            // Parent values are built first because the exceptions need to know whether the parent
            // sent a reminder.
            sendEvent(entity, clientId, values, attendees, false, false);

            final ArrayList<EventContentValues> exceptions = new ArrayList<EventContentValues>();

            boolean eventDirty = false;
            if (cValues.getDirty() != null) {
                eventDirty = cValues.getDirty() >= 1;
            }

            long phoneFlags = 0;
            if (cValues.getFlags() != null) {
                phoneFlags = cValues.getFlags().intValue();
            }

            int flag;
            // send event extra property for old event.
            if (serverId != null) {
                EventEntity exValues;
                List<EventWithSub> exEntities = mCalendarRepository.getOriginalEventAndCalendar(mCalendarId, serverId);

                // True only when a REMINDER value is present and readable as a long, which
                // sendEvent sets only in Exchange-method mode.
                boolean hasParentReminder  = values.containsKey(Columns.REMINDER) && values.getAsLong(Columns.REMINDER) != null;
                for (EventWithSub exEntity : exEntities) {
                    final EventContentValues exception = new EventContentValues();
                    sendEvent(exEntity, null /* no uid for exceptions */, exception, null /* no attendees */,
                            hasParentReminder , allDay);
                    exValues = exEntity.getEvent();
                    long exEventId = exValues.getId();
                    exception.put(Columns.ORIGINAL_SERVER_ID, serverId);
                    exception.put(Columns.EXCEPTION_SYNC_ID, exValues.getSyncId());
                    exception.put(Columns.EVENT_ID, exEventId);

                    boolean exDirty = false;
                    if (exValues.getDirty() != null) {
                        exDirty = exValues.getDirty() >= 1;
                    }

                    // DIRTY and DECLINE_RESPONSE tell the subclass exception builder whether this
                    // exception changed and whether a decline was queued for it.
                    exception.put(Columns.DIRTY, exDirty);
                    exception.put(Columns.DECLINE_RESPONSE, false);
                    if (exDirty) {
                        // The exception entity is replaced by the result of addSubValue(entity)
                        // before any message is built from it.
                        exEntity = exEntity.addSubValue(entity);

                        long exDeleted = 0;
                        if (exValues.getDeleted() != null) {
                            exDeleted = exValues.getDeleted().intValue();
                        }

                        long exStatus = 0;
                        if (exValues.getStatus() != null) {
                            exStatus = exValues.getStatus();
                        }

                        // If this exception is now deleted or canceled, send a cancellation.
                        if (exDeleted == 1 || exStatus == CalendarContract.Events.STATUS_CANCELED) {
                            flag = 32;
                            if (!selfOrganizer) {
                                exValues.setOrganizer(cValues.getOrganizer());

                                if (isDoNotSendMailEnabled(exEntity, "Change")) {
                                    // noop..
                                } else {
                                    LogTimber.tag(TAG).v("exception deleted or canceled. send a Decline mail to organizer.");
                                    sendDeclinedEmail(exEntity, clientId);
                                    exception.put(Columns.DECLINE_RESPONSE, true);
                                }
                            }
                        } else {
                            // send a update.
                            flag = 16;
                        }

                        // An exception with no sync id gets one built as serverId + "_" + its
                        // exception start time. For all-day events on accounts where
                        // isGmailProtocolType() is true, only the first 8 characters of that time
                        // are used.
                        if (TextUtils.isEmpty(exValues.getSyncId())) {
                            String exceptionTime = exception.getAsString(Columns.EXCEPTION_START_TIME);
                            if (!TextUtils.isEmpty(exceptionTime)) {
                                if (mAccount.isGmailProtocolType() && allDay) {
                                    exceptionTime = exceptionTime.substring(0, 8);
                                }
                                String exSyncId = serverId + "_" + exceptionTime;
                                mCalendarRepository.updateSyncId(exEventId, exSyncId);
                            }
                        }

                        Integer availability = exValues.getAvailability();
                        if (availability != null) {
                            exception.put(Columns.BUSY_STATUS, CalendarUtils.availabilityToCalBusyStatus(availability));
                        }
                        // Dirty exception ids go to the uploaded list and to the caller's list, so
                        // a deferred parent can pull them back out.
                        mUploadedIdList.add(exEventId);
                        uploadExceptionIdList.add(exEventId);

                        if (exValues.getEventLocation() != null) {
                            cValues.setEventLocation(exValues.getEventLocation());
                        }

                        // Send a message to each attendee of this exception
                        if (selfOrganizer) {
                            boolean canSendMail = true;
                            if (flag == 32) {
                                if (isDoNotSendOrganizerCancelMail(mHandler.getProtocolVersion(), exEntity, "Change/Exception")) {
                                    canSendMail = false;
                                }
                            }

                            int extraAction = 0;
                            if (exValues.getExtraUserAction() != null) {
                                extraAction = Integer.parseInt(exValues.getExtraUserAction());
                            }
                            ExchangeCalendarContract.Events.ExtraAction extraUserAction = ExchangeCalendarContract.Events.ExtraAction.of(extraAction);

                            if (canSendMail && extraUserAction != ExchangeCalendarContract.Events.ExtraAction.DontSendMail) {
                                MessageEntity msg = mCalendarRepository.createMessageForEntity(exEntity, flag,
                                        true, clientId, mAccount);
                                if (msg != null) {
                                    LogTimber.tag(TAG).v("[%d] Queueing exception update(#0) to %s",
                                            exEventId, msg.getTo());
                                    mOutgoingMailList.add(new Pair(exEventId, msg));
                                }
                            }
                        }
                    } else {
                        // If the parent event is dirty and we're the organizer, send the exception update
                        int extraAction = 0;
                        if (exValues.getExtraUserAction() != null) {
                            extraAction = Integer.parseInt(exValues.getExtraUserAction());
                        }
                        ExchangeCalendarContract.Events.ExtraAction extraUserAction = ExchangeCalendarContract.Events.ExtraAction.of(extraAction);

                        // A clean exception still gets an update, flag 16, when the owner
                        // organizes and the parent itself is dirty.
                        if (eventDirty && selfOrganizer && extraUserAction != ExchangeCalendarContract.Events.ExtraAction.DontSendMail) {
                            MessageEntity msg = mCalendarRepository.createMessageForEntity(exEntity,
                                    16,
                                    true, clientId, mAccount);

                            if (msg != null) {
                                LogTimber.tag(TAG).v("[%d] Queueing exception update(#1) to %s", exEventId, msg.getTo());
                                mOutgoingMailList.add(new Pair(exEventId, msg));
                            }
                        }
                    }
                    exceptions.add(exception);

                } //for
            }

            // The parent is marked uploaded only after all its exceptions were handled.
            mUploadedIdList.add(eventId);

            AttendeesElement attendeesElement = null;
            if (attendees != null && !attendees.isEmpty()) {
                AttendeeElement[] attendeeElements = new AttendeeElement[attendees.size()];
                int i = 0;
                for (ContentValues attendee : attendees) {
                    attendeeElements[i++] = createAttendeeElement(attendee);
                }
                attendeesElement = AttendeesElement.createInstance(attendeeElements);
            }

            ExceptionsElement exceptionsElement = null;
            if (exceptions != null && !exceptions.isEmpty()) {
                ExceptionElement[] exceptionElements = new ExceptionElement[exceptions.size()];
                int i = 0;
                for(EventContentValues item : exceptions) {
                    exceptionElements[i++] = createExceptionElement(item);
                }

                exceptionsElement = ExceptionsElement.createInstance(exceptionElements);
            }

            // Find any extended properties with attendee List
            String originalAttendeeString = null;
            String userAttendeeStatus = null;
            long exPropertiesAttendeeId = -1;
            long exPropertiesStatusId = -1;
            String extraText = null;
            boolean canSendMail = true;
            boolean proposedTimeChanged = false;

            CategoriesElement categories = null;
            String categoriesValue = values.getAsString(Columns.CATEGORIES);
            List<CategoryElement> categoryElements = Lists.newArrayList();
            if(!TextUtils.isEmpty(categoriesValue)) {
                final List<String> catArray = mCategoryRepo.buildCategories(mAccount.getId(), categoriesValue);
                for(String catString : catArray) {
                    categoryElements.add(CategoryElement.createInstance(catString));
                }
            }
            // Category index strings are expanded to names. An empty element is sent anyway,
            // except for protocol 2.5 or lower, where no categories element is sent at all.
            categories = CategoriesElement.createInstance(categoryElements.toArray(new CategoryElement[0]));

            if(categoryElements.isEmpty() && mHandler.getProtocolVersion() <= 2.5) {
                categories = null;
            }

            // One pass over the extended properties collects the saved attendee list, the stored
            // self status with their row ids, the response text, the do-not-send flag and whether
            // a proposed time exists.
            for (final ExtendedPropertiesEntity ep : entity.getExtendedProperties()) {
                final String key = ep.getName();
                final String val = ep.getValue();
                long rowId = ep.getId();

                if ("attendees".equals(key)) {
                    originalAttendeeString = val;
                    exPropertiesAttendeeId = rowId;
                } else if ("userAttendeeStatus".equals(key)) {
                    userAttendeeStatus = val;
                    exPropertiesStatusId = rowId;
                } else if ("response_description".equals(key)) {
                    extraText = val;
                } else if ("do_not_send_mail".equals(key)) {
                    if ("1".equals(val)) {
                        canSendMail = false;
                    }
                } else if ("proposed_start_time".equals(key)) {
                    proposedTimeChanged = true;
                } else if ("proposed_end_time".equals(key)) {
                    proposedTimeChanged = true;
                }
            }

            if (TextUtils.isEmpty(extraText)) {
                extraText = "";
            }

            int extraAction = 0;
            if (cValues.getExtraUserAction() != null) {
                extraAction = Integer.parseInt(cValues.getExtraUserAction());
            }

            long dirty = 0;
            if (cValues.getDirty() != null) {
                dirty = cValues.getDirty();
            }

            ExchangeCalendarContract.Events.ExtraAction extraUserAction = ExchangeCalendarContract.Events.ExtraAction.of(extraAction);

            // The organizer can send a meeting request (or update) to add attendees
            if (selfOrganizer && dirty >= 1 && extraUserAction != ExchangeCalendarContract.Events.ExtraAction.DontSendMail) {
                MessageEntity msg = mCalendarRepository.createMessageForEventId(
                        eventId, 16, clientId, mAccount);
                if (msg != null) {
                    LogTimber.tag(TAG).v("[%d] Queueing invitation to %s at head",
                            eventId, msg.getTo());
                    mOutgoingMailList.addFirst(new Pair(eventId, msg));
                }

                // And send cancellations to each of the attendees that has been removed
                ArrayList<String> removedList = new ArrayList<String>();
                if (originalAttendeeString != null) {
                    StringTokenizer st = new StringTokenizer(originalAttendeeString, ATTENDEE_TOKENIZER_DELIMITER);
                    while (st.hasMoreTokens()) {
                        removedList.add(st.nextToken());
                    }
                }
                StringBuilder newTokenizedAttendees = new StringBuilder();
                List<AttendeeEntity> subAttendees = entity.getAttendeeList();
                for (AttendeeEntity subAttendee : subAttendees) {
                    String attendeeEmail = subAttendee.getAttendeeEmail();
                    // removes one exact, case-sensitive match per current attendee, so a change in
                    // letter case counts as a removal.
                    removedList.remove(attendeeEmail);
                    newTokenizedAttendees.append(attendeeEmail);
                    newTokenizedAttendees.append(ATTENDEE_TOKENIZER_DELIMITER);
                }

                ContentValues exValues = new ContentValues();
                if(originalAttendeeString != null) {
                    mCalendarRepository.updateExtendedProperties(newTokenizedAttendees.toString(), exPropertiesAttendeeId);
                } else {
                    mCalendarRepository.insertExtendedProperties("attendees", newTokenizedAttendees.toString(), eventId);
                }


                for (String removedAttendeeEmail : removedList) {
                    msg = mCalendarRepository.createMessageForEventId(
                            eventId, 32,
                            clientId, mAccount, removedAttendeeEmail, null);
                    if (msg != null) {
                        LogTimber.tag(TAG).v("[%d] Queueing cancellation to removed attendee %s", eventId, msg.getTo());
                        mOutgoingMailList.add(new Pair(eventId, msg));
                    }
                }

            } else if(!selfOrganizer) {
                int currentStatus = cValues.getSelfAttendeeStatus();
                int syncedStatus = Attendees.ATTENDEE_STATUS_NONE;

                try {
                    // Just in case of garbage from elsewhere
                    if (userAttendeeStatus != null) {
                        syncedStatus = Integer.parseInt(userAttendeeStatus);
                    }
                } catch (NumberFormatException ignored) {
                }

                // A reply is sent when our status differs from the saved userAttendeeStatus,
                // or when a response text or proposed time exists.
                boolean hasAttendeeResponse = !TextUtils.isEmpty(extraText) || proposedTimeChanged;
                if ((currentStatus != syncedStatus || hasAttendeeResponse)
                        && currentStatus != Attendees.ATTENDEE_STATUS_NONE) {
                    int messageFlag = 0;


                    switch (currentStatus) {
                        case Attendees.ATTENDEE_STATUS_ACCEPTED:
                            messageFlag = 64;
                            break;
                        case Attendees.ATTENDEE_STATUS_DECLINED:
                            messageFlag = 128;
                            break;
                        case Attendees.ATTENDEE_STATUS_TENTATIVE:
                            messageFlag = 256;
                            break;
                    }

                    if (messageFlag != 0 && exPropertiesStatusId >= 0) {
                        mCalendarRepository.updateExtendedProperties(Integer.toString(currentStatus), exPropertiesStatusId);
                        if (canSendMail) {
                            MessageEntity msg = mCalendarRepository.createMessageForEventId(
                                    eventId, messageFlag, clientId, mAccount, null, extraText);
                            if (msg != null) {
                                LogTimber.tag(TAG).v("[%d] local changed. Queueing invitation reply to %s", eventId, msg.getTo());
                                // We queue this up to send when the sync is complete
                                mOutgoingMailList.add(new Pair(eventId, msg));
                            }
                        }
                        LogTimber.tag(TAG).v("[%d] local changed. Queueing MeetingResponse <%s, %d>", eventId, serverId, messageFlag);
                        mMeetingResponseList.put(eventId, new Pair(serverId, messageFlag));
                    }
                }
            }

            // Bit 1 of the row's flags is passed to the subclass as attendeeEmpty.
            boolean attendeeEmpty = (phoneFlags & 1) != 0;

            // Attachments are built by the subclass from the add-or-change mode and the event id.
            AttachmentsElement attachmentsElement = createAttachmentElement(newEvent, eventId);

            ApplicationDataElement.CalendarProperties applicationData = createCalendarProperties(values, attendeesElement,
                    attendeeEmpty, categories, exceptionsElement, eventDirty);
            if (applicationData == null) {
                return null;
            }

            EasLocalChange changeFlags = new EasLocalChange(values.getAsInteger(Columns.LOCAL_CHANGE_FLAGS));

            // For an existing event on ActiveSync with protocol 16 or later, a reminder-only local
            // change replaces the properties with a reminder-only set and drops the body.
            // Otherwise a missing body is sent as " " with type "1".
            boolean supportFlexible = mHandler != null && mHandler.getProtocolType() == ProtocolType.ActiveSync;
            String body = Strings.getStingIfEmpty(values.getAsString(Columns.BODY), " ");
            String bodyType = Strings.getStingIfEmpty(values.getAsString(Columns.BODY_TYPE), String.valueOf(1));

            if (!newEvent && changeFlags.isOnlyReminderChanged() && supportFlexible && isProtocolVersionV16Over()) {
                body = null;
                bodyType = null;

                String reminder = values.getAsString(Columns.REMINDER);
                applicationData = ApplicationDataElement.CalendarProperties.createInstanceOnlyReminder(reminder);
            }

            return ApplicationDataElement.createInstance(applicationData, body, bodyType, attachmentsElement);
        }
    }

    /**
     * Checks whether sending mail is disabled for the entity, either by the sync_data5 value
     * "do_not_send_mail" or by the "do_not_send_mail" extended property set to "1".
     * @param entity
     * @param subTag
     * @return true if mail should not be sent
     */
    protected boolean isDoNotSendMailEnabled(final EventWithSub entity, final String subTag) {
        // A null entity never blocks mail. Either marker is enough: the sync data value or a
        // "do_not_send_mail" property equal to "1".
        if (entity != null) {
            final EventEntity entityValues = entity.getEvent();
            if (entityValues != null) {
                final String value = entityValues.getSyncData5();

                if ("do_not_send_mail".equals(value)) {
                    LogTimber.tag(TAG).v("[%s] 'Do not send mail' found at sync_data5", subTag);
                    return true;
                }
            }

            for (ExtendedPropertiesEntity ep : entity.getExtendedProperties()) {
                final String name = ep.getName();
                final String value = ep.getValue();

                if (name != null && name.equals("do_not_send_mail")) {
                    if ("1".equals(value)) {
                        LogTimber.tag(TAG).v("[%s] 'Do not send mail' found at extended properties", subTag);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @param protocolVersion
     * @param entity
     * @return true if don't send mail enabled (=past event) for organizers' cancel mail.
     */
    private boolean isDoNotSendOrganizerCancelMail(double protocolVersion, EventWithSub entity, String subTag) {
        // Above 14.1 this never suppresses organizer cancellations. Otherwise a non-empty response
        // description also allows sending. A single event is suppressed when its end falls before
        // today, and a recurring one when the recurrence manager finds no occurrence today or
        // later. getDtEnd is unboxed for single events, so they must have an end.
        if (protocolVersion > 14.1) {
            return false;
        }

        if (entity != null) {
            LogTimber.tag(TAG).v("[%s] Entity: %s", subTag, entity);
            for (ExtendedPropertiesEntity ep : entity.getExtendedProperties()) {
                final String name = ep.getName();
                final String value = ep.getValue();
                if (name != null && name.equals("response_description")) {
                    if (!TextUtils.isEmpty(value)) {
                        LogTimber.tag(TAG).v("[%s] response description found at extended properties", subTag);
                        return false;
                    }
                }
            }

            final EventEntity entityValues = entity.getEvent();
            final boolean isEventRecurring = !TextUtils.isEmpty(entityValues.getRrule());

            if (!isEventRecurring) {
                // Single event
                final long dtEnd = entityValues.getDtEnd();
                final boolean isPast = CalendarUtils.isEventIsBeforeToday(dtEnd);
                if (isPast) {
                    LogTimber.tag(TAG).v("[%s] it's past meeting. dtEnd=%d", subTag, dtEnd);
                    return true;
                }
            } else {
                // Event recurrence
                final String rrule = entityValues.getRrule();
                final long dtStart = entityValues.getDtStart();
                final long durationMilliseconds = getDurationValue(entityValues.getDuration());
                final boolean existTodayNextOccurrence = mRecurrenceManager.existTodayNextOccurrenceTime(rrule, dtStart, durationMilliseconds);
                LogTimber.tag(TAG).v("[%s] Recurrence check: dtStart=%d, duration=%d -> returns %b", subTag, dtStart, durationMilliseconds, existTodayNextOccurrence);
                if (!existTodayNextOccurrence) {
                    LogTimber.tag(TAG).v("[%s] it's past meeting series. rrule=%s, dtStart=%d, duration=%d", subTag, rrule, dtStart, durationMilliseconds);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parse failures are logged and give a duration of 0.
     */
    private long getDurationValue(String durationString) {
        try {
            return mCalendarRepository.getDuration(durationString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void wipeAll() {
        // delete attachment files. we need a account id.
        mAttachmentRepository.deleteCalendarAttachmentFiles(mAccount.getId());

        wipeAll(mContext, mAccount.getId(), mEmailAddress, mAccount.getAccountManagerType(), CalendarWipeOption.createActiveSyncOption());
    }

    @Override
    public void wipe() {
        // delete attachment files
        mAttachmentRepository.deleteCalendarMailboxAttachmentFiles(mContext, mAccount.getId(), mMailbox.getId());
        mCalendarRepository.deleteEventByCalendarId(mMailbox, mCalendarId);
    }

    public void wipeAll(Context context, long accountId, String email, String accountType, CalendarWipeOption wipeOption) {
        // An account id of -1 makes the wipe do nothing.
        if(accountId != -1) {
            mCalendarRepository.wipeAll(accountId, email, accountType, wipeOption);
        }
    }

    /**
     * Collects RRULE, EXRULE, RDATE and EXDATE values in that order, only for keys present, and
     * returns null rather than an empty list when there are none.
     */
    protected List<String> createRecurrences(final EventContentValues values) {
        List<String> recurrences = Lists.newArrayList();

        if (values.containsKey(Columns.RRULE)) {
            recurrences.add(values.getAsString(Columns.RRULE));
        }

        if (values.containsKey(Columns.EXRULE)) {
            recurrences.add(values.getAsString(Columns.EXRULE));
        }

        if (values.containsKey(Columns.RDATE)) {
            recurrences.add(values.getAsString(Columns.RDATE));
        }

        if (values.containsKey(Columns.EXDATE)) {
            recurrences.add(values.getAsString(Columns.EXDATE));
        }

        if (recurrences.isEmpty()) {
            return null;
        }
        return recurrences;
    }

    /**
     * Read in addEvent; with false, conference data is parsed from the body only when the event
     * has no extra info.
     */
    protected boolean isSupportOnlineMeeting() {
        return false;
    }
}
