/*
 * Converts contacts in both directions between the local ContactEntity model and the
 * ApplicationDataElement protocol elements used to sync the "Contacts" collection. On upload,
 * getLocalChange builds a ContactsProperties element from an entity. An IOmissibleValueChecker,
 * derived from the entity's flag bits, can leave out an unchanged picture or body on some servers.
 * On download, getAddOrUpdateItem fills a new or existing entity: prepareContactData sets the
 * shared fields, then structured fields are either copied from an attached entity or rebuilt
 * element by element. Deleted server ids are saved by commitDeleteIdServerList and enqueued by
 * cleanup only after a successful sync, and cleanup can raise a one-shot flag that
 * hasMoreItemToSync reports once.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.Contacts.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Contacts.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Contacts.ChildElement;
import com.brivirix.hd3.api.base.protocol.namespace.Contacts.ChildrenElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.domain.entity.CommonSyncEntity;
import com.brivirix.hd3.domain.entity.ContactEntity;
import com.brivirix.hd3.domain.entity.ContactEntityKt;
import com.brivirix.hd3.domain.manager.BitmapManager;
import com.brivirix.hd3.domain.manager.ContactNameSplitter;
import com.brivirix.hd3.domain.model.GoogleContactGroup;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.contact.ContactField;
import com.brivirix.hd3.domain.model.contact.DataContactField;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.ContactsRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.engine.SyncHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The contacts repository is passed to the base class as well as kept in mRepository, so both
 * layers work on the same repository.
 */
public class Contacts2JobSyncAdapter extends AbstractExtJobSyncAdapter {
    /**
     * Log tag used by instance methods and by the static wipeAll.
     */
    public static final String TAG = Contacts2JobSyncAdapter.class.getSimpleName();

    private final AccountRepository mAccountRepository;
    private final ContactsRepository mRepository;
    private final BitmapManager mBitmapManager;
    /**
     * Holds the local ids returned by the latest commitDeleteIdServerList call; cleanup enqueues
     * them on success and then always clears the list.
     */
    private final ArrayList<Long> mDeleteItemServerList = Lists.newArrayList();

    /**
     * The four formats are shared per adapter instance and SimpleDateFormat is not thread-safe, so
     * one adapter must not parse dates on several threads at once.
     */
    private final SimpleDateFormat mDateFormat;
    private final SimpleDateFormat mDateTimeMillisFormat;
    private final SimpleDateFormat mDateTimeFormat;
    private final SimpleDateFormat mCompactDateFormat;
    /**
     * Read once in the constructor; 0 makes getLocalChange send the entity's stored fileAs, and
     * any other value recomputes it.
     */
    private final int mFileAsOption;
    private final CategoryRepository mCategoryRepo;
    private String[] mBindArguments = new String[2];
    /**
     * Set by cleanup when moved items were cleaned up; hasMoreItemToSync returns true once for it
     * and resets it.
     */
    private boolean mHasMoreItemSync;
    private final ContactNameSplitter mContactNameSplitter;

    public Contacts2JobSyncAdapter(SyncHandler syncHandler) {
        // mDomainFactory and mAccount are inherited fields that are read below, so they must be
        // set by the time the base constructor returns.
        super(syncHandler, syncHandler.getDomainFactory().getContactsRepository());
        mRepository = mDomainFactory.getContactsRepository();
        mBitmapManager = mDomainFactory.getBitmapManager();
        mAccountRepository = mDomainFactory.getAccountRepository();
        mContactNameSplitter = mDomainFactory.createContactNameSplitter();

        // Locale.US keeps digits and separators ASCII whatever the device locale is.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mDateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        mCompactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // Every format parses and formats in UTC, so "2006-01-02" parses to midnight UTC and does
        // not move to another day in a device time zone with an offset.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateTimeMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mCompactDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mFileAsOption = mAccountRepository.getFileAsOption(mAccount);
        mCategoryRepo = syncHandler.getDomainFactory().getCategoryRepository();
   }

    /**
     * Result pair of getBodyData; both fields stay null when no body is to be sent.
     */
    private static class BodyData {
        String body;
        String bodyType;
    }

    @Override
    public IOmissibleValueChecker getOmissibleValueChecker(CommonSyncEntity item) {
        // A null item, or one whose getFlags throws IllegalArgumentException, gets a null checker,
        // which getLocalChange treats as "send everything".
        if (item != null) {
            try {
                // The flags are captured once, so later changes to the item do not change what
                // this checker reports.
                final int flags = item.getFlags();
                return new IOmissibleValueChecker() {
                    @Override
                    public boolean isPictureChanged() {
                        // Bit value 2 marks a changed picture.
                        return (flags & 2) != 0;
                    }

                    @Override
                    public boolean isBodyChanged() {
                        // Bit value 4 marks a changed body.
                        return (flags & 4) != 0;
                    }

                    @Override
                    public int getRestoreValueOnSuccess() {
                        // Clears only the two change bits and keeps the rest; for example flags 7
                        // gives 7 & ~6 = 1.
                        int restoreFlags = flags;
                        // clear the picture and body changed bits
                        restoreFlags &= ~6;
                        return restoreFlags;
                    }
                };
            } catch(IllegalArgumentException ex) {
               return null;
            }
        }
        return null;
    }

    @Override
    public boolean hasMoreItemToSync() {
        // The flag is consumed here, so a second call falls back to asking the repository.
        if (mHasMoreItemSync) {
            mHasMoreItemSync = false;
            return true;
        }

        return mRepository.hasMoreItemToSync(mMailbox);
    }

    /**
     * With 8 as the limit, isLimitedUpSync returns false for 7 pending changes and true for 8 or
     * more.
     */
    private final int MAX_ITEM_PER_SYNC = 8;

    @Override
    protected boolean isLimitedUpSync(int totalChanges) {
        return totalChanges >= MAX_ITEM_PER_SYNC;
    }

    @Override
    protected void commitDeleteIdServerList(final ArrayList<String> removeItemIdList) {
        // Cleared first so the list holds only this call's ids and never those of an earlier
        // commit.
        mDeleteItemServerList.clear();
        List<Long> items = internalCommitDeleteIdServerList(removeItemIdList);
        mDeleteItemServerList.addAll(items);
    }

    private List<Long> internalCommitDeleteIdServerList(final ArrayList<String> removeIdList) {
        List<Long> items = Lists.newArrayList();
        // A null or empty list returns a new empty list without calling the repository.
        if (removeIdList == null || removeIdList.isEmpty()) {
            return items;
        }
        return mRepository.commitDeleteIdServerList(mMailbox, removeIdList);
    }

    @Override
    public void cleanup(boolean wasInterrupted, boolean hasMoreAvailable, boolean isSuccess) {
        // The base cleanup runs first; the contact-specific steps below follow it.
        super.cleanup(wasInterrupted, hasMoreAvailable, isSuccess);

        if (isSuccess) {
            // Queued deletes and pending state are processed only when this sync counted changes,
            // while local delete cleanup at the next step runs on every successful sync.
            if (getTotalChangeCount() > 0) {
                if (!mDeleteItemServerList.isEmpty()) {
                    mRepository.stateEnqueueToItemDelete(mAccount, mMailbox, mDeleteItemServerList);
                }
                mRepository.stateRunPending(false, false);
            }
            mRepository.cleanUpLocalDeleteItems(mMailbox);

        }

        // Cleared whatever the outcome, so ids from a failed sync are never enqueued by a later
        // cleanup.
        mDeleteItemServerList.clear();
        mHasMoreItemSync = false;
        // Moved items are cleaned only after an uninterrupted, successful pass with nothing more
        // available; a positive count sets mHasMoreItemSync so that the next hasMoreItemToSync
        // call returns true.
        if (!wasInterrupted && !hasMoreAvailable && isSuccess) {
            int movedChanges = mRepository.cleanUpMovedItems(mMailbox);
            mHasMoreItemSync = movedChanges > 0;
            if (mHasMoreItemSync) {
                LogTimber.tag(TAG).i("Update contacts (moved) : " + movedChanges);
            }
        }
    }

    @Override
    public ApplicationDataElement getLocalChange(CommonSyncEntity inData, IOmissibleValueChecker checker) {
        // The caller must pass a ContactEntity; any other CommonSyncEntity fails this cast with a
        // ClassCastException.
        ContactEntity contactData = (ContactEntity) inData;
        String catJson = contactData.getCategories();
        // if account type is google, change the category array into google group id array.
        CategoriesElement categories = null;
        List<GoogleContactGroup> contactGroups = null;
        // For a Gmail-protocol account the categories become contactGroups and categories stays
        // null; otherwise they become a CategoriesElement. With no category JSON both stay null.
        if (!TextUtils.isEmpty(catJson)) {
            if (mAccount.isGmailProtocolType()) {
                contactGroups = mCategoryRepo.findContactGroups(mAccount.getId(), catJson);
            } else if (!TextUtils.isEmpty(catJson)) {
                final List<String> catArray = mCategoryRepo.buildCategories(mAccount.getId(), catJson);
                List<CategoryElement> cats = Lists.newArrayList();
                for (String category : catArray) {
                    cats.add(CategoryElement.createInstance(category));
                }
                categories = CategoriesElement.createInstance(cats.toArray(new CategoryElement[0]));
            }
        }

        final ContactField.StructureName name = contactData.getName();
        String fileAs = contactData.getFileAs();
        boolean noData = contactData.hasNoNameData();

        // A contact with no name data sends an empty fileAs. Otherwise a nonzero mFileAsOption
        // rebuilds it from name and organization, and option 0 keeps the stored value.
        if (noData) {
            fileAs = "";
        } else if (mFileAsOption != 0) {
            fileAs = ContactEntity.getFileAs(mFileAsOption, contactData.getName(), contactData.getOrganization());
        }

        ChildrenElement children = null;
        final List<ContactField.Relation> childrenData = contactData.findChildren();
        // Children with empty values are dropped, and if none remain, children stays null rather
        // than becoming an empty element.
        if (!childrenData.isEmpty()) {
            List<ChildElement> childElements = Lists.newArrayList();
            for (ContactField.Relation child : childrenData) {
                if (!TextUtils.isEmpty(child.getValue())) {
                    childElements.add(ChildElement.createInstance(child.getValue()));
                }
            }

            if (!childElements.isEmpty()) {
                children = ChildrenElement.createInstance(childElements.toArray(new ChildElement[0]));
            }
        }

        byte[] pictureData = null;
        String body = null;
        String bodyType = null;

        // With no checker the picture and the body are always sent.
        if (checker == null) {
            pictureData = sendPicture(contactData.getPictureBytes(), contactData.getPictureUrl());
            BodyData data = getBodyData(contactData, mHandler.getProtocolVersion());
            body = data.body;
            bodyType = data.bodyType;

        } else {
            boolean supportOmissibleSync = false;
            // Omitting unchanged values is done only for servers where
            // ServerType.isMicrosoftOnline is true or for EWS-protocol accounts; all others get
            // the full picture and body.
            if (ServerType.isMicrosoftOnline(mAccount.getServerType()) || mAccount.isEWSProtocolType()) {
                supportOmissibleSync = true;
            }

            if (supportOmissibleSync) {
                // When the picture has not changed, pictureData stays null, unlike the zero-length
                // array that sendPicture returns for a contact with no picture.
                if (checker == null || checker.isPictureChanged()) {
                    LogTimber.tag(TAG).v("picture changed");
                    pictureData = sendPicture(contactData.getPictureBytes(), contactData.getPictureUrl());
                } else {
                    LogTimber.tag(TAG).v("picture not changed");
                }

                // When the body has not changed, body and bodyType both stay null, and getBodyData
                // is not called, so the entity's body is not touched.
                if (checker == null || checker.isBodyChanged()) {
                    LogTimber.tag(TAG).v("body changed");
                    BodyData data = getBodyData(contactData, mHandler.getProtocolVersion());
                    body = data.body;
                    bodyType = data.bodyType;
                } else {
                    LogTimber.tag(TAG).v("body not changed");
                }

            } else {
                pictureData = sendPicture(contactData.getPictureBytes(), contactData.getPictureUrl());
                BodyData data = getBodyData(contactData, mHandler.getProtocolVersion());
                body = data.body;
                bodyType = data.bodyType;
            }
        }

        String anniversary;
        String birthDay;

        final List<ContactField.EventDate> eventDates = contactData.getEventDates();
        // sendDate returns either a normalized timestamp or the original string; an empty result
        // is turned into null here.
        anniversary = sendDate(ContactEntityKt.findDate(eventDates, DataContactField.EventDateType.Anniversary));

        if (anniversary != null && anniversary.isEmpty()) {
            anniversary = null;
        }

        // TextUtils.isEmpty covers both null and "", so birthDay ends up null or non-empty.
        birthDay = sendDate(ContactEntityKt.findDate(eventDates, DataContactField.EventDateType.BirthDay));
        if (TextUtils.isEmpty(birthDay)) {
            birthDay = null;
        }

        // Every lookup result below is dereferenced without a null check when the element is
        // built, so these finders must return an object even when the contact has no matching
        // entry.
        final ContactField.Business business            = contactData.getBusiness();
        final ContactField.ContactAddress homeAddress   = ContactEntityKt.findAddress(contactData.getAddresses(), DataContactField.AddressType.Home);
        final ContactField.ContactAddress workAddress   = ContactEntityKt.findAddress(contactData.getAddresses(), DataContactField.AddressType.Work);
        final ContactField.ContactAddress otherAddress  = ContactEntityKt.findAddress(contactData.getAddresses(), DataContactField.AddressType.Other);

        final ContactField.Relation assistant            = ContactEntityKt.findRelation(contactData.getRelations(), DataContactField.RelationType.Assistant);
        final ContactField.PhoneNumber assistantPhone   = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Assistant);
        final ContactField.PhoneNumber workFax          = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.WorkFax);
        final ContactField.PhoneNumber homeFax          = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.HomeFax);
        final ContactField.PhoneNumber workPhone        = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Work);
        final ContactField.PhoneNumber work2Phone       = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Work2);
        final ContactField.PhoneNumber companyPhone     = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Company);
        final ContactField.PhoneNumber carPhone         = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Car);
        final ContactField.PhoneNumber homePhone        = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Home);
        final ContactField.PhoneNumber home2Phone       = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Home2);
        final ContactField.PhoneNumber mobilePhone      = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Mobile);
        final ContactField.PhoneNumber pagerPhone       = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Pager);
        final ContactField.PhoneNumber radioPhone       = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Radio);
        final ContactField.PhoneNumber mmsPhone         = ContactEntityKt.findPhone(contactData.getPhones(), DataContactField.PhoneType.Mms);

        final ContactField.Organization organization     = contactData.getOrganization();

        final ContactField.Relation manager = ContactEntityKt.findRelation(contactData.getRelations(), DataContactField.RelationType.Manager);
        final ContactField.Relation spouse = ContactEntityKt.findRelation(contactData.getRelations(), DataContactField.RelationType.Spouse);

        final ContactField.EmailAddress email1 = ContactEntityKt.findEmail(contactData.getEmails(), DataContactField.EmailType.Email1);
        final ContactField.EmailAddress email2 = ContactEntityKt.findEmail(contactData.getEmails(), DataContactField.EmailType.Email2);
        final ContactField.EmailAddress email3 = ContactEntityKt.findEmail(contactData.getEmails(), DataContactField.EmailType.Email3);

        final ContactField.ImAddress im1 = ContactEntityKt.findImAddress(contactData.getImmAddress(), DataContactField.ImAddressType.ImAddress1);
        final ContactField.ImAddress im2 = ContactEntityKt.findImAddress(contactData.getImmAddress(), DataContactField.ImAddressType.ImAddress2);
        final ContactField.ImAddress im3 = ContactEntityKt.findImAddress(contactData.getImmAddress(), DataContactField.ImAddressType.ImAddress3);

        // Only the first URL is sent; any further URLs are not sent.
        String webPage = null;
        final List<ContactField.WebUrl> urls = contactData.getUrls();
        if (!urls.isEmpty()) {
            webPage = urls.get(0).getAddress();
        }

        // The arguments are positional and most are Strings, so swapping two of them still
        // compiles; any change must follow the exact order of createInstance's parameters.
        final ApplicationDataElement.ContactsProperties contacts = ApplicationDataElement.ContactsProperties
                .createInstance(business.getAccountName(), anniversary, assistant.getValue(),
                        assistantPhone.getPhoneNumber(), birthDay, workAddress.getCity(),
                        workAddress.getCountry(), workAddress.getPostalCode(), workAddress.getState(),
                        workAddress.getStreet(), body, workFax.getPhoneNumber(), workPhone.getPhoneNumber(),
                        work2Phone.getPhoneNumber(), carPhone.getPhoneNumber(), categories,
                        children, companyPhone.getPhoneNumber(), organization.getCompany(),
                        business.getCustomerId(), organization.getDepartment(), email1.getFullEmailAddress(),
                        email2.getFullEmailAddress(), email3.getFullEmailAddress(), fileAs,
                        name.getFirstName(), business.getGovernmentId(), homeAddress.getCity(),
                        homeAddress.getCountry(), homeAddress.getPostalCode(), homeAddress.getState(),
                        homeAddress.getStreet(), homeFax.getPhoneNumber(), homePhone.getPhoneNumber(),
                        home2Phone.getPhoneNumber(), im1.getAddress(), im2.getAddress(), im3.getAddress(),
                        organization.getJobTitle(), name.getLastName(), manager.getValue(), name.getMiddleName(),
                        mmsPhone.getPhoneNumber(), mobilePhone.getPhoneNumber(), name.getNickName(),
                        organization.getOfficeLocation(), otherAddress.getCity(), otherAddress.getCountry(),
                        otherAddress.getPostalCode(), otherAddress.getState(), otherAddress.getStreet(),
                        pagerPhone.getPhoneNumber(), pictureData,
                        radioPhone.getPhoneNumber(), spouse.getValue(), name.getSuffix(), name.getTitle(), webPage,
                        organization.getYomiCompany(), name.getYomiFirstName(), name.getYomiLastName(),
                        contactGroups, contactData.getPictureUrl(), null, null, contactData.getEtag(), contactData.getExtraData(), contactData);

        // body and bodyType are passed to the outer element as well as inside the contact
        // properties.
        return ApplicationDataElement.createInstance(contacts, body, bodyType);

    }

    /**
     * Non-empty bytes go through getSafeContactsPicture, which may return null if resizing fails;
     * null or empty input gives a zero-length array.
     */
    private byte[] sendPicture(byte[] pictureBytes, String pictureUrl) {
        byte[] pictureData = null;
        if (pictureBytes != null && pictureBytes.length > 0) {
            pictureData = getSafeContactsPicture(pictureBytes);
        } else {
            pictureData = "".getBytes();
        }
        return pictureData;
    }

    /**
     * Has a side effect: an empty body on the passed entity is replaced with a single blank before
     * hasNotes is checked. When there are notes, the body is sent with type "1". When there are
     * none and protocolVersion is below 12, a blank body of type "1" is sent. Otherwise both
     * fields stay null.
     */
    private BodyData getBodyData(ContactEntity contact, double protocolVersion) {
        BodyData data = new BodyData();

        // never leave the body completely empty; use a single blank instead
        if (TextUtils.isEmpty(contact.getBody())) {
            // This write goes to the caller's entity object itself, not to a copy made here.
            contact.setBody(" ");
        }

        boolean shouldSendBody = contact.hasNotes();
        if (shouldSendBody) {
            data.body = contact.getBody();
            data.bodyType = String.valueOf(1);
        }

        // For example, a protocolVersion of 12.0 gives false and 2.5 gives true.
        final boolean bExchange2003 = protocolVersion < 12;
        if (bExchange2003 && !shouldSendBody) {
            data.body = " ";
            data.bodyType = String.valueOf(1);
        }

        return data;
    }

    public byte[] getSafeContactsPicture(final byte[] photoBytes) {
        try {
            // The limit is 36 * 1024 = 36864 bytes and the test is strict: a 36864-byte photo is
            // returned as it is, and a 40000-byte photo is resized.
            if (isLimitedPhotoSize() && photoBytes.length > 36*1024) {
                // If this photo file size > the max, then we need to resize it down to fit
                BitmapManager bitmapManager = mDomainFactory.getBitmapManager();
                return bitmapManager.resizePhotoData(photoBytes, 36*1024);
            }
            return photoBytes;
        } catch (final OutOfMemoryError ex) {
            LogTimber.tag(TAG).e("failed to resize. - Out of memory\n");
        } catch (final Exception e) {
            LogTimber.tag(TAG).wtf(e, "failed to resize.\n");
        }

        return null;
    }

    /**
     * A protected hook that returns true here; a subclass can override it to skip resizing.
     */
    protected boolean isLimitedPhotoSize() {
        return true;
    }

    /**
     * Converts a date string from the server into the birthday string form of
     * DateTimeUtils.calendarToBirthdayString. Strings of 8 characters are read as yyyyMMdd and
     * strings of 10 as yyyy-MM-dd, both at midnight UTC. Any other length, or a failed parse,
     * falls through to the general timestamp parser. If that also fails, the error is logged and
     * "" is returned.
     */
    private String saveDate(String date) {
        final SimpleDateFormat sdf;

        //2006-01-02T00:00:00.000
        //2006-01-02
        //20060102
        try {
            if (date.length() == 8) {
                sdf = mCompactDateFormat;
                final Date d = sdf.parse(date);
                if (d != null) {
                    final GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    gc.setTimeInMillis(d.getTime());
                    return DateTimeUtils.calendarToBirthdayString(gc);
                }
            }
            else if (date.length() == 10) {
                sdf = mDateFormat;
                final Date d = sdf.parse(date);
                if (d != null) {
                    final GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                    gc.setTimeInMillis(d.getTime());
                    return DateTimeUtils.calendarToBirthdayString(gc);
                }
            }
        }
        catch (Exception e) {
        }

        // Reached when the length matches neither short form or when a short-form parse threw.
        try {
            final long millis = DateTimeUtils.parseEmailDateTimeToMillis(date);
            final GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            gc.setTimeInMillis(millis);
            // Timestamps at noon UTC or later are moved to the next day: 23:00 UTC on Jan 1 has
            // HOUR_OF_DAY 23 and becomes Jan 2, while 11:00 UTC stays on Jan 1.
            if (gc.get(Calendar.HOUR_OF_DAY) >= 12) {
                gc.add(Calendar.DAY_OF_MONTH, 1);
            }
            return DateTimeUtils.calendarToBirthdayString(gc);
        }
        catch (Exception e) {
            LogTimber.tag(TAG).wtf(e, "Oops %s !\n", date);
            date = "";
        }

        return date;
    }

    /**
     * Tries the formats with milliseconds, then with seconds, then date only, and each success
     * rewrites dateTime with formatEventDateTime. For example, "2006-01-02" fails the first two
     * formats, so d stays null, and the date-only parse gives "2006-01-02T00:00:00.000Z". A null
     * eventDate gives null. An empty string, or one that no format parses, is returned unchanged.
     */
    private String sendDate(ContactField.EventDate eventDate) {
        String dateTime = null;

        if (eventDate != null) {
            dateTime = eventDate.getDateTime();
            if (!TextUtils.isEmpty(dateTime)) {
                try {
                    // The calendar is in GMT to match the UTC formats, so the fields read back are
                    // the same ones that were parsed.
                    final Calendar calendar = GregorianCalendar.getInstance(TimeZone
                            .getTimeZone("GMT"));
                    Date d = null;

                    try {
                        d = mDateTimeMillisFormat.parse(dateTime);
                        calendar.setTimeInMillis(d.getTime());
                        dateTime = formatEventDateTime(calendar);
                    }
                    catch (final Exception e) {
                    }

                    // If the first parse succeeded, dateTime already ends in ".000Z", which this
                    // pattern rejects, so this step leaves the first result in place.
                    try {
                        d = mDateTimeFormat.parse(dateTime);
                        calendar.setTimeInMillis(d.getTime());
                        dateTime = formatEventDateTime(calendar);
                    }
                    catch (final Exception e) {
                    }

                    // The date-only parse is tried only when neither timestamp form produced a
                    // Date.
                    if (d == null) {
                        d = mDateFormat.parse(dateTime);
                        calendar.setTimeInMillis(d.getTime());
                        dateTime = formatEventDateTime(calendar);
                    }
                }
                catch (final Exception e) {
                    eventDate = null;
                }
            }
        }

        return dateTime;
    }

    /**
     * Builds "yyyy-MM-ddTHH:mm:ss.000Z" from the calendar's fields in the calendar's own time
     * zone, and the milliseconds are always written as .000. For example, Jan 2 2006 00:00:00
     * gives "2006-01-02T00:00:00.000Z". The year is not padded, so year 999 is written as "999".
     */
    public String formatEventDateTime(final Calendar calendar) {
        final StringBuilder sb = new StringBuilder();

        // FORMAT: 1970-01-01T09:00:00.000Z

        // YEAR
        sb.append(calendar.get(Calendar.YEAR));
        sb.append('-');

        // MONTH
        sb.append(formatTwo(calendar.get(Calendar.MONTH) + 1));
        sb.append('-');

        // DAY
        sb.append(formatTwo(calendar.get(Calendar.DAY_OF_MONTH)));
        sb.append('T');

        // HOUR
        sb.append(formatTwo(calendar.get(Calendar.HOUR_OF_DAY)));
        sb.append(':');

        // MINUTE
        sb.append(formatTwo(calendar.get(Calendar.MINUTE)));
        sb.append(':');

        // SECOND
        sb.append(formatTwo(calendar.get(Calendar.SECOND)));

        sb.append(".000Z");

        return sb.toString();

    }

    /**
     * Pads single digits with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    protected String formatTwo(final int num) {
        if (num < 10) {
            return "0" + Character.forDigit(num, 10);
        }
        return Integer.toString(num);
    }

    @Override
    public String getCollectionClassName() {
        // Collection class name used for this adapter.
        return "Contacts";
    }

    @Override
    public ContactEntity getAddOrUpdateItem(ApplicationDataElement inData, CommonSyncEntity current) {
        // A null element produces no entity.
        if (inData == null) {
            return null;
        }

        final boolean update = current != null;
        // An update fills in and returns the existing entity object itself; otherwise the
        // repository creates an empty contact.
        final ContactEntity localContactData = update? (ContactEntity) current: mRepository.createEmptyContact();

        // Without contact properties the entity is returned without any changes made here.
        if (inData.mContacts != null) {
            final ApplicationDataElement.ContactsProperties contacts = inData.mContacts;
            // Runs before both branches below, so body, categories, picture, flags and JSON data
            // are set whichever branch runs.
            prepareContactData(inData, localContactData, contacts);

            // When the element carries a parsed entity, its structured fields replace the local
            // ones wholesale. Customs are copied only on this path, and the display name and sort
            // key are then recomputed.
            if (inData.mContacts.mEntity != null) {
                ContactEntity newData = inData.mContacts.mEntity;

                localContactData.setBusiness(newData.getBusiness());
                localContactData.setOrganization(newData.getOrganization());
                localContactData.setName(newData.getName());
                localContactData.setRelations(newData.getRelations());
                localContactData.setAddresses(newData.getAddresses());
                localContactData.setEventDates(newData.getEventDates());
                localContactData.setImmAddress(newData.getImmAddress());
                localContactData.setEmails(newData.getEmails());
                localContactData.setPhones(newData.getPhones());
                localContactData.setUrls(newData.getUrls());
                localContactData.setCustoms(newData.getCustoms());

                mContactNameSplitter.setDisplayNameAndSortKey(localContactData);

                return localContactData;
            }

            // On this path every structured field is replaced by a new empty container, so any
            // field missing from the server element ends up empty even on an update.
            final ContactField.Business business = new ContactField.Business();
            final ContactField.Organization organization = new ContactField.Organization();
            final ContactField.StructureName name = new ContactField.StructureName();
            final List<ContactField.Relation> relations = Lists.newArrayList();
            final List<ContactField.ContactAddress> addresses = Lists.newArrayList();
            final List<ContactField.EventDate> eventDates = Lists.newArrayList();
            final List<ContactField.ImAddress> imAddresses = Lists.newArrayList();
            final List<ContactField.EmailAddress> emailAddresses = Lists.newArrayList();
            final List<ContactField.PhoneNumber> phoneNumbers = Lists.newArrayList();
            final List<ContactField.WebUrl> urls = Lists.newArrayList();

            localContactData.setBusiness(business);
            localContactData.setOrganization(organization);
            localContactData.setName(name);
            localContactData.setRelations(relations);
            localContactData.setAddresses(addresses);
            localContactData.setEventDates(eventDates);
            localContactData.setImmAddress(imAddresses);
            localContactData.setEmails(emailAddresses);
            localContactData.setPhones(phoneNumbers);
            localContactData.setUrls(urls);

            // Each address part and the account name are set explicitly, to null when the element
            // is absent.
            if (contacts.mAccountName != null) {
                business.setAccountName(contacts.mAccountName.value());
            } else {
                business.setAccountName(null);
            }

            // Dates from the server are normalized by saveDate before they are stored.
            if (contacts.mAnniversary != null) {
                eventDates.add(new ContactField.EventDate(-1, DataContactField.EventDateType.Anniversary, null,
                        saveDate(contacts.mAnniversary.value())));
            }

            if (contacts.mAssistantName != null) {
                relations.add(new ContactField.Relation(-1, DataContactField.RelationType.Assistant, null, contacts.mAssistantName.value()));
            }

            if (contacts.mAssistantPhoneNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Assistant, null,
                        contacts.mAssistantPhoneNumber.value()));
            }

            if (contacts.mBirthday != null) {
                eventDates.add(new ContactField.EventDate(-1, DataContactField.EventDateType.BirthDay, null,
                        saveDate(contacts.mBirthday.value())));
            }

            // All three addresses start blank and are added below only when hasData reports
            // content.
            final ContactField.ContactAddress homeAddress  = new ContactField.ContactAddress(-1, DataContactField.AddressType.Home,
                    null, null, null, null, null, null, null, null, null, null, null);
            final ContactField.ContactAddress workAddress  = new ContactField.ContactAddress(-1, DataContactField.AddressType.Work,
                    null, null, null, null, null, null, null, null, null, null, null);
            final ContactField.ContactAddress otherAddress = new ContactField.ContactAddress(-1, DataContactField.AddressType.Other,
                    null, null, null, null, null, null, null, null, null, null, null);

            if (contacts.mHomeAddressCity != null) {
                homeAddress.setCity(contacts.mHomeAddressCity.value());
            } else {
                homeAddress.setCity(null);
            }

            if (contacts.mHomeAddressCountry != null) {
                homeAddress.setCountry(contacts.mHomeAddressCountry.value());
            } else {
                homeAddress.setCountry(null);
            }

            if (contacts.mHomeAddressPostalCode != null) {
                homeAddress.setPostalCode(contacts.mHomeAddressPostalCode.value());
            } else {
                homeAddress.setPostalCode(null);
            }

            if (contacts.mHomeAddressState != null) {
                homeAddress.setState(contacts.mHomeAddressState.value());
            } else {
                homeAddress.setState(null);
            }

            if (contacts.mHomeAddressStreet != null) {
                homeAddress.setStreet(contacts.mHomeAddressStreet.value());
            } else {
                homeAddress.setStreet(null);
            }

            if (contacts.mBusinessAddressCity != null) {
                workAddress.setCity(contacts.mBusinessAddressCity.value());
            } else {
                workAddress.setCity(null);
            }

            if (contacts.mBusinessAddressCountry != null) {
                workAddress.setCountry(contacts.mBusinessAddressCountry.value());
            } else {
                workAddress.setCountry(null);
            }

            if (contacts.mBusinessAddressPostalCode != null) {
                workAddress.setPostalCode(contacts.mBusinessAddressPostalCode.value());
            } else {
                workAddress.setPostalCode(null);
            }

            if (contacts.mBusinessAddressState != null) {
                workAddress.setState(contacts.mBusinessAddressState.value());
            } else {
                workAddress.setState(null);
            }

            if (contacts.mBusinessAddressStreet != null) {
                workAddress.setStreet(contacts.mBusinessAddressStreet.value());
            } else {
                workAddress.setStreet(null);
            }

            if (contacts.mOtherAddressCity != null) {
                otherAddress.setCity(contacts.mOtherAddressCity.value());
            } else {
                otherAddress.setCity(null);
            }

            if (contacts.mOtherAddressCountry != null) {
                otherAddress.setCountry(contacts.mOtherAddressCountry.value());
            } else {
                otherAddress.setCountry(null);
            }

            if (contacts.mOtherAddressPostalCode != null) {
                otherAddress.setPostalCode(contacts.mOtherAddressPostalCode.value());
            } else {
                otherAddress.setPostalCode(null);
            }

            if (contacts.mOtherAddressState != null) {
                otherAddress.setState(contacts.mOtherAddressState.value());
            } else {
                otherAddress.setState(null);
            }

            if (contacts.mOtherAddressStreet != null) {
                otherAddress.setStreet(contacts.mOtherAddressStreet.value());
            } else {
                otherAddress.setStreet(null);
            }

            // only addresses with data are kept
            if (homeAddress.hasData()) {
                addresses.add(homeAddress);
            }

            if (workAddress.hasData()) {
                addresses.add(workAddress);
            }

            if (otherAddress.hasData()) {
                addresses.add(otherAddress);
            }

            // Phone entries are added only for elements that are present, and in the order of this
            // code, whatever order the server used.
            if (contacts.mBusinessFaxNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.WorkFax, null, contacts.mBusinessFaxNumber.value()));
            }

            if (contacts.mBusinessPhoneNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Work, null, contacts.mBusinessPhoneNumber.value()));
            }

            if (contacts.mBusiness2PhoneNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Work2, null, contacts.mBusiness2PhoneNumber.value()));
            }

            if (contacts.mCarPhoneNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Car, null, contacts.mCarPhoneNumber.value()));
            }

            if (contacts.mCompanyMainPhone != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Company, null, contacts.mCompanyMainPhone.value()));
            }

            if (contacts.mHomeFaxNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.HomeFax, null, contacts.mHomeFaxNumber.value()));
            }

            if (contacts.mHomePhoneNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Home, null, contacts.mHomePhoneNumber.value()));
            }

            if (contacts.mHome2PhoneNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Home2, null, contacts.mHome2PhoneNumber.value()));
            }

            if (contacts.mMMS != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Mms, null, contacts.mMMS.value()));
            }

            if (contacts.mPagerNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Pager, null, contacts.mPagerNumber.value()));
            }

            if (contacts.mRadioPhoneNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Radio, null, contacts.mRadioPhoneNumber.value()));
            }

            if (contacts.mMobilePhoneNumber != null) {
                phoneNumbers.add(new ContactField.PhoneNumber(-1, DataContactField.PhoneType.Mobile, null, contacts.mMobilePhoneNumber.value()));
            }

            if (contacts.mCompanyName != null) {
                organization.setCompany(contacts.mCompanyName.value());
            }

            if (contacts.mCustomerId != null) {
                business.setCustomerId(contacts.mCustomerId.value());
            }

            if (contacts.mDepartment != null) {
                organization.setDepartment(contacts.mDepartment.value());
            }

            // The full value from the server is kept, and the extracted address is stored with
            // quotes and angle brackets removed.
            if (contacts.mEmail1Address != null) {
                final String email = contacts.mEmail1Address.value();
                emailAddresses.add(new ContactField.EmailAddress(-1, DataContactField.EmailType.Email1, null,
                        removeInvalidString(ContactEntity.getEmailAddress(email)), email, false));
            }

            if (contacts.mEmail2Address != null) {
                final String email = contacts.mEmail2Address.value();
                emailAddresses.add(new ContactField.EmailAddress(-1, DataContactField.EmailType.Email2, null,
                        removeInvalidString(ContactEntity.getEmailAddress(email)), email, false));
            }

            if (contacts.mEmail3Address != null) {
                final String email = contacts.mEmail3Address.value();
                emailAddresses.add(new ContactField.EmailAddress(-1, DataContactField.EmailType.Email3, null,
                        removeInvalidString(ContactEntity.getEmailAddress(email)), email, false));
            }

            // FileAs is set only when present, so on an update an absent FileAs keeps the old
            // value, unlike the name parts, which start from a new empty StructureName.
            if (contacts.mFileAs != null) {
                localContactData.setFileAs(contacts.mFileAs.value());
            }

            if (contacts.mFirstName != null) {
                name.setFirstName(contacts.mFirstName.value());
            }

            if (contacts.mGovernmentId != null) {
                business.setGovernmentId(contacts.mGovernmentId.value());
            }

            if (contacts.mIMAddress != null) {
                imAddresses.add(new ContactField.ImAddress(-1, DataContactField.ImAddressType.ImAddress1, null, contacts.mIMAddress.value(), null));
            }

            if (contacts.mIMAddress2 != null) {
                imAddresses.add(new ContactField.ImAddress(-1, DataContactField.ImAddressType.ImAddress2, null, contacts.mIMAddress2.value(), null));
            }

            if (contacts.mIMAddress3 != null) {
                imAddresses.add(new ContactField.ImAddress(-1, DataContactField.ImAddressType.ImAddress3, null, contacts.mIMAddress3.value(), null));
            }

            if (contacts.mJobTitle != null) {
                organization.setJobTitle(contacts.mJobTitle.value());
            }

            if (contacts.mLastName != null) {
                name.setLastName(contacts.mLastName.value());
            }

            if (contacts.mManagerName != null) {
                relations.add(new ContactField.Relation(-1, DataContactField.RelationType.Manager, null, contacts.mManagerName.value()));
            }

            if (contacts.mMiddleName != null) {
                name.setMiddleName(contacts.mMiddleName.value());
            }

            if (contacts.mNickName != null) {
                name.setNickName(contacts.mNickName.value());
            }

            if (contacts.mOfficeLocation != null) {
                organization.setOfficeLocation(contacts.mOfficeLocation.value());
            }

            if (contacts.mSpouse != null) {
                relations.add(new ContactField.Relation(-1, DataContactField.RelationType.Spouse, null, contacts.mSpouse.value()));
            }

            if (contacts.mSuffix != null) {
                name.setSuffix(contacts.mSuffix.value());
            }

            if (contacts.mTitle != null) {
                name.setTitle(contacts.mTitle.value());
            }

            // The single web page is always stored with the Home URL type.
            if (contacts.mWebPage != null) {
                urls.add(new ContactField.WebUrl(-1, DataContactField.WebUrlType.Home, null, contacts.mWebPage.value()));
            }

            if (contacts.mYomiCompanyName != null) {
                organization.setYomiCompany(contacts.mYomiCompanyName.value());
            }

            if (contacts.mYomiFirstName != null) {
                name.setYomiFirstName(contacts.mYomiFirstName.value());
            }

            if (contacts.mYomiLastName != null) {
                name.setYomiLastName(contacts.mYomiLastName.value());
            }

            // Each child becomes its own Relation of type Children, added after the other
            // relations.
            if (contacts.mChildren != null) {
                if (contacts.mChildren.mChild != null) {
                    final ChildElement[] child = contacts.mChildren.mChild;
                    final List<ContactField.Relation> children = Lists.newArrayList();
                    for (final ChildElement c : child) {
                        children.add(new ContactField.Relation(-1, DataContactField.RelationType.Children, null, c.value()));
                    }
                    relations.addAll(children);
                }
            }

            // Runs after all name parts are set, because the display name and sort key are derived
            // from them.
            mContactNameSplitter.setDisplayNameAndSortKey(localContactData);
        }

        return localContactData;
    }

    /**
     * Sets the fields shared by both download paths. The body from the contact properties is
     * applied first, and a body on the outer element overrides it. Contact groups override
     * categories. A photo URL takes priority over inline picture bytes.
     */
    private void prepareContactData(ApplicationDataElement inData, ContactEntity localContactData, ApplicationDataElement.ContactsProperties contacts) {
        localContactData.setExtraData(contacts.mExtraData);

        if (contacts.mBody != null) {
            String body = contacts.mBody.value();
            if (body == null) {
                localContactData.setBody("");
            } else {
                localContactData.setBody(body.trim());
            }
            // The size counts the body before trimming, and an absent or empty body gives size 0.
            localContactData.setSize(TextUtils.isEmpty(body)? 0 : body.length());
        } else {
            localContactData.setBody("");
            localContactData.setSize(0);
        }

        // An empty display name is stored as null.
        if (!TextUtils.isEmpty(contacts.mDisplayName)) {
            localContactData.setDisplayName(contacts.mDisplayName);
        } else {
            localContactData.setDisplayName(null);
        }

        // The category names are turned into an index string for the mailbox's account; a null
        // element or a null category array clears the categories.
        if (contacts.mCategories != null && contacts.mCategories.mCategory != null) {
            final String indexes =
                    mCategoryRepo.createCategoryIndexesStr(mMailbox.getAccountKey(), CategoryElement.toStringList(contacts.mCategories.mCategory), true);
            localContactData.setCategories(indexes);
        } else {
            localContactData.setCategories(null);
        }

        if (contacts.mEtag != null) {
            localContactData.setEtag(contacts.mEtag);
        } else {
            localContactData.setEtag(null);
        }

        // The outer body overrides the one set above. The size changes only when the trimmed text
        // is non-empty, and the body type only when a type is present.
        if (inData.mBody != null) {
            String bodyData = "";
            if (inData.mBody.mData != null) {
                bodyData = inData.mBody.mData.value();
                if (bodyData == null) {
                    localContactData.setBody("");
                } else {
                    bodyData = bodyData.trim();
                    localContactData.setBody(bodyData);
                }
            } else {
                localContactData.setBody("");
            }

            if (!TextUtils.isEmpty(bodyData)) {
                localContactData.setSize(bodyData.length());
            }

            if (inData.mBody.mType != null) {
                localContactData.setBodyType(inData.mBody.mType.enumValue());
            }
        }

        // Both flag fields are reset, so the picture-changed and body-changed bits that
        // getOmissibleValueChecker reads start cleared after a download.
        localContactData.setFlagsLoad(0);

        localContactData.setFlags(0);

        // This runs after the category handling above, so contact groups replace any categories
        // when both are present.
        if (contacts.mContactGroups != null) {
            final String indexes = mCategoryRepo.createCategoryIndexesStr(contacts.mContactGroups);
            localContactData.setCategories(indexes);
        }

        // A new photo URL drops the cached bytes and size, while the same URL keeps them. Without
        // a URL the stored URL is cleared and inline bytes are used, with a size equal to their
        // length, or 0.
        if (!TextUtils.isEmpty(contacts.mPhotoUrl)) {
            if (!TextUtils.equals(contacts.mPhotoUrl, localContactData.getPictureUrl())) {
                localContactData.setPictureSize(0);
                localContactData.setPictureBytes(null);
            }
            localContactData.setPictureUrl(contacts.mPhotoUrl);
        } else {
            localContactData.setPictureUrl(null);
            if (contacts.mPicture != null) {
                byte[] pictureData = contacts.mPicture.bytes();
                localContactData.setPictureBytes(pictureData);
                if (pictureData != null) {
                    localContactData.setPictureSize(pictureData.length);
                } else {
                    localContactData.setPictureSize(0);
                }
            } else {
                localContactData.setPictureSize(0);
                localContactData.setPictureBytes(null);
            }
        }

        // Empty JSON strings are stored as null.
        if (!TextUtils.isEmpty(contacts.mJsonData)) {
            localContactData.setJsonData(contacts.mJsonData);
        } else {
            localContactData.setJsonData(null);
        }

        if (!TextUtils.isEmpty(contacts.mDiffJsonData)) {
            localContactData.setDiffJsonData(contacts.mDiffJsonData);
        } else {
            localContactData.setDiffJsonData(null);
        }
    }

    private String removeInvalidString(final String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            return emailAddress;
        }
        return emailAddress.replaceAll("[\"<>]", "");
    }

    /**
     * Joins the values with ", ": ["Ann", "Bo"] gives "Ann, Bo" and an empty array gives "". A
     * null array throws when its length is read.
     */
    public static String generateChildrenPhrase(final StringElement[] child) {
        final int len = child.length;
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append(child[i].value());
            if (i < len-1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Puts a null value for the key only when clear is true; otherwise the values are left
     * unchanged.
     */
    private void resetValue(final ContentValues contentValues, final String key, final boolean clear){
        if(clear){
            contentValues.putNull(key);
        }
    }

    @Override
    public boolean isExistServerId(String serverId) {
        // The lookup is limited to this adapter's mailbox.
        return mRepository.isExistServerId(serverId, mMailbox);
    }

    public static void wipeAll(ContactsRepository contactsRepository, CalendarRepository calendarRepository,
                               MailboxRepository mailboxRepository, long accountId, String emailAddress, String protocol) {
        // A static method, so it needs no adapter instance; all repositories are passed in.
        LogTimber.tag(TAG).d("Contacts wipeAll. accountId=%d", accountId);
        long corporationMailbox = mailboxRepository.getCorporateDirectoryMailbox(accountId);
        // -1L means the account has no corporate directory mailbox; when one exists, its data is
        // kept and everything else of the account is wiped.
        if (corporationMailbox != -1L) {
            contactsRepository.wipeDataAndExceptMailbox(accountId, corporationMailbox);
        } else {
            contactsRepository.wipeDataByAccountId(accountId);
        }
        // Runs on both branches, after the contact data has been wiped.
        contactsRepository.wipeAllOtherData(accountId, emailAddress, protocol);
    }

    @Override
    public void wipe() {
        // Delegates the wipe to the base class.
        super.wipe();
    }
}
