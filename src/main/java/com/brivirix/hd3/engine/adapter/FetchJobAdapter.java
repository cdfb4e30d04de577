/*
 * Applies the Fetch results of an EAS Sync reply to messages already stored on the device. parse
 * walks every fetch for the folder's collection, resolves the local mailbox and message ids, and
 * has createEmailMessage turn the Email-namespace properties into header fields and flags. It then
 * assembles a body from either the Email or the AirSyncBase body element and writes the item, the
 * body when one was given, the snippet and the full-text index. Most of the job-adapter interface
 * throws UnsupportedOperationException, and cleanup and both wipes do nothing, so the parse path
 * is the only one this adapter serves.
 */
package com.brivirix.hd3.engine.adapter;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.ImportanceElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.model.FetchEmailBody;
import com.brivirix.hd3.domain.model.FetchEmailItem;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.RFC2047;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.hd3.engine.eas.handler.EasSyncHandler;
import com.brivirix.nfm.NFMVeritas;

import java.io.IOException;
import java.util.List;

public class FetchJobAdapter extends AbstractJobSyncAdapter {
    private final static String TAG = "FetchJobAdapter";
    private static final String[] ID_PROJECTION = new String[]{BaseColumns._ID};

	private final MessageRepository mMessageRepository;
	private final MailboxRepository mMailboxRepository;
	private final ComplianceManager mComplianceManager;
	private final CategoryRepository mCategoryRepository;
	private final NFMVeritas mVeritas;

    String [] mBindArgument = new String[1];
    String [] mBindArguments = new String[2];


	/**
	 * The super constructor must run first because mDomainFactory and mAccount come from the base
	 * class; mComplianceManager has to be assigned before mVeritas, which is looked up per account
	 * from it.
	 */
	public FetchJobAdapter(final EasSyncHandler handler) {
		super(handler);

		mComplianceManager = mDomainFactory.getComplianceManager();
		mVeritas = mComplianceManager.getVeritas(mAccount);
		mCategoryRepository = mDomainFactory.getCategoryRepository();
        mMailboxRepository = mDomainFactory.getMailboxRepository();
        mMessageRepository = mDomainFactory.getMessageRepository();
	}

	/**
	 * No state is kept between passes, so there is nothing to finish or release here.
	 */
	@Override
	public void cleanup(boolean wasInterrupted, boolean hasMoreAvailable, boolean isSuccess) {
	}

	/**
	 * Throws so that this adapter cannot be driven as an ordinary collection sync; only parse is
	 * meant to be called.
	 */
	@Override
	public boolean isSyncable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<AddElement> getAddItemList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ChangeElement> getChangeItemList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeleteElement> getDeleteItemList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DeleteAndAddItem> getDeleteAndAddItemList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void wipe() {
	}

	@Override
	public void wipeAll() {
	}

    /**
     * The base preparation still runs before the exception, so any side effects it has happen even
     * though the call fails.
     */
    @Override
    public boolean onCommandPrepare() {
        super.onCommandPrepare();
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCommandExecuted() {
        throw new UnsupportedOperationException();
    }

	/**
	 * Each field is set only when its element is present in the fetch; absent elements leave the
	 * builder's defaults. A fetch with no ApplicationData still yields a builder carrying only the
	 * loaded flag.
	 */
	private FetchEmailItem.Builder createEmailMessage(FetchElement fetch) {
		// The assert is active only when assertions are enabled; otherwise a null fetch fails with
		// a NullPointerException on the next read.
		assert fetch != null;

		FetchEmailItem.Builder fetchEmailItem = FetchEmailItem.Builder.aFetchEmailItem();

		ApplicationDataElement appData = fetch.mApplicationData;

        // Set unconditionally, so every fetched item is stored as loaded whether or not any
        // properties came back.
        fetchEmailItem.withFlagLoaded(1);

		if (appData != null) {
			ApplicationDataElement.EmailProperties email = appData.mEmail;
			if (email != null) {
				if (email.mBodyTruncated != null) {
					int truncated = email.mBodyTruncated.intValue();
					// Only a positive count marks the fetch error 2; a value of 0 leaves the error
					// flag unset.
					if (truncated > 0) {
						fetchEmailItem.withFlagsFetchError(2);
					}
				}
				if (email.mCategories != null) {
					if (email.mCategories.mCategory != null) {
						String categoryIds = mCategoryRepository.createCategoryIndexesStr(mMailbox.getAccountKey(), CategoryElement.toStringList(email.mCategories.mCategory), true);
                        fetchEmailItem.withCategoryIndex(categoryIds);
					}
				}
				if (email.mImportance != null) {
					String priority = ImportanceElement.convertEasImportanceToUiPriority(email.mImportance.enumValue());
                    fetchEmailItem.withPriority(priority);
				}
				if (email.mThreadTopic != null) {
                    fetchEmailItem.withThreadTopic(email.mThreadTopic.value());
				}
				if (email.mConversationId != null) {
                    fetchEmailItem.withConversationId(email.mConversationId.value());
				}
				if (email.mConversationIndex != null) {
                    fetchEmailItem.withConversationIndex(email.mConversationIndex.value());
				}
				if (email.mCc != null) {
                    // The raw Cc header is parsed into addresses and re-packed into the stored
                    // list format, so the stored value is not the header text itself.
                    Address [] addresses = Address.parse(email.mCc.value());
                    String ccAddresses = Address.pack(addresses);
                    fetchEmailItem.withCcList(ccAddresses);
				}
				if (email.mDateReceived != null) {
					long timestamp = DateTimeUtils.parseEmailDateTimeMillisToMillis(email.mDateReceived.value());
                    fetchEmailItem.withTimestamp(timestamp);
				}
				if (email.mFrom != null) {
					Address[] addresses = Address.parse(email.mFrom.value());
					// The display name comes from the first From address only; if parsing yields
					// no addresses the display name stays unset while the from list is still
					// packed.
					if (addresses != null && addresses.length > 0) {
                        fetchEmailItem.withDisplayName(addresses[0].toFriendly());
					}
					String from = Address.pack(addresses);
                    fetchEmailItem.withFromList(from);
				}
				if (email.mMessageClass != null) {
					// Flags are rebuilt from zero and only the first matching branch applies.
					// Because "IPM.Note.SMIME" is a prefix of "IPM.Note.SMIME.MultipartSigned",
					// the signed check must come first: "IPM.Note.SMIME.MultipartSigned" gets
					// FLAG_SIGNED, while "IPM.Note.SMIME" gets FLAG_ENCRYPTED. A class that
					// matches no branch stores 0.
					int flags = 0;
					String messageClass = email.mMessageClass.value();
					if (messageClass.equals("IPM.Schedule.Meeting.Request")) {
						flags |= 4;
					} else if (messageClass.equals("IPM.Schedule.Meeting.Canceled")) {
						flags |= 8;
					} else if (messageClass.contains("IPM.Note.Rules.OofTemplate.Microsoft")) {
						flags |= 0x8000000;
					} else if (messageClass.contains("IPM.Note.SMIME.MultipartSigned")) {
						// A class that also contains "REPORT." matches the branch but adds no bit,
						// so its flags end up 0.
						if (!messageClass.contains("REPORT.")) {
							flags |= MessageEntity.FLAG_SIGNED;
						}
					} else if (messageClass.contains("IPM.Note.SMIME")) {
						if (!messageClass.contains("REPORT.")) {
							flags |= MessageEntity.FLAG_ENCRYPTED;
						}
					} else if (messageClass.contains("IPM.InfoPathForm")) {
						flags |= 0x800000;
					} else if (messageClass.contains("IPM.VoiceNotes")) {
						flags |= 0x1000000;
					} else if (messageClass.contains("IPM.Sharing")) {
						flags |= 0x2000000;
					} else if (messageClass.contains("IPM.Post.Rss")) {
						flags |= 0x4000000;
					} else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Pos")) {
						flags |= 0x40;
					} else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Tent")) {
						flags |= 0x100;
					} else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Neg")) {
						flags |= 0x80;
					} else if (messageClass.contains("IPM.Note.EnterpriseVault.Shortcut")) {
						// The bits for an Enterprise Vault shortcut come from the account's
						// NFMVeritas instance rather than from a constant.
						flags |= mVeritas.getFlags();
					}
                    fetchEmailItem.withFlags(flags);
				}
				if (email.mReplyTo != null) {
					Address[] addresses = Address.parse(email.mReplyTo.value());
					String replyTo = Address.pack(addresses);
                    fetchEmailItem.withReplyToList(replyTo);
				}
				if (email.mSubject != null) {
					// The subject is decoded from RFC 2047 encoded-words before it is stored.
					String subject = RFC2047.decodeText(email.mSubject.value(), false);
                    fetchEmailItem.withSubject(subject);
				}
				if (email.mTo != null) {
					Address[] addresses = Address.parse(email.mTo.value());
					String to = Address.pack(addresses);
                    fetchEmailItem.withToList(to);
				}
			}
			if (appData.mBody != null) {
				BodyElement body = appData.mBody;
				if (body.mTruncated != null) {
					String rawTruncated = body.mTruncated.value();

					// An empty Truncated value is ignored. Boolean.parseBoolean is true only for
					// "true" in any case, so a value of "1" does not set the fetch error.
					if (!TextUtils.isEmpty(rawTruncated)) {
						boolean isTruncated = Boolean.parseBoolean(rawTruncated);
						if (isTruncated) {
							fetchEmailItem.withFlagsFetchError(2);
						}
					}
				}
			}
		}

		return fetchEmailItem;
	}

	@Override
	public boolean parse(String folderServerId, TopLevelElement element) throws IOException {
		SyncElement syncElement = (SyncElement) element;
		CollectionIdElement collectionId = CollectionIdElement.createInstance(folderServerId);
		FetchElement[] fetches = SyncElement.getFetch(syncElement, collectionId);
		if (fetches != null) {
			for (FetchElement fetch : fetches) {
				StatusElement status = fetch.getStatus();
				if (status == StatusElement.SUCCESS) {
					String messageServerId = null;
					if (fetch.mServerId != null) {
						messageServerId = fetch.mServerId.value();
					}

					if (messageServerId == null) {
					    continue;
                    }

                    long mailBoxKey = mMailboxRepository.findMailBoxKey(mAccount.getId(), folderServerId);

					// -1 means the folder has no local mailbox, so the fetch cannot be matched to
					// a stored message.
					if (mailBoxKey == -1L) {
						continue;
                    }

					long messageId = mMessageRepository.getMessageId(mailBoxKey, messageServerId);

					// Header fields are built before the body, and the snippet is added to this
					// same builder later.
					FetchEmailItem.Builder builder = createEmailMessage(fetch);

					FetchEmailBody.Builder bodybuilder = new FetchEmailBody.Builder();

					if (builder != null) {
					    boolean success = true;

                        boolean completeSync = false;

						String snippet = "";

						ApplicationDataElement appData = fetch.mApplicationData;

						if (appData != null) {
							ApplicationDataElement.EmailProperties email = appData.mEmail;
							if (email != null) {

								// A body in the Email namespace is taken as plain text and clears
								// any HTML.
								if (email.mBody != null) {
									completeSync = true;

									bodybuilder.withTextBody(email.mBody.value());
									bodybuilder.withHtmlBody(null);
								}
							}

							if (appData != null) {
								BodyElement body = appData.mBody;
								if (body != null) {
									// When the body has no Type, "1" is assumed, so the data is
									// treated as plain text.
									String type = "1";
									if (body.mType != null) {
										type = body.mType.value();
									}

									// This branch runs after the Email-namespace one, so
									// AirSyncBase data replaces it when both are present.
									if (body.mData != null) {

										// "2" is the HTML body type
										if (type.equals("2")) {
											bodybuilder.withHtmlBody(body.mData.value());
											bodybuilder.withTextBody(null);
										} else {
                                            completeSync = true;

											bodybuilder.withTextBody(body.mData.value());
											bodybuilder.withHtmlBody(null);
										}
									}
								}
							}
                        }

						// The snippet is derived from whichever of the text or HTML body was set;
						// the other is null.
						FetchEmailBody fetchBody = bodybuilder.build();
                        snippet = mMessageRepository.getSnippet(fetchBody.getTextBody(), fetchBody.getHtmlBody());
						builder.withSnippet(snippet);

						FetchEmailItem fetchedItem = builder.build();
						// The body is written only when the item update touched at least one row
						// and the body builder was given some value; otherwise only the header
						// fields change.
						if (mMessageRepository.updateEmailFetchItem(messageId, fetchedItem) > 0
								&& !bodybuilder.isNotSet()) {
							mMessageRepository.updateBody(messageId, fetchBody);
						}

                        // The full-text index is refreshed for every stored fetch, whether or not
                        // a body was written.
                        mMessageRepository.updateMessageFts(mMailbox.getType(), messageId);

						if (!success) {
							LogTimber.tag(TAG).wtf("Sync[Fetch] failed...131091");
							throw new Exceptions.OutOfBinderTransation();
						} else {
                            LogTimber.tag(TAG).i("Sync[Fetch] success...");
                        }
					}
                } else {
                    LogTimber.tag(TAG).e("Sync[Fetch] failed... " + status);
                }
			}
		} else {
			LogTimber.tag(TAG).e("Sync has failed...(fetches is null)");
		}
		return false;
	}

	@Override
	public String getCollectionName() {
		return "Email";
	}

	@Override
	public String getUpLogs() {
		return "";
	}
}
