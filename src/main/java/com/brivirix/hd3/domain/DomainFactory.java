package com.brivirix.hd3.domain;

import android.content.Context;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.AiIntelligenceController;
import com.brivirix.hd3.domain.manager.AppBackupManager;
import com.brivirix.hd3.domain.manager.AppChangeNotifier;
import com.brivirix.hd3.domain.manager.AppNotificationManager;
import com.brivirix.hd3.domain.manager.BitmapManager;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.ContactNameSplitter;
import com.brivirix.hd3.domain.manager.CrashReportManager;
import com.brivirix.hd3.domain.manager.EWSManager;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManagerKt;
import com.brivirix.hd3.domain.manager.IRMManager;
import com.brivirix.hd3.domain.manager.JobWorkerManager;
import com.brivirix.hd3.domain.manager.LicenseManager;
import com.brivirix.hd3.domain.manager.NFALManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.OnlineMeetingManager;
import com.brivirix.hd3.domain.manager.RecurrenceManager;
import com.brivirix.hd3.domain.manager.SMIMEManager;
import com.brivirix.hd3.domain.manager.StringManager;
import com.brivirix.hd3.domain.manager.SyncServiceManager;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.model.LoadHtmlBodyContent;
import com.brivirix.hd3.domain.platform.IRfc822Output;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.AppItemRepository;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.ClassificationRepository;
import com.brivirix.hd3.domain.repository.ContactsRepository;
import com.brivirix.hd3.domain.repository.EWSRepository;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageMoveRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.MessageStateChangeRepository;
import com.brivirix.hd3.domain.repository.NotesRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;
import com.brivirix.hd3.domain.repository.Rfc822Output;
import com.brivirix.hd3.domain.repository.SignatureRepository;
import com.brivirix.hd3.domain.repository.SuggestRepository;
import com.brivirix.hd3.domain.repository.SyncStateRepository;
import com.brivirix.hd3.domain.repository.TasksRepository;

/**
 * The one object through which the engine reaches the repositories and managers. Each is created on
 * first use and the same instance is handed out afterwards.
 */
public class DomainFactory {
    private final Context mContext;

    private AccountRepository mAccountRepository;
    private AppItemRepository mAppItemRepository;
    private AttachmentRepository mAttachmentRepository;
    private CalendarRepository mCalendarRepository;
    private CalendarRepository mOnlineCalendarRepository;
    private CategoryRepository mCategoryRepository;
    private ClassificationRepository mClassificationRepository;
    private ContactsRepository mContactsRepository;
    private EWSRepository mEWSRepository;
    private EasCommandRepository mEasCommandRepository;
    private HostAuthRepository mHostAuthRepository;
    private MailboxRepository mMailboxRepository;
    private MessageMoveRepository mMessageMoveRepository;
    private MessageRepository mMessageRepository;
    private MessageStateChangeRepository mMessageStateChangeRepository;
    private NotesRepository mNotesRepository;
    private PolicyRepository mPolicyRepository;
    private SignatureRepository mSignatureRepository;
    private SuggestRepository mSuggestRepository;
    private SyncStateRepository mSyncStateRepository;
    private TasksRepository mTasksRepository;

    private AiIntelligenceController mAiIntelligenceController;
    private AppChangeNotifier mAppChangeNotifier;
    private AppBackupManager mBackupManager;
    private BitmapManager mBitmapManager;
    private ComplianceManager mComplianceManager;
    private CrashReportManager mCrashReportManager;
    private EnvironmentManager mEnvManager;
    private EWSManager mEWSManager;
    private FileManager mFileManager;
    private IRMManager mIRMManager;
    private JobWorkerManager mJobWorkerManager;
    private LicenseManager mLicenseManager;
    private NetworkManager mNetworkManager;
    private NFALManager mNFALManager;
    private AppNotificationManager mNotificationManager;
    private OnlineMeetingManager mOnlineMeetingManager;
    private RecurrenceManager mRecurrenceManager;
    private SMIMEManager mSMIMEManager;
    private StringManager mStringManager;
    private SyncServiceManager mSyncServiceManager;
    private UserAgentManager mUserAgentManager;
    private Vendor mVendor;

    public DomainFactory(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    // ---- repositories

    public synchronized AccountRepository getAccountRepository() {
        if (mAccountRepository == null) {
            mAccountRepository = new AccountRepository(getHostAuthRepository());
        }
        return mAccountRepository;
    }

    public synchronized AppItemRepository getAppItemRepository() {
        if (mAppItemRepository == null) {
            mAppItemRepository = new AppItemRepository();
        }
        return mAppItemRepository;
    }

    public synchronized AttachmentRepository getAttachmentRepository() {
        if (mAttachmentRepository == null) {
            mAttachmentRepository = new AttachmentRepository(mContext, getFileManager());
        }
        return mAttachmentRepository;
    }

    public synchronized CalendarRepository getCalendarRepository() {
        if (mCalendarRepository == null) {
            mCalendarRepository = new CalendarRepository(this, 1L);
        }
        return mCalendarRepository;
    }

    public synchronized CalendarRepository getOnlineCalendarRepository() {
        if (mOnlineCalendarRepository == null) {
            mOnlineCalendarRepository = new CalendarRepository(this, 1L << 40);
        }
        return mOnlineCalendarRepository;
    }

    public synchronized CategoryRepository getCategoryRepository() {
        if (mCategoryRepository == null) {
            mCategoryRepository = new CategoryRepository();
        }
        return mCategoryRepository;
    }

    public synchronized ClassificationRepository getOrCreateClassificationRepository(boolean reload) {
        if (mClassificationRepository == null || reload) {
            mClassificationRepository = new ClassificationRepository();
        }
        return mClassificationRepository;
    }

    public synchronized ContactsRepository getContactsRepository() {
        if (mContactsRepository == null) {
            mContactsRepository = new ContactsRepository(getSyncStateRepository(), getMailboxRepository());
        }
        return mContactsRepository;
    }

    public synchronized EWSRepository getEWSRepository() {
        if (mEWSRepository == null) {
            mEWSRepository = new EWSRepository(this);
        }
        return mEWSRepository;
    }

    public synchronized EasCommandRepository getEasCommandRepository() {
        if (mEasCommandRepository == null) {
            mEasCommandRepository = new EasCommandRepository();
        }
        return mEasCommandRepository;
    }

    public synchronized HostAuthRepository getHostAuthRepository() {
        if (mHostAuthRepository == null) {
            mHostAuthRepository = new HostAuthRepository();
        }
        return mHostAuthRepository;
    }

    public synchronized MailboxRepository getMailboxRepository() {
        if (mMailboxRepository == null) {
            mMailboxRepository = new MailboxRepository();
        }
        return mMailboxRepository;
    }

    public synchronized MessageMoveRepository getMessageMoveRepository() {
        if (mMessageMoveRepository == null) {
            mMessageMoveRepository = new MessageMoveRepository();
        }
        return mMessageMoveRepository;
    }

    public synchronized MessageRepository getMessageRepository() {
        if (mMessageRepository == null) {
            mMessageRepository = new MessageRepository(this);
        }
        return mMessageRepository;
    }

    public synchronized MessageStateChangeRepository getMessageStateChangeRepository() {
        if (mMessageStateChangeRepository == null) {
            mMessageStateChangeRepository = new MessageStateChangeRepository(getMessageRepository());
        }
        return mMessageStateChangeRepository;
    }

    public synchronized NotesRepository getNotesRepository() {
        if (mNotesRepository == null) {
            mNotesRepository = new NotesRepository(getSyncStateRepository(), getMailboxRepository());
        }
        return mNotesRepository;
    }

    public synchronized PolicyRepository getPolicyRepository() {
        if (mPolicyRepository == null) {
            mPolicyRepository = new PolicyRepository();
        }
        return mPolicyRepository;
    }

    public synchronized SignatureRepository getSignatureRepository() {
        if (mSignatureRepository == null) {
            mSignatureRepository = new SignatureRepository();
        }
        return mSignatureRepository;
    }

    public synchronized SuggestRepository getSuggestRepository() {
        if (mSuggestRepository == null) {
            mSuggestRepository = new SuggestRepository();
        }
        return mSuggestRepository;
    }

    public synchronized SyncStateRepository getSyncStateRepository() {
        if (mSyncStateRepository == null) {
            mSyncStateRepository = new SyncStateRepository();
        }
        return mSyncStateRepository;
    }

    public synchronized TasksRepository getTasksRepository() {
        if (mTasksRepository == null) {
            mTasksRepository = new TasksRepository(getSyncStateRepository(), getMailboxRepository());
        }
        return mTasksRepository;
    }

    // ---- managers

    public synchronized AiIntelligenceController getAiIntelligenceController() {
        if (mAiIntelligenceController == null) {
            mAiIntelligenceController = new AiIntelligenceController();
        }
        return mAiIntelligenceController;
    }

    public synchronized AppChangeNotifier getAppChangeNotifier() {
        if (mAppChangeNotifier == null) {
            mAppChangeNotifier = new AppChangeNotifier(mContext);
        }
        return mAppChangeNotifier;
    }

    public synchronized AppBackupManager getBackupManager() {
        if (mBackupManager == null) {
            mBackupManager = new AppBackupManager();
        }
        return mBackupManager;
    }

    public synchronized BitmapManager getBitmapManager() {
        if (mBitmapManager == null) {
            mBitmapManager = new BitmapManager();
        }
        return mBitmapManager;
    }

    public synchronized ComplianceManager getComplianceManager() {
        if (mComplianceManager == null) {
            mComplianceManager = new ComplianceManager();
        }
        return mComplianceManager;
    }

    public synchronized CrashReportManager getCrashReportManager() {
        if (mCrashReportManager == null) {
            mCrashReportManager = new CrashReportManager();
        }
        return mCrashReportManager;
    }

    public synchronized EnvironmentManager getEnvManager() {
        if (mEnvManager == null) {
            mEnvManager = new EnvironmentManager(mContext);
        }
        return mEnvManager;
    }

    public synchronized EWSManager getEWSManager() {
        if (mEWSManager == null) {
            mEWSManager = new EWSManager();
        }
        return mEWSManager;
    }

    public synchronized FileManager getFileManager() {
        if (mFileManager == null) {
            mFileManager = new FileManager(mContext);
        }
        return mFileManager;
    }

    public synchronized IRMManager getIRMManager() {
        if (mIRMManager == null) {
            mIRMManager = new IRMManager();
        }
        return mIRMManager;
    }

    public synchronized JobWorkerManager getJobWorkerManager() {
        if (mJobWorkerManager == null) {
            mJobWorkerManager = new com.brivirix.hd3.engine.service.EngineJobWorkerManager(this);
        }
        return mJobWorkerManager;
    }

    public synchronized LicenseManager getLicenseManager() {
        if (mLicenseManager == null) {
            mLicenseManager = new LicenseManager();
        }
        return mLicenseManager;
    }

    public synchronized NetworkManager getNetworkManager() {
        if (mNetworkManager == null) {
            mNetworkManager = new NetworkManager(mContext);
        }
        return mNetworkManager;
    }

    public synchronized NFALManager getNFALManager() {
        if (mNFALManager == null) {
            mNFALManager = new NFALManager();
        }
        return mNFALManager;
    }

    public synchronized AppNotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = new AppNotificationManager(mContext);
        }
        return mNotificationManager;
    }

    public synchronized OnlineMeetingManager getOnlineMeetingManager() {
        if (mOnlineMeetingManager == null) {
            mOnlineMeetingManager = new OnlineMeetingManager();
        }
        return mOnlineMeetingManager;
    }

    public synchronized RecurrenceManager getRecurrenceManager() {
        if (mRecurrenceManager == null) {
            mRecurrenceManager = new RecurrenceManager();
        }
        return mRecurrenceManager;
    }

    public synchronized SMIMEManager getSMIMEManager() {
        if (mSMIMEManager == null) {
            mSMIMEManager = new SMIMEManager();
        }
        return mSMIMEManager;
    }

    public synchronized StringManager getStringManager() {
        if (mStringManager == null) {
            mStringManager = new StringManager();
        }
        return mStringManager;
    }

    public synchronized SyncServiceManager getSyncServiceManager() {
        if (mSyncServiceManager == null) {
            mSyncServiceManager = new com.brivirix.hd3.engine.service.EngineSyncServiceManager(this);
        }
        return mSyncServiceManager;
    }

    public synchronized UserAgentManager getUserAgentManager() {
        if (mUserAgentManager == null) {
            mUserAgentManager = new UserAgentManager();
        }
        return mUserAgentManager;
    }

    public synchronized Vendor getVendor() {
        if (mVendor == null) {
            mVendor = new Vendor(false, 0xFF1E88E5);
        }
        return mVendor;
    }

    // ---- created on each call

    public ContactNameSplitter createContactNameSplitter() {
        return new ContactNameSplitter();
    }

    public FocusedInboxManager createFocusedInboxManager(AccountEntity account) {
        return new FocusedInboxManager();
    }

    /** A writer of stored messages as MIME text (the flags and protocol version don't change its output). */
    public IRfc822Output createRfc822Output(boolean useUtf8, double protocolVersion, Boolean rfcAttachmentList, boolean writeDate) {
        return new Rfc822Output(this, null);
    }

    /** A writer of stored messages as MIME text whose body comes from bodyContent. */
    public IRfc822Output createRfc822Output(boolean useUtf8, double protocolVersion, boolean rfcAttachmentList, LoadHtmlBodyContent bodyContent) {
        return new Rfc822Output(this, bodyContent);
    }

    /** The product's look settings that the engine reads (calendar colours). */
    public static final class Vendor {
        private final boolean mCalendarColorIsPrimaryColor;
        private final int mAccentColor;

        public Vendor(boolean calendarColorIsPrimaryColor, int accentColor) {
            mCalendarColorIsPrimaryColor = calendarColorIsPrimaryColor;
            mAccentColor = accentColor;
        }

        public boolean isCalendarColorIsPrimaryColor() {
            return mCalendarColorIsPrimaryColor;
        }

        public int getAccentColor() {
            return mAccentColor;
        }
    }

    /**
     * Stand-in for the outside focused-inbox service: this install has no such service, so every
     * folder gets the manager that does not support focused inbox.
     */
    public static final class FocusedInboxManager {
        public FocusedInboxSyncManager createSyncManager(MailboxEntity mailbox) {
            return FocusedInboxSyncManagerKt.getNoSupportInboxManager();
        }

        public FocusedInboxSyncManager createPrioritySyncManager(MailboxEntity mailbox) {
            return FocusedInboxSyncManagerKt.getNoSupportInboxManager();
        }
    }
}
