/*
 * Converts notes between local NoteEntity records and AirSync ApplicationDataElement payloads for
 * the "Notes" collection. Outgoing, getLocalChange packs the body, body type, subject and category
 * names resolved from the stored category index string; incoming, getAddOrUpdateItem fills a new
 * or existing NoteEntity from server data. After a sync round that ends without exception, without
 * more server data and successfully, cleanup asks the repository to tidy moved items and records
 * whether any were found. hasMoreItemToSync then reports that once and clears it. Server-id checks
 * and the static wipeAll both go through the notes repository.
 */
package com.brivirix.hd3.engine.adapter;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.Notes.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Notes.CategoryElement;
import com.brivirix.hd3.domain.entity.CommonSyncEntity;
import com.brivirix.hd3.domain.entity.NoteEntity;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.NotesRepository;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;
import com.brivirix.nfm.Time;

import java.util.List;

public class NotesJobSyncAdapter extends AbstractExtJobSyncAdapter {
    public final static String TAG = NotesJobSyncAdapter.class.getSimpleName();

    private final CategoryRepository mCategoryRepo;
    private final NotesRepository mRepository;
    private String[] mBindArguments = new String[2];
    /**
     * Set by cleanup when moved notes were cleaned up, and consumed by hasMoreItemToSync, which
     * returns it as true at most once before resetting it.
     */
    private boolean mHasMoreItemSync;

    public NotesJobSyncAdapter(AbstractSyncHandlerBase handler) {
        super(handler, handler.getDomainFactory().getNotesRepository());
        mCategoryRepo = mDomainFactory.getCategoryRepository();
        mRepository = mDomainFactory.getNotesRepository();
    }

    @Override
    public IOmissibleValueChecker getOmissibleValueChecker(CommonSyncEntity item) {
        // Notes supply no omissible-value checker, and getLocalChange does not use the checker it
        // is given.
        return null;
    }

    @Override
    public ApplicationDataElement getLocalChange(CommonSyncEntity update, IOmissibleValueChecker omissibleValueChecker) {
        final NoteEntity note = (NoteEntity)update;
        final String body = note.getBody();
        final String bodyType = String.valueOf(note.getBodyType());
        final String subject = note.getSubject();
        final String catIdx = note.getCategories();
        CategoriesElement categoryInternal = null;
        // An empty or null index string sends a null Categories element instead of an empty one.
        if (!TextUtils.isEmpty(catIdx)) {
            final long accountId = mAccount.getId();
            // The repository turns the account's stored category index string into category names,
            // and each name is wrapped as its own CategoryElement.
            final List<String> catArray = mCategoryRepo.buildCategories(accountId, catIdx);
            final List<CategoryElement> cats = Lists.newArrayList();
            for (String category : catArray) {
                cats.add(CategoryElement.createInstance(category));
            }
            categoryInternal = new CategoriesElement(cats.toArray(new CategoryElement[0]));
        }

        final ApplicationDataElement.NotesProperties notes = ApplicationDataElement.NotesProperties.createInstance(body,
                bodyType, subject, categoryInternal, null);
        // The body and body type go both into the Notes properties and into the outer element.
        return ApplicationDataElement.createInstance(notes, body, bodyType);
    }

    @Override
    public String getCollectionClassName() {
        return "Notes";
    }

    @Override
    public boolean isExistServerId(String serverId) {
        return mRepository.isExistServerId(serverId, mMailbox);
    }

    @Override
    public boolean hasMoreItemToSync() {
        if (mHasMoreItemSync) {
            mHasMoreItemSync = false;
            return true;
        }
        return false;
    }

    @Override
    public void cleanup(boolean inException, boolean moreAvailable, boolean syncSuccess) {
        super.cleanup(inException, moreAvailable, syncSuccess);
        mHasMoreItemSync = false;
        // The flag was reset just above, so a round that failed or has more data pending never
        // leaves an earlier true behind.
        if (!inException && !moreAvailable && syncSuccess) {
            int moveCount = mRepository.cleanUpMovedItems(mMailbox);
            mHasMoreItemSync = (moveCount > 0);
            if (mHasMoreItemSync) {
                LogTimber.tag(TAG).i("Update notes (moved) : " + moveCount);
            }
        }
    }

    @Override
    public NoteEntity getAddOrUpdateItem(ApplicationDataElement data, CommonSyncEntity originalItem) {
        final boolean newItem;
        final String notPresent = "";
        NoteEntity item;
        if (originalItem != null) {
            item = (NoteEntity) originalItem;
            newItem = false;
        } else {
            item = mRepository.createEmptyNote();
            newItem = true;
        }

        // A null payload yields null whether the note was found or freshly created.
        if (data == null) {
            return null;
        }

        final StringBuffer buffer = new StringBuffer(0x1000);

        if (data.mNotes != null) {
            final ApplicationDataElement.NotesProperties notes = data.mNotes;

            // Sync flags are cleared only when the payload carries Notes properties.
            item.setSyncFlags(0);

            // categories
            String categories;
            if (notes.mCategories != null && notes.mCategories.mCategory != null) {
                mCategoryRepo.createCategoryIndexesStr(mMailbox.getAccountKey(),
                        CategoriesElement.toStringList(notes.mCategories.mCategory), true);
                // Category names are stored as an index string for the mailbox's account; with no
                // categories in the payload the field is set to null, so a server-side removal
                // clears the local value.
                item.setCategories(mCategoryRepo.createCategoryIndexesStr(mMailbox.getAccountKey(),
                        CategoryElement.toStringList(notes.mCategories.mCategory), true));

                for (CategoryElement category : notes.mCategories.mCategory) {
                    if (category == null) {
                        continue;
                    }
                    categories = category.value();
                    buffer.append(categories).append('\n');
                }
            } else {
                item.setCategories(null);
            }

            if (notes.mExtraInfo != null) {
                // The server history id becomes the note's etag as a decimal string.
                item.setEtag(String.valueOf(notes.mExtraInfo.getHistoryId()));
            }

            // subject
            String subject;
            if (notes.mSubject != null) {
                subject = notes.mSubject.value();
                item.setSubject(subject);
            }

            // lastModifiedDate
            long modifiedTime;
            // An unparsable date falls back to the current time. The created date is set only for
            // new notes, so existing notes keep their original creation time.
            if (notes.mLastModifiedDate != null) {
                try {
                    Time time = new Time();
                    time.parse(notes.mLastModifiedDate.value());
                    modifiedTime = time.toMillis(true);
                } catch (RuntimeException e) {
                    modifiedTime = System.currentTimeMillis();
                }
                item.setLastModifiedDate(modifiedTime);
                if (newItem) {
                    item.setCreatedDate(modifiedTime);
                }
            } else {
                modifiedTime = System.currentTimeMillis();
                item.setLastModifiedDate(modifiedTime);
                if (newItem) {
                    item.setCreatedDate(modifiedTime);
                }
            }
        }

        // Body
        String body, snippet;
        int size = 0;
        // Without a Body element the method returns null, even though the item may already have
        // been changed from the Notes properties above.
        if (data.mBody != null) {
            if (data.mBody.mData != null) {
                body = data.mBody.mData.value();
                item.setBody(body);
            } else {
                body = notPresent;
                item.setBody("");
            }

            // Size is the body's character count and is written only for a non-empty body, so an
            // empty body leaves any earlier size in place.
            if (!TextUtils.isEmpty(body)) {
                size = body.length();
                item.setSize(size);
            }

            if (data.mBody.mType != null) {
                item.setBodyType(data.mBody.mType.enumValue());
            }

            if (data.mBody.mEstimatedDataSize != null) {
            }
            // snippet
            if (!TextUtils.isEmpty(body) && size > 0) {
                // For example, a 1200-character body yields its first 500 characters as the
                // snippet, while a 300-character body is used whole.
                final int SNIPPET_BODY_LIMIT = 500;
                    if (size > SNIPPET_BODY_LIMIT) {
                        snippet = body.substring(0, SNIPPET_BODY_LIMIT);
                    } else {
                        snippet = body.substring(0, size);
                    }
                item.setSnippet(snippet);
            } else {
                snippet = "";
                item.setSnippet(snippet);
            }

            if (!newItem) {
                // An existing note with a body but no subject gets an empty subject instead of
                // null.
                if (item.getSubject() == null && item.getBody() != null) {
                    item.setSubject("");
                }
            }

            // 1 = truncated, 2 = complete
            if (data.mBody.mTruncated != null) {
                // Any Truncated element, whatever its value, marks the note truncated; only its
                // absence marks it complete.
                item.setFlags(1);
            } else {
                item.setFlags(2);
            }
            return item;
        } else {
            return null;
        }
    }

    /**
     * Static, so it needs only a repository and an account id and no adapter instance; it removes
     * every note stored for that account.
     */
    public static void wipeAll(NotesRepository repository, long accountId) {
        LogTimber.tag(TAG).d("Notes wipeAll. accountId=%d", accountId);
        // delete all notes.
        repository.wipeDataByAccountId(accountId);
    }
}
