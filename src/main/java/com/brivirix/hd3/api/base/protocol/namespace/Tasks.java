package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 9 (Tasks): the task elements that are not plain text.
 */
public final class Tasks {
    public static final String NAMESPACE = "Tasks";

    private Tasks() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Categories", () -> new CategoriesElement(null));
        Element.register(types, NAMESPACE, "Category", () -> CategoryElement.createInstance(null));
        Element.register(types, NAMESPACE, "Recurrence", RecurrenceElement::new);
    }

    public static class CategoryElement extends StringElement {
        private CategoryElement(String category) {
            super(NAMESPACE, "Category", category);
        }

        public static CategoryElement createInstance(String category) {
            return new CategoryElement(category);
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

        public static List<String> toStringList(CategoryElement[] categories) {
            return StringElement.toStringList(categories);
        }
    }

    /** Task recurrence (MS-ASTASK); Regenerate/DeadOccur are "1"/"0". */
    public static class RecurrenceElement extends ContainerElement {
        public StringElement mType;
        public StringElement mStart;
        public StringElement mUntil;
        public StringElement mOccurrences;
        public StringElement mInterval;
        public StringElement mDayOfWeek;
        public StringElement mDayOfMonth;
        public StringElement mWeekOfMonth;
        public StringElement mMonthOfYear;
        public StringElement mRegenerate;
        public StringElement mDeadOccur;
        public StringElement mCalendarType;
        public StringElement mIsLeapMonth;
        public StringElement mFirstDayOfWeek;

        public RecurrenceElement() {
            super(NAMESPACE, "Recurrence");
        }

        public static RecurrenceElement createInstance(String type, String occurrences, String interval,
                                                       String dayOfWeek, String dayOfMonth, String weekOfMonth,
                                                       String monthOfYear, String start, String until,
                                                       String deadOccur, String regenerate, String calendarType,
                                                       String isLeapMonth, String firstDayOfWeek) {
            RecurrenceElement recurrence = new RecurrenceElement();
            recurrence.addString(NAMESPACE, "Type", type);
            recurrence.addString(NAMESPACE, "Start", start);
            recurrence.addString(NAMESPACE, "Until", until);
            recurrence.addString(NAMESPACE, "Occurrences", occurrences);
            recurrence.addString(NAMESPACE, "Interval", interval);
            recurrence.addString(NAMESPACE, "DayOfWeek", dayOfWeek);
            recurrence.addString(NAMESPACE, "DayOfMonth", dayOfMonth);
            recurrence.addString(NAMESPACE, "WeekOfMonth", weekOfMonth);
            recurrence.addString(NAMESPACE, "MonthOfYear", monthOfYear);
            recurrence.addString(NAMESPACE, "Regenerate", regenerate);
            recurrence.addString(NAMESPACE, "DeadOccur", deadOccur);
            recurrence.addString(NAMESPACE, "CalendarType", calendarType);
            recurrence.addString(NAMESPACE, "IsLeapMonth", isLeapMonth);
            recurrence.addString(NAMESPACE, "FirstDayOfWeek", firstDayOfWeek);
            return recurrence;
        }
    }
}
