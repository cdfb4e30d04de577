package com.brivirix.hd3.api.gsuite.job;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.TasksProperties;
import com.brivirix.hd3.api.base.protocol.namespace.Tasks;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.model.NxExtraTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;

/**
 * A Google Tasks list (Tasks API v1). Its sync state is the updatedMin of the next list call: just after the
 * latest change it has read.
 */
class GoogleTasks extends GoogleItems {
    private final String mListPath;

    GoogleTasks(String taskListId) {
        mListPath = "/tasks/v1/lists/" + GoogleApiRequest.encode(taskListId) + "/tasks";
    }

    @Override
    String host() {
        return GoogleApiRequest.TASKS_HOST;
    }

    @Override
    String listPath(String state) {
        return mListPath + "?showDeleted=true&showHidden=true&maxResults=100"
                + (state == null ? "" : "&updatedMin=" + GoogleApiRequest.encode(state));
    }

    @Override
    String itemsKey() {
        return "items";
    }

    @Override
    String nextState(JSONObject page, String state) {
        Instant next = state == null ? null : Instant.parse(state);
        final JSONArray items = page.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            final Instant updated = Instant.parse(items.optJSONObject(i).optString("updated")).plusMillis(1);
            if (next == null || updated.isAfter(next)) {
                next = updated;
            }
        }
        return next == null ? null : next.toString();
    }

    @Override
    String id(JSONObject item) {
        return item.optString("id");
    }

    @Override
    boolean isDeleted(JSONObject item) {
        return item.optBoolean("deleted");
    }

    @Override
    ApplicationDataElement toData(JSONObject task) {
        final ApplicationDataElement data = new ApplicationDataElement();
        final String t = Tasks.NAMESPACE;
        final boolean completed = "completed".equals(task.optString("status"));
        data.addString(t, "Subject", task.optString("title"));
        data.addString(t, "Body", task.optString("notes", null));
        data.addString(t, "Complete", completed ? "1" : "0");
        data.addString(t, "DateCompleted", completed ? task.optString("completed", null) : null);
        data.addString(t, "DueDate", task.optString("due", null));
        data.addString(t, "UtcDueDate", task.optString("due", null));
        data.mTasks.mExtraTask = new NxExtraTask(task.optString("etag", null), task.optString("parent", null),
                task.optString("position", null));
        return data;
    }

    @Override
    JSONObject toJson(ApplicationDataElement data) {
        final TasksProperties tasks = data.mTasks;
        final boolean completed = tasks.mComplete != null && "1".equals(tasks.mComplete.value());
        return GoogleApiRequest.json("title", value(tasks.mSubject), "notes", value(tasks.mBody),
                "status", completed ? "completed" : "needsAction", "due", value(tasks.mDueDate),
                "completed", completed ? value(tasks.mDateCompleted) : null);
    }

    @Override
    String createPath() {
        return mListPath;
    }

    @Override
    String itemPath(String id) {
        return mListPath + "/" + GoogleApiRequest.encode(id);
    }
}
