/*
 * Builds the attachment add and delete elements to upload for one calendar event. The constructor
 * takes the attachment and calendar repositories from the domain factory. process() reads the
 * event's current attachments and passes them through BodyAttachmentBuilder to get the ones to
 * add. It then compares the file references the calendar repository holds for the event with the
 * current attachments' locations to find the ones to delete. Results collect in two lists that
 * getAddElements and getDeleteElements return, so process must run first, and calling it again
 * appends to the same lists.
 */
package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.DeleteElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;

import java.util.ArrayList;
import java.util.List;

public class EventAttachmentCollector {

    final Context context;
    final boolean isAdd;
    final long eventId;
    private final AttachmentRepository attachmentRepo;
    private final CalendarRepository calendarRepo;
    private final DomainFactory domainFactory;
    /**
     * Both lists are created in the constructor and are never null, and the getters hand out these
     * same list objects.
     */
    private List<AddElement> upsyncAddAttachments;
    private List<DeleteElement> upsyncDeleteAttachments;


    public EventAttachmentCollector(Context context, DomainFactory domainFactory, boolean isAdd, long eventId) {
        upsyncAddAttachments = Lists.newArrayList();
        upsyncDeleteAttachments = Lists.newArrayList();

        this.context = context;
        this.isAdd = isAdd;
        this.eventId = eventId;
        this.domainFactory = domainFactory;
        this.attachmentRepo = domainFactory.getAttachmentRepository();
        this.calendarRepo = domainFactory.getCalendarRepository();
    }

    public void process() {
        AttachmentEntity[] attachmentList = attachmentRepo.getAttachmentWithEventId(eventId, false);
        // With no attachment array, process returns before the delete comparison, so both lists
        // stay empty even if the calendar repository still holds file references for the event.
        if (attachmentList == null) {
            return;
        }

        BodyAttachmentBuilder attachmentBuilder =
                new BodyAttachmentBuilder(context, domainFactory, null, attachmentList, false);
        attachmentBuilder.build();

        ArrayList<SyncableAttachment> syncableAttachments = attachmentBuilder.getAddDraftAttachments();


        if (syncableAttachments != null && !syncableAttachments.isEmpty()) {
            for (SyncableAttachment attach : syncableAttachments) {
                // A null from createAddElement drops that attachment without adding anything for
                // it.
                AddElement addElement = SyncableAttachment.createAddElement(attach);
                if (addElement != null) {
                    upsyncAddAttachments.add(addElement);
                }
            }
        }

        // getDeletedAttachments always returns a list, possibly empty, so the loop needs no null
        // check.
        List<String> fileReferences = getDeletedFileReferences(eventId, attachmentList);
        for (String fileReference: fileReferences) {
            DeleteElement deleteElement = SyncableAttachment.createDeleteElement(fileReference);
            if (deleteElement != null) {
                upsyncDeleteAttachments.add(deleteElement);
            }
        }
    }

    public List<AddElement> getAddElements() {
        return upsyncAddAttachments;
    }

    public List<DeleteElement>getDeleteElements() {
        return upsyncDeleteAttachments;
    }


    /**
     * Static helper that returns the file reference text carried by a delete element, or null when
     * the element or its reference is missing.
     */
    public static String getDeleteFileReferences(DeleteElement delete) {
        if (delete != null && delete.mFileReference != null) {
            return delete.mFileReference.value();
        }

        return null;
    }


    private List<String> getDeletedFileReferences(long eventId, AttachmentEntity[] attachmentList) {
        List<String> fileReferences = getFileReferences(eventId);
        return getDeletedAttachments(fileReferences, attachmentList);
    }

    private List<String> getFileReferences(long eventId) {
        return calendarRepo.getAttachmentFileReferences(eventId);
    }

    /**
     * Keeps each non-empty old reference that matches no current attachment's location; for
     * example, old [a, b, ""] against current locations [b] gives [a].
     */
    private List<String> getDeletedAttachments(List<String> oldFileReferences, AttachmentEntity[] currentAttachmentList) {
        List<String> fileReferences = Lists.newArrayList();
        if (oldFileReferences == null) {
            return fileReferences;
        }

        for (String oldFileReference: oldFileReferences) {
            if (TextUtils.isEmpty(oldFileReference)) {
                continue;
            }

            // An empty current array means nothing remains, so every non-empty old reference
            // counts as deleted.
            if (currentAttachmentList == null || currentAttachmentList.length == 0) {
                fileReferences.add(oldFileReference);
                continue;
            }


            boolean found = false;
            for (AttachmentEntity cur : currentAttachmentList) {
                if (oldFileReference.equals(cur.getLocation())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                fileReferences.add(oldFileReference);
            }

        }

        return fileReferences;
    }

}
