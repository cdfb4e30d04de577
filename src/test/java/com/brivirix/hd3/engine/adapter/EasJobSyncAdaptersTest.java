package com.brivirix.hd3.engine.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.CalendarContract.Attendees;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.TaskEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.event.CalendarOperations;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.TasksRepository;
import com.brivirix.hd3.engine.NxMailboxSyncHandler;
import com.brivirix.hd3.engine.service.EngineSyncAdapterFactory;
import com.brivirix.hd3.engine.syncerror.SyncResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The EAS adapters as the sync service creates them: a server Sync response handed to parse() is stored
 * in the repositories, and the changes made here come back as the Add/Change/Delete items to send up.
 */
@RunWith(RobolectricTestRunner.class)
public class EasJobSyncAdaptersTest {
    private static final String AS = "AirSync";
    private static final String FOLDER = "F1";

    private DomainFactory factory;
    private AccountEntity account;
    private MailboxEntity mailbox;

    private AbstractJobSyncAdapter adapterFor(int mailboxType) {
        factory = new DomainFactory(RuntimeEnvironment.getApplication());
        HostAuthEntity auth = new HostAuthEntity();
        auth.setAddress("mail.example.com");
        auth.setLoginId("me@example.com");
        factory.getHostAuthRepository().save(auth);
        account = new AccountEntity();
        account.setEmailAddress("me@example.com");
        account.setProtocolType(AccountEntity.PROTOCOL_EAS);
        account.setProtocolVersion("14.1");
        account.setHostAuthKeyRecv(auth.getId());
        factory.getAccountRepository().save(account);
        mailbox = factory.getMailboxRepository().newSystemMailbox(account.getId(), mailboxType);
        mailbox.setServerId(FOLDER);
        mailbox.setDisplayName("folder");
        mailbox.setSyncKey("1");
        factory.getMailboxRepository().save(mailbox);
        return (AbstractJobSyncAdapter) NxMailboxSyncHandler.getSyncHandler(RuntimeEnvironment.getApplication(),
                account, mailbox, false, false, 0, new EngineSyncAdapterFactory(factory), new SyncResult(),
                new CommandAlarm.NoAlarm(), factory).getSyncAdapter();
    }

    private static ContainerElement node(String ns, String tag, Element... children) {
        ContainerElement element = (ContainerElement) Element.create(ns, tag, true);
        for (Element child : children) {
            element.addChild(child);
        }
        return element;
    }

    private static Element leaf(String ns, String tag, String value) {
        StringElement element = (StringElement) Element.create(ns, tag, false);
        element.setValue(value);
        return element;
    }

    /** Add or Change of serverId carrying the fields (namespace, tag, value, ...) as its ApplicationData. */
    private static Element item(String command, String serverId, String... fields) {
        ContainerElement data = node(AS, "ApplicationData");
        for (int i = 0; i < fields.length; i += 3) {
            data.addChild(leaf(fields[i], fields[i + 1], fields[i + 2]));
        }
        return node(AS, command, leaf(AS, "ServerId", serverId), data);
    }

    private static Element delete(String serverId) {
        return node(AS, "Delete", leaf(AS, "ServerId", serverId));
    }

    /**
     * One Sync exchange as JobSync runs it: the local adds, changes and deletes to send up (returned), then
     * the server's answer for the folder (new sync key; Responses as given, the other items as Commands).
     */
    private List<List<? extends Element>> sync(AbstractJobSyncAdapter adapter, String syncKey, Element... items)
            throws Exception {
        adapter.onCommandPrepare();
        List<List<? extends Element>> sent = List.of(adapter.getAddItemList(), adapter.getChangeItemList(),
                adapter.getDeleteItemList());
        ContainerElement commands = node(AS, "Commands");
        ContainerElement collection = node(AS, "Collection", leaf(AS, "SyncKey", syncKey),
                leaf(AS, "CollectionId", FOLDER), leaf(AS, "Status", "1"), commands);
        for (Element item : items) {
            (item.tag().equals("Responses") ? collection : commands).addChild(item);
        }
        SyncElement sync = (SyncElement) Element.createTopLevel(AS, "Sync");
        sync.addChild(node(AS, "Collections", collection));
        assertFalse(adapter.parse(FOLDER, sync));
        adapter.cleanup(false, false, true);
        adapter.onCommandExecuted();
        assertEquals(syncKey, mailbox.getSyncKey());
        return sent;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Element> T only(List<? extends Element> items) {
        assertEquals(1, items.size());
        return (T) items.get(0);
    }

    @Test
    public void calendarAdapterStoresServerEventsAndSendsLocalEvents() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_CALENDAR);
        assertTrue(adapter instanceof CalendarJobBaseSyncAdapter);
        CalendarRepository calendar = factory.getCalendarRepository();
        long calendarId = calendar.getCalendarId(account.getEmailAddress(), account.getAccountManagerType(), mailbox);

        sync(adapter, "2",
                item("Add", "c1", "Calendar", "Subject", "Review", "Calendar", "StartTime", "20240501T100000Z",
                        "Calendar", "EndTime", "20240501T110000Z", "Calendar", "OrganizerEmail", "boss@example.com",
                        "Calendar", "MeetingStatus", "3"),
                item("Add", "c2", "Calendar", "Subject", "Lunch", "Calendar", "StartTime", "20240502T120000Z",
                        "Calendar", "EndTime", "20240502T130000Z", "Calendar", "OrganizerEmail", "me@example.com"));
        long c1 = calendar.getEventInfo(calendarId, "c1", mailbox).getId();
        assertEquals("boss@example.com", calendar.getEventInfo(calendarId, "c1", mailbox).getOrganizerEmail());
        assertTrue(calendar.isExistEvent(calendarId, "c2"));

        sync(adapter, "3",
                item("Change", "c1", "Calendar", "Subject", "Review v2", "Calendar", "StartTime", "20240501T120000Z",
                        "Calendar", "EndTime", "20240501T130000Z", "Calendar", "OrganizerEmail", "chief@example.com",
                        "Calendar", "MeetingStatus", "3"),
                delete("c2"));
        assertEquals(c1, calendar.getEventInfo(calendarId, "c1", mailbox).getId());
        assertEquals("chief@example.com", calendar.getEventInfo(calendarId, "c1", mailbox).getOrganizerEmail());
        assertFalse(calendar.isExistEvent(calendarId, "c2"));

        // here: a new event, c1 renamed, c3 deleted
        sync(adapter, "4", item("Add", "c3", "Calendar", "Subject", "Gym", "Calendar", "StartTime",
                "20240503T070000Z", "Calendar", "EndTime", "20240503T080000Z", "Calendar", "OrganizerEmail",
                "me@example.com"));
        CalendarOperations ops = new CalendarOperations(account);
        ops.setEvent(localEvent(-1, calendarId, null, "Party"));
        ops.addSeparator();
        ops.setEvent(localEvent(c1, calendarId, "c1", "Review moved"));
        ops.addSeparator();
        ops.updateRemove(calendar.getEventInfo(calendarId, "c3", mailbox).getId());
        calendar.safeBatchExecute(ops);

        List<List<? extends Element>> sent = sync(adapter, "5", node(AS, "Responses", node(AS, "Add",
                leaf(AS, "ClientId", "party-uid"), leaf(AS, "ServerId", "c4"), leaf(AS, "Status", "1"))));
        AddElement add = only(sent.get(0));
        assertEquals("party-uid", add.mClientId.value());
        assertEquals("Party", add.mApplicationData.mCalendar.mSubject.value());
        ChangeElement change = only(sent.get(1));
        assertEquals("c1", change.mServerId.value());
        assertEquals("Review moved", change.mApplicationData.mCalendar.mSubject.value());
        assertEquals("c3", this.<DeleteElement>only(sent.get(2)).mServerId.value());
        // the new event got its server id, the deleted one is gone, nothing is left to send
        assertTrue(calendar.isExistEvent(calendarId, "c4"));
        assertFalse(calendar.isExistEvent(calendarId, "c3"));
        sent = sync(adapter, "6");
        assertTrue(sent.get(0).isEmpty() && sent.get(1).isEmpty() && sent.get(2).isEmpty());
    }

    @Test
    public void anEventWithAnEmptyLocationIsKeptAndItsSyncKeyCommitted() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_CALENDAR);
        long calendarId = factory.getCalendarRepository().getCalendarId(account.getEmailAddress(),
                account.getAccountManagerType(), mailbox);
        sync(adapter, "2", item("Add", "c1", "Calendar", "Subject", "Review", "Calendar", "StartTime",
                "20240501T100000Z", "Calendar", "EndTime", "20240501T110000Z", "Calendar", "Location", null));
        assertTrue(factory.getCalendarRepository().isExistEvent(calendarId, "c1"));
    }

    @Test
    public void aRecurringEventWhoseExceptionHasAnEmptyBodyIsKeptWithTheException() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_CALENDAR);
        long calendarId = factory.getCalendarRepository().getCalendarId(account.getEmailAddress(),
                account.getAccountManagerType(), mailbox);
        sync(adapter, "2", node(AS, "Add", leaf(AS, "ServerId", "c1"), node(AS, "ApplicationData",
                leaf("Calendar", "Subject", "Standup"), leaf("Calendar", "StartTime", "20240501T090000Z"),
                leaf("Calendar", "EndTime", "20240501T091500Z"),
                node("Calendar", "Recurrence", leaf("Calendar", "Type", "0"), leaf("Calendar", "Interval", "1")),
                node("Calendar", "Exceptions", node("Calendar", "Exception",
                        leaf("Calendar", "ExceptionStartTime", "20240502T090000Z"),
                        leaf("Calendar", "StartTime", "20240502T100000Z"),
                        leaf("Calendar", "EndTime", "20240502T101500Z"), leaf("Calendar", "Subject", "Standup moved"),
                        node("AirSyncBase", "Body", leaf("AirSyncBase", "Type", "1"),
                                leaf("AirSyncBase", "Data", null)))))));
        List<EventEntity> events = factory.getCalendarRepository().getEvents(calendarId);
        assertEquals(2, events.size());
        assertTrue(events.stream().anyMatch(e -> "c1".equals(e.getOriginalSyncId())
                && "Standup moved".equals(e.getTitle())));
    }

    @Test
    public void anInvitationCarriesATitleAndPlaceWithCommasAndSemicolonsAsText() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_CALENDAR);
        CalendarRepository calendar = factory.getCalendarRepository();
        long calendarId = calendar.getCalendarId(account.getEmailAddress(), account.getAccountManagerType(), mailbox);
        EventEntity event = localEvent(-1, calendarId, null, "Budget, Q3; plan");
        event.setEventLocation("Room 1, Floor 2");
        AttendeeEntity ann = new AttendeeEntity();
        ann.setAttendeeEmail("ann@example.com");
        CalendarOperations ops = new CalendarOperations(account);
        ops.setEvent(event);
        ops.newAttendee(ann, false);
        ops.addSeparator();
        calendar.safeBatchExecute(ops);
        sync(adapter, "2", node(AS, "Responses", node(AS, "Add", leaf(AS, "ClientId", "party-uid"),
                leaf(AS, "ServerId", "c1"), leaf(AS, "Status", "1"))));

        long outbox = factory.getMailboxRepository().findMailboxOfType(account.getId(), MailboxEntity.TYPE_OUTBOX);
        MessageEntity invitation = factory.getMessageRepository().getMessages(outbox).get(0);
        String ics = new String(invitation.getAttachments().get(0).getContentBytes(), StandardCharsets.UTF_8);
        assertTrue(ics, ics.contains("\r\nSUMMARY:Budget\\, Q3\\; plan\r\n"));
        assertTrue(ics, ics.contains("\r\nLOCATION:Room 1\\, Floor 2\r\n"));
    }

    @Test
    public void aDraftAddAnsweredWithoutApplicationDataTakesItsServerId() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_DRAFTS);
        MessageRepository messages = factory.getMessageRepository();
        MessageEntity draft = messages.createEmptyMessage();
        draft.setAccountKey(account.getId());
        draft.setMailboxKey(mailbox.getId());
        draft.setSubject("Plan");
        messages.save(draft);
        sync(adapter, "2", node(AS, "Responses", node(AS, "Add", leaf(AS, "ClientId", String.valueOf(draft.getId())),
                leaf(AS, "ServerId", "d1"), leaf(AS, "Status", "1"))));
        assertEquals("d1", messages.getMessage(draft.getId()).getServerId());
    }

    /** A task added here (not yet on the server); returns its row id, the client id it goes up with. */
    private long localTask(String subject) {
        TaskEntity task = factory.getTasksRepository().createEmptyTask();
        task.setMailboxKey(mailbox.getId());
        task.setSubject(subject);
        return factory.getTasksRepository().save(task);
    }

    private static Element addResponse(String clientId, String serverId, String status) {
        ContainerElement add = node(AS, "Add", leaf(AS, "ClientId", clientId), leaf(AS, "ServerId", serverId));
        if (status != null) {
            add.addChild(leaf(AS, "Status", status));
        }
        return add;
    }

    @Test
    public void anAddResponseOfAnUnknownClientIdLeavesTheNextOnesApplied() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_TASKS);
        long planId = localTask("Plan");
        sync(adapter, "2", node(AS, "Responses", addResponse("999", "t9", "1"),
                addResponse(String.valueOf(planId), "t4", "1")));
        assertTrue(factory.getTasksRepository().isExistServerId("t4", mailbox));
        assertFalse(factory.getTasksRepository().hasMoreItemToSync(mailbox));
    }

    @Test
    public void anAddResponseWithoutStatusLeavesTheItemToSendAgain() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_TASKS);
        long planId = localTask("Plan");
        sync(adapter, "2", node(AS, "Responses", addResponse(String.valueOf(planId), "t4", null)));
        assertFalse(factory.getTasksRepository().isExistServerId("t4", mailbox));
        AddElement again = only(sync(adapter, "3").get(0));
        assertEquals(String.valueOf(planId), again.mClientId.value());
    }

    /** adapterFor's folder, with its account on the given protocol version. */
    private AbstractJobSyncAdapter adapterFor(int mailboxType, String protocolVersion) {
        adapterFor(mailboxType);
        account.setProtocolVersion(protocolVersion);
        factory.getAccountRepository().save(account);
        return (AbstractJobSyncAdapter) NxMailboxSyncHandler.getSyncHandler(RuntimeEnvironment.getApplication(),
                account, mailbox, false, false, 0, new EngineSyncAdapterFactory(factory), new SyncResult(),
                new CommandAlarm.NoAlarm(), factory).getSyncAdapter();
    }

    @Test
    public void anAttachmentAddedToAnEventGetsTheFileReferenceOfTheChangeResponse() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_CALENDAR, "16.0");
        assertTrue(adapter instanceof CalendarJobV16LaterSyncAdapter);
        CalendarRepository calendar = factory.getCalendarRepository();
        long calendarId = calendar.getCalendarId(account.getEmailAddress(), account.getAccountManagerType(), mailbox);
        sync(adapter, "2", item("Add", "c0", "Calendar", "Subject", "Standup", "Calendar", "StartTime", "20240501T090000Z",
                "Calendar", "EndTime", "20240501T091500Z", "Calendar", "OrganizerEmail", "me@example.com"),
                item("Add", "c1", "Calendar", "Subject", "Review", "Calendar", "StartTime", "20240501T100000Z",
                "Calendar", "EndTime", "20240501T110000Z", "Calendar", "OrganizerEmail", "me@example.com"));
        // here: a file attached to the second event (the attachment row id is not the event's)
        long eventId = calendar.getEventInfo(calendarId, "c1", mailbox).getId();
        AttachmentEntity file = factory.getAttachmentRepository().createEmptyAttachment();
        file.setFileName("agenda.txt");
        file.setContentUri("file:///agenda.txt");
        file.setSize(5);
        CalendarOperations ops = new CalendarOperations(account);
        ops.setEvent(localEvent(eventId, calendarId, "c1", "Review"));
        ops.addSeparator();
        ops.updatedAttachment(file, eventId);
        calendar.safeBatchExecute(ops);
        long fileId = factory.getAttachmentRepository().getAttachmentWithEventId(eventId, false)[0].getId();

        sync(adapter, "3", node(AS, "Responses", node(AS, "Change", leaf(AS, "ServerId", "c1"), leaf(AS, "Status", "1"),
                node(AS, "ApplicationData", node("AirSyncBase", "Attachments", node("AirSyncBase", "Attachment",
                        leaf("AirSyncBase", "ClientId", fileId + "-1"), leaf("AirSyncBase", "FileReference", "c1:1")))))));
        assertEquals("c1:1", factory.getAttachmentRepository().getAttachment(fileId).getLocation());
    }

    @Test
    public void aMeetingWithTooManyAttendeesToKeepIsNotSentUpWhenChangedHere() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_CALENDAR);
        CalendarRepository calendar = factory.getCalendarRepository();
        long calendarId = calendar.getCalendarId(account.getEmailAddress(), account.getAccountManagerType(), mailbox);
        ContainerElement attendees = node("Calendar", "Attendees");
        for (int i = 0; i <= AbstractCalendarJobSyncAdapter.MAX_SYNCED_ATTENDEES; i++) {
            attendees.addChild(node("Calendar", "Attendee", leaf("Calendar", "Email", "a" + i + "@example.com"),
                    leaf("Calendar", "Name", "A" + i)));
        }
        sync(adapter, "2", node(AS, "Add", leaf(AS, "ServerId", "c1"), node(AS, "ApplicationData",
                leaf("Calendar", "Subject", "All hands"), leaf("Calendar", "StartTime", "20240501T100000Z"),
                leaf("Calendar", "EndTime", "20240501T110000Z"), leaf("Calendar", "OrganizerEmail", "me@example.com"),
                leaf("Calendar", "MeetingStatus", "1"), attendees)));
        // here: the meeting renamed; its attendees were not kept, so it must not go up
        EventEntity event = calendar.getEvents(calendarId).get(0);
        event.setTitle("All hands moved");
        event.setDirty(1);

        assertTrue(sync(adapter, "3").get(1).isEmpty());
        assertTrue(sync(adapter, "4").get(1).isEmpty());
    }

    @Test
    public void anOccurrenceDeclinedHereThatWaitsForTheNextSyncKeepsItsStatus() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_CALENDAR);
        CalendarRepository calendar = factory.getCalendarRepository();
        long calendarId = calendar.getCalendarId(account.getEmailAddress(), account.getAccountManagerType(), mailbox);
        List<Element> adds = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            adds.add(item("Add", "e" + i, "Calendar", "Subject", "Slot " + i, "Calendar", "StartTime",
                    "2024050" + i + "T070000Z", "Calendar", "EndTime", "2024050" + i + "T080000Z",
                    "Calendar", "OrganizerEmail", "me@example.com"));
        }
        adds.add(node(AS, "Add", leaf(AS, "ServerId", "c1"), node(AS, "ApplicationData",
                leaf("Calendar", "Subject", "Standup"), leaf("Calendar", "UID", "standup-uid"),
                leaf("Calendar", "StartTime", "20240501T090000Z"), leaf("Calendar", "EndTime", "20240501T091500Z"),
                leaf("Calendar", "OrganizerEmail", "boss@example.com"), leaf("Calendar", "MeetingStatus", "3"),
                node("Calendar", "Attendees", node("Calendar", "Attendee", leaf("Calendar", "Email", "me@example.com"),
                        leaf("Calendar", "Name", "Me"))),
                node("Calendar", "Recurrence", leaf("Calendar", "Type", "0"), leaf("Calendar", "Interval", "1")),
                node("Calendar", "Exceptions", node("Calendar", "Exception",
                        leaf("Calendar", "ExceptionStartTime", "20240502T090000Z"),
                        leaf("Calendar", "StartTime", "20240502T100000Z"),
                        leaf("Calendar", "EndTime", "20240502T101500Z"))))));
        sync(adapter, "2", adds.toArray(new Element[0]));
        // here: the seven slots renamed and the moved standup declined, more than one Sync sends up
        EventEntity occurrence = null;
        for (EventEntity event : calendar.getEvents(calendarId)) {
            if (event.getOriginalSyncId() != null) {
                occurrence = event;
            } else if (event.getSyncId().startsWith("e")) {
                event.setTitle(event.getTitle() + " moved");
                event.setDirty(1);
            }
        }
        Long status = occurrence.getStatus();
        occurrence.setSelfAttendeeStatus(Attendees.ATTENDEE_STATUS_DECLINED);
        occurrence.setDirty(1);

        assertEquals(7, sync(adapter, "3").get(1).size());
        // the reply is queued now; the occurrence is still there (not canceled)
        assertEquals(1, adapter.getMeetingResponses().size());
        assertEquals(status, occurrence.getStatus());
    }

    /** An event as the calendar app saves it: changed here (dirty), with the server id it has, if any. */
    private EventEntity localEvent(long id, long calendarId, String serverId, String title) {
        EventEntity event = factory.getCalendarRepository().createEmptyEvent();
        event.setId(id);
        event.setCalendarId(calendarId);
        event.setSyncId(serverId);
        event.setCustomUid(serverId == null ? "party-uid" : serverId + "-uid");
        event.setTitle(title);
        event.setOrganizer(account.getEmailAddress());
        event.setDtStart(1714557600000L);
        event.setDtEnd(1714561200000L);
        event.setEventTimezone("UTC");
        event.setDirty(1);
        return event;
    }

    @Test
    public void tasksAdapterStoresServerTasksAndSendsLocalTasks() throws Exception {
        AbstractJobSyncAdapter adapter = adapterFor(MailboxEntity.TYPE_TASKS);
        assertTrue(adapter instanceof TasksJobSyncAdapter);
        TasksRepository tasks = factory.getTasksRepository();

        sync(adapter, "2",
                item("Add", "t1", "Tasks", "Subject", "Report", "Tasks", "Complete", "0",
                        "Tasks", "DueDate", "2024-05-10T00:00:00.000Z", "Tasks", "Importance", "2"),
                item("Add", "t2", "Tasks", "Subject", "Call", "Tasks", "Complete", "0"));
        TaskEntity report = (TaskEntity) tasks.getUpdateItem(mailbox, "t1");
        assertEquals("Report", report.getSubject());
        assertFalse(report.getComplete());
        assertTrue(report.getDueDate() > 0);

        sync(adapter, "3", item("Change", "t1", "Tasks", "Subject", "Report", "Tasks", "Complete", "1",
                "Tasks", "DateCompleted", "2024-05-09T00:00:00.000Z"), delete("t2"));
        assertTrue(((TaskEntity) tasks.getUpdateItem(mailbox, "t1")).getComplete());
        assertFalse(tasks.isExistServerId("t2", mailbox));

        // here: a new task, t1 renamed, t3 deleted
        sync(adapter, "4", item("Add", "t3", "Tasks", "Subject", "Old", "Tasks", "Complete", "0"));
        TaskEntity added = tasks.createEmptyTask();
        added.setMailboxKey(mailbox.getId());
        added.setSubject("Plan");
        long addedId = tasks.save(added);
        TaskEntity t1 = (TaskEntity) tasks.getUpdateItem(mailbox, "t1");
        t1.setSubject("Report v2");
        tasks.save(t1);
        tasks.delete(tasks.getUpdateItem(mailbox, "t3").getRawId());

        List<List<? extends Element>> sent = sync(adapter, "5", node(AS, "Responses", node(AS, "Add",
                leaf(AS, "ClientId", String.valueOf(addedId)), leaf(AS, "ServerId", "t4"), leaf(AS, "Status", "1"))));
        AddElement add = only(sent.get(0));
        assertEquals(String.valueOf(addedId), add.mClientId.value());
        assertEquals("Plan", add.mApplicationData.mTasks.mSubject.value());
        ChangeElement change = only(sent.get(1));
        assertEquals("t1", change.mServerId.value());
        assertEquals("Report v2", change.mApplicationData.mTasks.mSubject.value());
        assertEquals("1", change.mApplicationData.mTasks.mComplete.value());
        assertEquals("t3", this.<DeleteElement>only(sent.get(2)).mServerId.value());
        // the new task got its server id and nothing is left to send
        assertEquals("Plan", ((TaskEntity) tasks.getUpdateItem(mailbox, "t4")).getSubject());
        assertFalse(tasks.hasMoreItemToSync(mailbox));
    }
}
