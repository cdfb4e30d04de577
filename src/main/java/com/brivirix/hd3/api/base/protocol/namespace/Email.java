package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Code page 2 (Email): message properties (MS-ASEMAIL).
 */
public final class Email {
    public static final String NAMESPACE = "Email";

    private Email() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "From", () -> new FromElement(null));
        Element.register(types, NAMESPACE, "To", () -> new ToElement(null));
        Element.register(types, NAMESPACE, "Cc", () -> new CcElement(null));
        Element.register(types, NAMESPACE, "ReplyTo", () -> new ReplyToElement(null));
        Element.register(types, NAMESPACE, "Subject", () -> new SubjectElement(null));
        Element.register(types, NAMESPACE, "Importance", ImportanceElement::new);
        Element.register(types, NAMESPACE, "Read", ReadElement::new);
        Element.register(types, NAMESPACE, "Flag", FlagElement::new);
        Element.register(types, NAMESPACE, "Categories", () -> new CategoriesElement(null));
        Element.register(types, NAMESPACE, "Category", () -> new CategoryElement(null));
        Element.register(types, NAMESPACE, "MeetingRequest", MeetingRequestElement::new);
    }

    public static class FromElement extends StringElement {
        public FromElement(String from) {
            super(NAMESPACE, "From", from);
        }
    }

    public static class ToElement extends StringElement {
        public ToElement(String to) {
            super(NAMESPACE, "To", to);
        }
    }

    public static class CcElement extends StringElement {
        public CcElement(String cc) {
            super(NAMESPACE, "Cc", cc);
        }
    }

    public static class ReplyToElement extends StringElement {
        public ReplyToElement(String replyTo) {
            super(NAMESPACE, "ReplyTo", replyTo);
        }
    }

    public static class SubjectElement extends StringElement {
        public SubjectElement(String subject) {
            super(NAMESPACE, "Subject", subject);
        }
    }

    /** Read state: 1 read, 0 unread. */
    public static class ReadElement extends StringElement {
        public static final ReadElement READ = new ReadElement("1");
        public static final ReadElement UNREAD = new ReadElement("0");

        public ReadElement() {
            super(NAMESPACE, "Read");
        }

        private ReadElement(String value) {
            super(NAMESPACE, "Read", value);
        }
    }

    /**
     * Importance (MS-ASEMAIL): 0 low, 1 normal, 2 high. The UI priority is the X-Priority digit:
     * "1" highest ... "3" normal ... "5" lowest.
     */
    public static class ImportanceElement extends StringElement {
        private static final Map<Integer, ImportanceElement> INSTANCES = new ConcurrentHashMap<>();

        public static final ImportanceElement NORMAL = getInstance(1);

        public ImportanceElement() {
            super(NAMESPACE, "Importance");
        }

        private ImportanceElement(int importance) {
            super(NAMESPACE, "Importance", String.valueOf(importance));
        }

        public static ImportanceElement getInstance(int importance) {
            return INSTANCES.computeIfAbsent(importance, ImportanceElement::new);
        }

        public static String convertEasImportanceToUiPriority(int easImportance) {
            switch (easImportance) {
                case 0:
                    return "5";
                case 2:
                    return "1";
                default:
                    return "3";
            }
        }

        public static int convertUiPriorityToEasImportance(String uiPriority) {
            char digit = uiPriority == null || uiPriority.trim().isEmpty() ? '3' : uiPriority.trim().charAt(0);
            if (digit == '1' || digit == '2') {
                return 2;
            }
            if (digit == '4' || digit == '5') {
                return 0;
            }
            return 1;
        }
    }

    public static class CategoryElement extends StringElement {
        public CategoryElement(String category) {
            super(NAMESPACE, "Category", category);
        }

        public static List<String> toStringList(CategoryElement[] categories) {
            return StringElement.toStringList(categories);
        }
    }

    public static class CategoriesElement extends ContainerElement {
        public CategoryElement[] mCategory;

        public CategoriesElement(CategoryElement[] categories) {
            super(NAMESPACE, "Categories");
            if (categories != null) {
                for (CategoryElement category : categories) {
                    addChild(category);
                }
            }
        }

        public static CategoriesElement createInstance(CategoryElement[] categories) {
            return new CategoriesElement(categories);
        }
    }

    /**
     * Follow-up flag (MS-ASEMAIL Flag): Status 0 cleared, 1 complete, 2 active; dates are Tasks-namespace
     * children. An empty Flag clears the flag.
     */
    public static class FlagElement extends ContainerElement {
        public StringElement mSubject;
        public StringElement mStatus;
        public StringElement mFlagType;
        public StringElement mDateCompleted;
        public StringElement mCompleteTime;
        public StringElement mStartDate;
        public StringElement mDueDate;
        public StringElement mUtcStartDate;
        public StringElement mUtcDueDate;
        public StringElement mReminderSet;
        public StringElement mReminderTime;

        public FlagElement() {
            super(NAMESPACE, "Flag");
        }

        public static FlagElement createInstance() {
            return new FlagElement();
        }

        public static FlagElement createInstance(String subject, String status, String flagType,
                                                 String dateCompleted, String completeTime, String startDate,
                                                 String dueDate, String utcStartDate, String utcDueDate,
                                                 String reminderSet, String reminderTime, String ordinalDate,
                                                 String subOrdinalDate) {
            FlagElement flag = new FlagElement();
            flag.addString(Tasks.NAMESPACE, "Subject", subject);
            flag.addString(NAMESPACE, "Status", status);
            flag.addString(NAMESPACE, "FlagType", flagType);
            flag.addString(Tasks.NAMESPACE, "DateCompleted", dateCompleted);
            flag.addString(NAMESPACE, "CompleteTime", completeTime);
            flag.addString(Tasks.NAMESPACE, "StartDate", startDate);
            flag.addString(Tasks.NAMESPACE, "DueDate", dueDate);
            flag.addString(Tasks.NAMESPACE, "UtcStartDate", utcStartDate);
            flag.addString(Tasks.NAMESPACE, "UtcDueDate", utcDueDate);
            flag.addString(Tasks.NAMESPACE, "ReminderSet", reminderSet);
            flag.addString(Tasks.NAMESPACE, "ReminderTime", reminderTime);
            flag.addString(Tasks.NAMESPACE, "OrdinalDate", ordinalDate);
            flag.addString(Tasks.NAMESPACE, "SubOrdinalDate", subOrdinalDate);
            return flag;
        }
    }

    /** The meeting details of a meeting request/cancel mail; Recurrences is read generically. */
    public static class MeetingRequestElement extends ContainerElement {
        public StringElement mAllDayEvent;
        public StringElement mStartTime;
        public StringElement mEndTime;
        public StringElement mDtStamp;
        public StringElement mInstanceType;
        public StringElement mLocation;
        public StringElement mOrganizer;
        public StringElement mRecurrenceId;
        public StringElement mResponseRequested;
        public StringElement mGlobalObjId;

        public MeetingRequestElement() {
            super(NAMESPACE, "MeetingRequest");
        }
    }
}
