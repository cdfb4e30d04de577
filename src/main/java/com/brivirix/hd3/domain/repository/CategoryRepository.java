package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.ChangeType;
import com.brivirix.hd3.domain.model.GmailLabel;
import com.brivirix.hd3.domain.model.GoogleContactGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Categories (and Gmail labels) per account. Items keep their categories as an index string: the
 * category ids joined by commas ("3,7"). Google contacts keep their contact groups as a JSON array
 * of {resourceName, name} instead.
 */
public class CategoryRepository {
    private static final class Category {
        final long id;
        final long accountId;
        final String name;
        final String labelId;

        Category(long id, long accountId, String name, String labelId) {
            this.id = id;
            this.accountId = accountId;
            this.name = name;
            this.labelId = labelId;
        }
    }

    private final Map<Long, Category> mCategories = new LinkedHashMap<>();
    private long mNextId = 1;

    private Category find(long accountId, String name, String labelId) {
        for (Category c : mCategories.values()) {
            if (c.accountId == accountId && (labelId != null ? labelId.equals(c.labelId) : name.equals(c.name))) {
                return c;
            }
        }
        return null;
    }

    private Category findOrCreate(long accountId, String name, String labelId, boolean create) {
        Category c = find(accountId, name, labelId);
        if (c == null && create) {
            c = new Category(mNextId++, accountId, name, labelId);
            mCategories.put(c.id, c);
        }
        return c;
    }

    private static String join(List<Long> ids) {
        return ids.isEmpty() ? null : TextUtils.join(",", ids);
    }

    public List<Long> convertStringToIndexes(String categories) {
        List<Long> ids = new ArrayList<>();
        if (TextUtils.isEmpty(categories)) {
            return ids;
        }
        for (String part : categories.replace("[", "").replace("]", "").split(",")) {
            String s = part.replace("\"", "").trim();
            if (!s.isEmpty()) {
                try {
                    ids.add(Long.parseLong(s));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ids;
    }

    public synchronized List<String> buildCategories(long accountId, String categoryIndexes) {
        List<String> names = new ArrayList<>();
        for (long id : convertStringToIndexes(categoryIndexes)) {
            Category c = mCategories.get(id);
            if (c != null && c.accountId == accountId) {
                names.add(c.name);
            }
        }
        return names;
    }

    public synchronized String createCategoryIndexesStr(long accountId, List<String> categoryNames, boolean createIfMissing) {
        List<Long> ids = new ArrayList<>();
        for (String name : categoryNames) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            Category c = findOrCreate(accountId, name, null, createIfMissing);
            if (c != null && !ids.contains(c.id)) {
                ids.add(c.id);
            }
        }
        return join(ids);
    }

    public synchronized String createGmailLabel(long accountId, List<GmailLabel> labels, boolean createIfMissing) {
        List<Long> ids = new ArrayList<>();
        for (GmailLabel label : labels) {
            Category c = findOrCreate(accountId, label.getName(), label.getId(), createIfMissing);
            if (c != null && !ids.contains(c.id)) {
                ids.add(c.id);
            }
        }
        return join(ids);
    }

    public synchronized List<GmailLabel> createGmailLabelForUpSync(AccountEntity account, List<Long> labelIndexes, ChangeType changeType) {
        List<GmailLabel> labels = new ArrayList<>();
        for (Long id : labelIndexes) {
            Category c = mCategories.get(id);
            if (c != null && c.accountId == account.getId()) {
                labels.add(new GmailLabel(c.labelId != null ? c.labelId : c.name, c.name, changeType));
            }
        }
        return labels;
    }

    public String createCategoryIndexesStr(List<GoogleContactGroup> groups) {
        JSONArray array = new JSONArray();
        try {
            for (GoogleContactGroup group : groups) {
                array.put(new JSONObject().put("resourceName", group.getResourceName()).put("name", group.getName()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.length() == 0 ? null : array.toString();
    }

    public List<GoogleContactGroup> findContactGroups(long accountId, String categoryJson) {
        List<GoogleContactGroup> groups = new ArrayList<>();
        if (TextUtils.isEmpty(categoryJson)) {
            return groups;
        }
        try {
            JSONArray array = new JSONArray(categoryJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                groups.add(new GoogleContactGroup(o.optString("resourceName", null), o.optString("name", null)));
            }
        } catch (JSONException e) {
            return groups;
        }
        return groups;
    }
}
