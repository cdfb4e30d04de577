package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.mail.common.base.OnResourceCleared;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.FlagElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.ReadElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageMoveEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.model.ChangeType;
import com.brivirix.hd3.domain.model.GmailLabel;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.MessageMoveRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.MessageStateChangeRepository;
import com.brivirix.hd3.engine.adapter.EmailJobSyncAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NormalEmailCollector implements EmailUpdateCollector.IEmailCollector {
    private final static String TAG = NormalEmailCollector.class.getSimpleName();
    private final long mailboxId;
    final AccountEntity account;
    private final MessageStateChangeRepository messageStateChangeRepo;
    private final MessageMoveRepository messageMoveRepo;
    private final MessageRepository messageRepo;
    private final CategoryRepository categoryRepo;
    final double protocol;
    final Context context;

    private List<ChangeElement> changeElements = Lists.newArrayList();
    private ArrayList<Long> updatedIdList = new ArrayList<>();
    private static final int LIMITED_CHANGED_MESSAGE = 50;
    private boolean moreAvailable = false;

    // for log
    private int flagCount, readCount, categoryCount;

    NormalEmailCollector(Context context, DomainFactory factory, AccountEntity account, long mailboxId, double protocol) {
        this.context = context;
        this.account = account;
        this.mailboxId = mailboxId;
        this.protocol = protocol;

        this.messageStateChangeRepo = factory.getMessageStateChangeRepository();
        this.messageMoveRepo = factory.getMessageMoveRepository();
        this.messageRepo = factory.getMessageRepository();
        this.categoryRepo = factory.getCategoryRepository();
    }

    private List<MessageStateChangeEntity> getChanges() {
        boolean ignoreFavorite = protocol < 12.0;
        boolean ignoreCategory = protocol < 14.0;
        boolean ignoreExchangeFlag = protocol < 12.0;
        List<MessageStateChangeEntity> list = messageStateChangeRepo.getPeekChange(account.getId(), mailboxId, ignoreFavorite, ignoreCategory, ignoreExchangeFlag);

        List<MessageMoveEntity> moves = messageMoveRepo != null ? messageMoveRepo.getMoves(account.getId()) : Lists.<MessageMoveEntity>newArrayList();
        Set<Long> targetSet = Sets.newHashSet();
        if (moves != null) {
            for (MessageMoveEntity move : moves) {
                if (move.getSourceFolderKey() == mailboxId) {
                    targetSet.add(move.getMessageId());
                }
            }
        }

        if (!targetSet.isEmpty()) {
            List<MessageStateChangeEntity> movedChanges = messageStateChangeRepo.getPeekChange(account.getId(), targetSet, ignoreFavorite, ignoreCategory, ignoreExchangeFlag);
            if (movedChanges != null && !movedChanges.isEmpty()) {
                if (list == null) {
                    list = Lists.newArrayList();
                }
                list.addAll(movedChanges);
            }
        }
        return list;
    }

    @Override
    public void process() {
        List<MessageStateChangeEntity> list = getChanges();
        if (list == null || list.isEmpty()) {
            return;
        }

        int changeCount = 0;
        int cursorIndex = 0;
        flagCount = 0;
        readCount = 0;
        categoryCount = 0;

        for (MessageStateChangeEntity changedMessage : list) {
            cursorIndex++;
            long messageId = changedMessage.getMessageId();
            ReadElement readElement = null;
            FlagElement flagElement = null;
            boolean draftMessage = changedMessage.isDraftChanged();
            if (draftMessage) {
                LogTimber.tag(TAG).v("Draft message changed. not target");
                continue;
            }
            updatedIdList.add(messageId);
            changeCount++;

            if (TextUtils.isEmpty(changedMessage.getServerId())) {
                continue;
            }

            String serverId = changedMessage.getServerId();

            if (changedMessage.getNewFlagFavorite() != -1 || changedMessage.isFlagTimeChanged()
                    || changedMessage.isFlagSubjectChanged() || changedMessage.isFlagTypeChanged()) {

                if (ServerType.isDavidWebBox(account.getServerType())) {
                    flagElement = EmailJobSyncAdapter.createFlagElement(changedMessage.getRealNewFlagFavorite(),
                            null, null, null, null,
                            changedMessage.getFlagStartTime(), changedMessage.getFlagDueTime(),
                            changedMessage.getFlagCompleteTime(), changedMessage.getFlagReminder());
                } else {
                    flagElement = EmailJobSyncAdapter.createFlagElement(changedMessage.getRealNewFlagFavorite(),
                            changedMessage.getNewFlagSubject(),
                            changedMessage.getOldFlagSubject(),
                            changedMessage.getNewFlagType(),
                            changedMessage.getOldFlagType(),
                            changedMessage.getFlagStartTime(),
                            changedMessage.getFlagDueTime(),
                            changedMessage.getFlagCompleteTime(),
                            changedMessage.getFlagReminder());
                }

                flagCount++;
            }

            int newRead = changedMessage.getNewFlagRead();
            if (newRead != -1) {
                readElement = newRead == 1 ? ReadElement.READ : ReadElement.UNREAD;
                readCount++;
            }

            CategoriesElement categoriesElement = null;
            List<GmailLabel> gmailLabels = null;

            String categories = changedMessage.getNewCategory();
            final String oldCategory = changedMessage.getOldCategory();

            if (categories != null) {
                if (account.isGmailProtocolType()) {
                    List<Long> oldCategories = categoryRepo.convertStringToIndexes(oldCategory);
                    List<Long> currentCategories = categoryRepo.convertStringToIndexes(categories);

                    List<Long> addLabels = Lists.newArrayList(currentCategories);
                    addLabels.removeAll(oldCategories);

                    oldCategories.removeAll(currentCategories);
                    List<Long> removeLabels = Lists.newArrayList(oldCategories);

                    gmailLabels = Lists.newArrayList();
                    gmailLabels.addAll(categoryRepo.createGmailLabelForUpSync(account, addLabels, ChangeType.Create));
                    gmailLabels.addAll(categoryRepo.createGmailLabelForUpSync(account, removeLabels, ChangeType.Delete));

                } else {
                    List<String> categoryNames = messageRepo.getCategoryList(account, categories);

                    final CategoryElement[] elements = new CategoryElement[categoryNames.size()];
                    int i = 0;

                    for (String category : categoryNames) {
                        elements[i] = new CategoryElement(category);
                        i++;
                    }

                    categoriesElement = new CategoriesElement(elements);
                    categoryCount++;
                }
            }

            if (readElement != null || flagElement != null || categoriesElement != null || gmailLabels != null) {
                ApplicationDataElement.EmailProperties properties =
                        ApplicationDataElement.EmailProperties.createInstance(
                                readElement, flagElement, categoriesElement, -1L, gmailLabels, 0, null);

                ApplicationDataElement applicationDataElement =
                        ApplicationDataElement.createInstance(properties, null,
                                null, null, null);

                ChangeElement changeElement =
                        ChangeElement.createInstance(new ServerId(serverId, null, messageId),
                                applicationDataElement);

                changeElements.add(changeElement);
            }

            if (changeCount >= LIMITED_CHANGED_MESSAGE) {
                break;
            }
        }

        if (list.size() > cursorIndex) {
            moreAvailable = true;
        }
    }

    @Override
    public List<ChangeElement> getChangeItemList() {
        return changeElements;
    }

    @Override
    public ArrayList<Long> getUpdatedIdList() {
        return updatedIdList;
    }

    @Override
    public HashMap<Long, String> getDraftUpdateList() {
        return null;
    }

    @Override
    public boolean hasMoreAvailable() {
        return moreAvailable;
    }

    @Override
    public String toLogs() {
        try {
            return String.format(Locale.US, "[F:%d, R:%d, C:%d]", flagCount, readCount, categoryCount);
        } catch (Exception err) {
            return "";
        }
    }

    @Override
    public List<OnResourceCleared> getClearItems() {
        return Lists.newArrayList();
    }
}
