package com.brivirix.hd3.api.gsuite.job;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.domain.model.ResponseResultItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * How one kind of Google collection (a task list, the contacts, a calendar) is read and written through
 * its REST API, for {@link GmailSyncJob}: the list call with the collection's sync state, the item JSON
 * to and from the element model, and the calls that create, update and delete an item.
 */
abstract class GoogleItems {
    /** The API's host at Google. */
    abstract String host();

    /**
     * The list call (the caller adds the page token): all items when {@code state} is null, else the changes
     * since it.
     */
    abstract String listPath(String state);

    /** The name of the item array in a list answer. */
    abstract String itemsKey();

    /** The sync state once {@code page} was read ({@code state} is the one built from the pages before). */
    abstract String nextState(JSONObject page, String state);

    /** The status that says the sync state is too old (the collection starts over); 0 for none. */
    int expiredStatus() {
        return 0;
    }

    abstract String id(JSONObject item);

    abstract boolean isDeleted(JSONObject item);

    abstract ApplicationDataElement toData(JSONObject item);

    abstract JSONObject toJson(ApplicationDataElement data);

    abstract String createPath();

    abstract String itemPath(String id);

    String updateMethod() {
        return "PATCH";
    }

    String updatePath(String id) {
        return itemPath(id);
    }

    String deletePath(String id) {
        return itemPath(id);
    }

    static String value(StringElement element) {
        return element == null ? null : element.value();
    }

    static List<String> strings(JSONArray array) {
        final List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /** What the server answered for a sent item besides its id. */
    ResponseResultItem result(JSONObject answer) {
        return new ResponseResultItem(answer.optString("etag", null), null, null);
    }
}
