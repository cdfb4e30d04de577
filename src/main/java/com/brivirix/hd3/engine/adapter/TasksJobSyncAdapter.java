/*
 * Converts tasks between local TaskEntity rows and AirSync application data for the "Tasks"
 * collection, in both directions. getLocalChange builds the outgoing element from a local task,
 * turning its stored RRULE into recurrence fields and its millisecond dates into task date
 * strings. getAddOrUpdateItem applies an incoming element to an existing entity, or to a new empty
 * one, converting the recurrence fields back into an RRULE. After a successful final batch,
 * cleanup tidies moved items and sets a flag that hasMoreItemToSync reports once, so the caller
 * can run one more round.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.TasksProperties;
import com.brivirix.hd3.api.base.protocol.namespace.Tasks.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Tasks.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Tasks.RecurrenceElement;
import com.brivirix.hd3.domain.entity.CommonSyncEntity;
import com.brivirix.hd3.domain.entity.TaskEntity;
import com.brivirix.hd3.domain.entity.consts.PriorityStatus;
import com.brivirix.hd3.domain.manager.RecurrenceManager;
import com.brivirix.hd3.domain.model.NxExtraTask;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.TasksRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;

import java.util.List;
import java.util.Map;

public class TasksJobSyncAdapter extends AbstractExtJobSyncAdapter {
    public static final String TAG = TasksJobSyncAdapter.class.getSimpleName();
    /**
     * Category, task and recurrence helpers all come from the inherited mDomainFactory, which is
     * only read after the super constructor has run.
     */
    private final CategoryRepository mCategoryRepo;
    private final TasksRepository mRepository;
    private final RecurrenceManager mRecurrenceManager;

    /**
     * Set only by cleanup when moved items were cleaned up, and cleared by the first
     * hasMoreItemToSync call that sees it, so each cleanup can trigger at most one extra round.
     */
    private boolean mHasMoreItemSync;

    public TasksJobSyncAdapter(AbstractSyncHandlerBase handler) {
        // The tasks repository is handed to the base class and is also kept in mRepository for the
        // task-specific queries below.
        super(handler, handler.getDomainFactory().getTasksRepository());
        mCategoryRepo = mDomainFactory.getCategoryRepository();
        mRepository = mDomainFactory.getTasksRepository();
        mRecurrenceManager = mDomainFactory.getRecurrenceManager();
    }

    @Override
    public IOmissibleValueChecker getOmissibleValueChecker(CommonSyncEntity updatedEntity) {
        // Returns no checker for tasks, whatever entity is passed in.
        return null;
    }

    @Override
    public ApplicationDataElement getLocalChange(CommonSyncEntity localEntity, IOmissibleValueChecker omissibleChecker) {
        TaskEntity item = (TaskEntity) localEntity;

        String body = item.getBody();
        String bodyType = String.valueOf(item.getBodyType());

        // An empty or null body is sent as an empty string to genuine Exchange servers and as a
        // single space to any other server type.
        if (TextUtils.isEmpty(body)) {
            if (ServerType.isGenuineExchange(mAccount.getServerType())) {
                body  = "";
            } else {
                body = " ";
            }
        }

        // The entity stores categories as an index string; buildCategories turns it back into
        // names for this account, and each name is wrapped in its own CategoryElement. With no
        // categories, element stays null and no categories are sent.
        String catIdx = item.getCategories();
        CategoriesElement element = null;
        if (!TextUtils.isEmpty(catIdx)) {
            List<String> catArray = mCategoryRepo.buildCategories(mAccount.getId(), catIdx);
            List<CategoryElement> list = Lists.newArrayList();
            for (String category : catArray) {
                list.add(CategoryElement.createInstance(category));
            }
            element = new CategoriesElement(list.toArray(new CategoryElement[0]));
        }

        // The stored UI priority is mapped to the value the server expects for importance.
        int importance = PriorityStatus.toServerValue(item.getPriority());

        RecurrenceElement recurrenceElement;

        String rrule = item.getRecurRule();
        // A task with no RRULE is a one-time task and gets no recurrence element.
        if (TextUtils.isEmpty(rrule)) {
            recurrenceElement = null;
            LogTimber.tag(TAG).v("!!! TASK oneTime for upSync");
        } else {
            long start = item.getRecurStart();
            // The RRULE is broken into keyed fields, starting from the recurrence start millis;
            // any key the rule does not produce reads as null below.
            Map<String, String> recurrenceMap = mRecurrenceManager.recurrenceFromRrule(rrule, start, null);

            // The entity's booleans are sent as "1" or "0" strings.
            String regenerate = item.getRecurRegenerate() ? "1" : "0";
            String deadOccur = item.getRecurDeadOccur() ? "1" : "0";
            String occurrences = recurrenceMap.get("recurrence_occurrences");
            String interval = recurrenceMap.get("recurrence_interval");
            String type = recurrenceMap.get("recurrence_type");
            String until = recurrenceMap.get("recurrence_until");
            String calendarType = null;

            if (until != null) {
                // The until value is converted from RFC 2445 form to RFC 3339 form;
                // getAddOrUpdateItem does the reverse.
                until = DateTimeUtils.parseRFC2445to3339(until);
            }

            if (type != null) {
                // A calendar type is sent only when the numeric recurrence type is 2 or more, and
                // a non-numeric type makes parseInt throw NumberFormatException out of this
                // method.
                if (Integer.parseInt(type) >= 2) {
                    calendarType = String.valueOf(item.getRecurCalendarType());
                }
            } else {
                // 반복 정보가 아주 깨진 경우. 옵션 RRULE2를 사용하여 처리한다.
                LogTimber.tag(TAG).v("!!! TASK regenerate recurrence.");

                // This path is taken only when the first parse yields no type; type, interval and
                // occurrences are reread from the second parse, but until keeps its value from the
                // first.
                recurrenceMap = mRecurrenceManager.recurrenceFromRrule2(rrule, start);

                type = recurrenceMap.get("recurrence_type");
                interval = recurrenceMap.get("recurrence_interval");
                occurrences = recurrenceMap.get("recurrence_occurrences");

                // When the fallback type is "2" or "5", any until value is dropped; with other
                // types it is still sent.
                if (("2".equals(type) || "5".equals(type)) && !TextUtils.isEmpty(until)) {
                    until = null;
                }

                // The fallback always sends regenerate "1", dead-occur "0" and calendar type "1",
                // whatever the entity holds.
                regenerate = "1";
                deadOccur = "0";
                calendarType = "1";
            }

            LogTimber.tag(TAG).v("!!! TASK recurrence for upSync : %s [%s]", rrule,
                    recurrenceMap != null ? recurrenceMap.toString() : "");

            String firstDayOfWeek = String.valueOf(item.getRecurFirstDayOfWeek());
            String dayofWeek = recurrenceMap.get("recurrence_day_of_week");
            String dayOfMonth = recurrenceMap.get("recurrence_day_of_month");
            String weekOfMonth = recurrenceMap.get("recurrence_week_of_month");
            String monthOfYear = recurrenceMap.get("recurrence_month_of_year");

            // When regenerate is "1", whether from the entity or from the fallback, the day, week,
            // month and first-day-of-week fields are all cleared, so only type, interval,
            // occurrences, start, until and the flags are sent.
            if ("1".equals(regenerate)) {
                dayofWeek = null;
                dayOfMonth = null;
                weekOfMonth = null;
                monthOfYear = null;
                firstDayOfWeek = null;
            }

            // The recurrence start is always taken from the entity, not from the parsed map.
            recurrenceElement = RecurrenceElement.createInstance(
                    String.valueOf(type),
                    occurrences,
                    interval,
                    dayofWeek,
                    dayOfMonth,
                    weekOfMonth,
                    monthOfYear,
                    DateTimeUtils.parseMillisToTasksDate(item.getRecurStart(), true),
                    until,
                    deadOccur,
                    regenerate,
                    calendarType,
                    null,
                    firstDayOfWeek);
        }

        boolean isCompleted = item.getComplete();
        long completeDate = item.getDateCompleted();

        long dueDate = item.getDueDate();
        long reminder = item.getReminderTime();
        long startDate = item.getStartDate();

        long utcDueDate = item.getUtcDueDate();
        long utcStartDate = item.getUtcStartDate();

        NxExtraTask extraTask = item.getExtraTask();

        // The completion date is filled in only when the task is complete; otherwise it is null
        // even if a date is stored. Reminder and UTC dates are formatted with false as the second
        // argument, while the local due, start and completion dates pass true.
        TasksProperties props = TasksProperties.createInstance(body,
                element,
                isCompleted ? "1" : "0",
                isCompleted ? DateTimeUtils.parseMillisToTasksDate(completeDate, true) : null,
                DateTimeUtils.parseMillisToTasksDate(dueDate, true),
                String.valueOf(importance),
                null,
                recurrenceElement,
                item.getReminderSet() ? "1" : "0",
                DateTimeUtils.parseMillisToTasksDate(reminder, false),
                null,
                String.valueOf(item.getSensitivity()),
                DateTimeUtils.parseMillisToTasksDate(startDate, true),
                item.getSubject(),
                DateTimeUtils.parseMillisToTasksDate(utcDueDate, false),
                DateTimeUtils.parseMillisToTasksDate(utcStartDate, false),
                extraTask);

        // The body and its type are given again at the top level of the element, next to the task
        // properties.
        return ApplicationDataElement.createInstance(props, body, bodyType);
    }

    @Override
    public String getCollectionClassName() {
        return "Tasks";
    }

    @Override
    public boolean hasMoreItemToSync() {
        // Example: if cleanup cleaned up three moved items, the first call returns true and clears
        // the flag, and the next call returns false.
        if (mHasMoreItemSync) {
            mHasMoreItemSync = false;
            return true;
        }

        return false;
    }

    @Override
    public void cleanup(boolean inException, boolean moreAvailable, boolean syncSuccess) {
        // The base cleanup runs first; the flag is then reset on every call, so an exception, a
        // partial batch or a failed sync never leaves it set from an earlier round.
        super.cleanup(inException, moreAvailable, syncSuccess);

        mHasMoreItemSync = false;
        if (!inException && !moreAvailable && syncSuccess) {
            // 이동된 항목을 정리한다.
            int changed = mRepository.cleanUpMovedItems(mMailbox);

            // Any positive count of changed rows asks for one more sync round through
            // hasMoreItemToSync.
            mHasMoreItemSync = changed > 0;

            if (mHasMoreItemSync) {
                LogTimber.tag(TAG).i("Update tasks (moved) : " + changed);
            }
        }
    }

    @Override
    public boolean isExistServerId(String serverId) {
        // The lookup is limited to the current mailbox, so the same server id in another mailbox
        // does not count.
        return mRepository.isExistServerId(serverId, mMailbox);
    }

    @Override
    public CommonSyncEntity getAddOrUpdateItem(ApplicationDataElement data, CommonSyncEntity oldEntity) {
        final boolean dataExist = oldEntity != null;

        // An existing entity is changed in place; when there is none, a new empty task is filled
        // instead.
        TaskEntity entity = dataExist ? (TaskEntity) oldEntity : mRepository.createEmptyTask();
        final boolean isGmailAccount = mAccount.isGmailProtocolType();
        LogTimber.tag(TAG, mAccount.getId()).debugLog("[Task-Server : %b] Data : %s", dataExist, data);

        ContentValues cv = new ContentValues();
        // With null data, nothing is applied and null is returned, even though an entity was
        // prepared above.
        if (data != null) {
            StringBuffer categoriesTrace = new StringBuffer(4096);

            String body = "";
            int bodySize = 0;

            TasksProperties props;
            long millis = 0;
            if (data.mTasks != null) {
                props = data.mTasks;
                // Sync flags are cleared only when task properties are present.
                entity.setSyncFlags(0);
                // body
                if (props.mBody != null) {
                    body = props.mBody.value();
                    entity.setBody(body);
                    // Size is the body's character count, with 0 for an empty body; a body element
                    // handled further down sets size again.
                    entity.setSize(TextUtils.isEmpty(body) ? 0 : body.length());
                } else {
                    entity.setSize(0);
                }

                entity.setExtraTask(props.mExtraTask);
                if (props.mExtraTask != null) {
                    entity.setEtag(props.mExtraTask.getEtag());
                }

                // size
                if (props.mBodySize != null) {
                }
                // subject
                if (props.mSubject != null) {
                    // Subject, due dates, completion date, reminder time and start dates are reset
                    // to null or NO_DATE when absent, so the server copy replaces local values
                    // instead of merging with them.
                    entity.setSubject(props.mSubject.value());
                } else {
                    entity.setSubject(null);
                }
                // due date
                if (props.mDueDate != null) {
                    millis = DateTimeUtils.parseEmailDateTimeToMillis(props.mDueDate.value());
                    entity.setDueDate(millis);
                } else {
                    entity.setDueDate(DateTimeUtils.NO_DATE);
                }

                // UTC due date
                if (props.mUtcDueDate != null) {
                    millis = DateTimeUtils.parseEmailDateTimeToMillis(props.mUtcDueDate.value());
                    entity.setUtcDueDate(millis);
                } else {
                    entity.setUtcDueDate(DateTimeUtils.NO_DATE);
                }

                // complete
                if (props.mComplete != null) {
                    // Completion is changed only when the element carries it; otherwise the old
                    // value stays.
                    entity.setComplete(props.mComplete.booleanValue());
                }

                // date-completed
                if (props.mDateCompleted != null) {
                    // The completion date uses the safe parser, while the other dates use
                    // parseEmailDateTimeToMillis directly.
                    millis = DateTimeUtils.safeParseEmailDateTimeToMillis(props.mDateCompleted.value());
                    entity.setDateCompleted(millis);
                } else {
                    entity.setDateCompleted(DateTimeUtils.NO_DATE);
                }

                // For Gmail protocol accounts this whole block is skipped, so importance,
                // sensitivity, reminders, start dates, categories and recurrence keep their
                // previous values, or the empty task's defaults for a new entity.
                if (!isGmailAccount) {
                    // importance
                    if (props.mImportance != null) {
                        String priority = PriorityStatus.toUiValue(props.mImportance.enumValue());
                        entity.setPriority(priority);
                    }

                    // sensitivity
                    if (props.mSensitivity != null) {
                        entity.setSensitivity(props.mSensitivity.enumValue());
                    }

                    // reminder set
                    if (props.mReminderSet != null) {
                        int reminderSet = props.mReminderSet.intValue();
                        // Only a value of exactly 1 counts as set, and only then is the reminder
                        // extra state reset to 0; any other value leaves the extra state as it
                        // was.
                        entity.setReminderSet(reminderSet == 1);
                        if (reminderSet == 1) {
                            entity.setReminderExtraState(0);
                        }
                    }

                    // reminder time
                    if (props.mReminderTime != null) {
                        millis = DateTimeUtils.parseEmailDateTimeToMillis(props.mReminderTime.value());
                        entity.setReminderTime(millis);
                    } else {
                        entity.setReminderTime(DateTimeUtils.NO_DATE);
                    }

                    // start date
                    if (props.mStartDate != null) {
                        millis = DateTimeUtils.parseEmailDateTimeToMillis(props.mStartDate.value());
                        entity.setStartDate(millis);
                    } else {
                        entity.setStartDate(DateTimeUtils.NO_DATE);
                    }

                    // UTC start date
                    if (props.mUtcStartDate != null) {
                        millis = DateTimeUtils.parseEmailDateTimeToMillis(props.mUtcStartDate.value());
                        entity.setUtcStartDate(millis);
                    } else {
                        entity.setUtcStartDate(DateTimeUtils.NO_DATE);
                    }

                    if (props.mCategories != null && props.mCategories.mCategory != null) {
                        long accountId = mMailbox.getAccountKey();
                        List<String> categories = CategoriesElement.toStringList(props.mCategories.mCategory);
                        // Incoming category names are turned into the account's index string, the
                        // same form that buildCategories reads when sending.
                        String idx = mCategoryRepo.createCategoryIndexesStr(accountId, categories, true);
                        entity.setCategories(idx);
                        for (CategoryElement c : props.mCategories.mCategory) {
                            if (c != null) {
                                categoriesTrace.append(c.value());
                                categoriesTrace.append('\n');
                            }
                        }
                    } else {
                        entity.setCategories(null);
                    }


                    // recurrence
                    if (props.mRecurrence == null) {
                        // 반복 취소될 경우..
                        entity.setRecurRule(null);
                    } else {
                        // Each numeric recurrence field that is absent defaults to 0; a
                        // non-numeric value makes parseInt throw NumberFormatException.
                        int type = props.mRecurrence.mType.enumValue();
                        int occurrence = 0;
                        if (props.mRecurrence.mOccurrences != null) {
                            occurrence = Integer.parseInt(props.mRecurrence.mOccurrences.value());
                        }

                        int interval = 0;
                        if (props.mRecurrence.mInterval != null) {
                            interval = Integer.parseInt(props.mRecurrence.mInterval.value());
                        }

                        int dayofweek = 0;
                        if (props.mRecurrence.mDayOfWeek != null) {
                            dayofweek = Integer.parseInt(props.mRecurrence.mDayOfWeek.value());
                        }

                        int dayofmonth = 0;
                        if (props.mRecurrence.mDayOfMonth != null) {
                            dayofmonth = Integer.parseInt(props.mRecurrence.mDayOfMonth.value());
                        }

                        int weekOfMonth = 0;
                        if (props.mRecurrence.mWeekOfMonth != null) {
                            weekOfMonth = Integer.parseInt(props.mRecurrence.mWeekOfMonth.value());
                        }

                        int monthOfYear = 0;
                        if (props.mRecurrence.mMonthOfYear != null) {
                            monthOfYear = Integer.parseInt(props.mRecurrence.mMonthOfYear.value());
                        }

                        String rruleDate = null;
                        String until = null;
                        if (props.mRecurrence.mUntil != null) {
                            until = props.mRecurrence.mUntil.value();
                        }

                        if (until != null) {
                            // Until is converted from RFC 3339 to RFC 2445 form before being put
                            // into the RRULE.
                            rruleDate = DateTimeUtils.parseRFC3339to2445(until);
                        }

                        // The rebuilt RRULE replaces the stored one; the decomposed fields are not
                        // kept separately on the entity.
                        String rrule = DateTimeUtils.rruleFromRecurrence(type, occurrence, interval, dayofweek, dayofmonth, weekOfMonth, monthOfYear, rruleDate);

                        entity.setRecurRule(rrule);

                        // Calendar type, regenerate, dead-occur, leap month and first day of week
                        // fall back to 0 or false when absent, unlike the recurrence start.
                        if (props.mRecurrence.mCalendarType != null) {
                            entity.setRecurCalendarType(props.mRecurrence.mCalendarType.intValue());
                        } else {
                            entity.setRecurCalendarType(0);
                        }

                        if (props.mRecurrence.mRegenerate != null) {
                            entity.setRecurRegenerate(props.mRecurrence.mRegenerate.booleanValue());
                        } else {
                            entity.setRecurRegenerate(false);
                        }

                        if (props.mRecurrence.mDeadOccur != null) {
                            entity.setRecurDeadOccur(props.mRecurrence.mDeadOccur.booleanValue());
                        } else {
                            entity.setRecurDeadOccur(false);
                        }

                        // The recurrence start changes only when present; otherwise the previously
                        // stored start is kept.
                        if (props.mRecurrence.mStart != null) {
                            millis = DateTimeUtils.parseEmailDateTimeToMillis(props.mRecurrence.mStart.value());
                            entity.setRecurStart(millis);
                        }

                        if (props.mRecurrence.mIsLeapMonth != null) {
                            entity.setRecurIsLeapMoth(props.mRecurrence.mIsLeapMonth.intValue() == 1);
                        } else {
                            entity.setRecurIsLeapMoth(false);
                        }

                        if (props.mRecurrence.mFirstDayOfWeek != null) {
                            entity.setRecurFirstDayOfWeek(props.mRecurrence.mFirstDayOfWeek.intValue());
                        } else {
                            entity.setRecurFirstDayOfWeek(0);
                        }

                        // Task 알림 설정..
                        if (props.mReminderTime != null && rrule != null) {
                            // This overrides the reminder flag set above: a missing reminder-set
                            // or complete value counts as 0. Example: reminder set 1 with complete
                            // 0 gives true, and reminder set 1 with complete 1 gives false.
                            int alarm = props.mReminderSet != null ? props.mReminderSet.intValue() : 0;
                            int complete = props.mComplete != null ? props.mComplete.intValue() : 0;
                            if (alarm > 0 && complete == 0) {
                                entity.setReminderSet(true);
                            } else {
                                entity.setReminderSet(false);
                            }
                        } else {
                            // A recurring task with no reminder time, or with no RRULE, always
                            // ends up with its reminder off.
                            entity.setReminderSet(false);
                        }
                    }

                    // rtf
                    if (props.mRTF != null) {
                    }
                }
            }

            int length;
            // A top-level body element replaces the body and size taken from the task properties;
            // without a data value the body is stored as an empty string.
            if (data.mBody != null) {
                if (data.mBody.mData != null) {
                    body = data.mBody.mData.value();
                    entity.setBody(body);
                } else {
                    entity.setBody("");
                }

                // size
                if (!TextUtils.isEmpty(body)) {
                    bodySize = body.length();
                    entity.setSize(bodySize);
                } else {
                    entity.setSize(0);
                }

                // type
                if (data.mBody.mType != null) {
                    entity.setBodyType(data.mBody.mType.enumValue());
                }

                // snippet
                if (!TextUtils.isEmpty(body) && bodySize > 0) {
                    // The snippet is the first 500 characters at most: a 1200-character body gives
                    // 500, and a 120-character body gives all 120.
                    length = bodySize > 500 ? 500 : bodySize;
                    entity.setSnippet(body.substring(0, length));
                } else {
                    entity.setSnippet("");
                }
            }

            return entity;
        }

        return null;
    }

    /**
     * Static, so it needs no adapter instance; it removes every task row the repository holds for
     * the given account id.
     */
    public static void wipeAll(TasksRepository repository, long accountId) {
        LogTimber.tag(TAG).d("Tasks wipeAll. accountId=%d", accountId);
        repository.wipeDataByAccountId(accountId);
    }
}
