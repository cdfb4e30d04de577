package com.brivirix.hd3.api.base.protocol.namespace;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An element holding child elements. {@link #addChild(Element)} appends a child and fills the typed
 * field it belongs to: a public field named "m" + tag (or marked {@link Element.Tag}) whose type
 * (or array item type) the child is an instance of; array fields collect every such child.
 */
public class ContainerElement extends Element {
    private static final Map<Class<?>, Map<String, List<Field>>> FIELDS = new ConcurrentHashMap<>();

    private final List<Element> mChildren = new ArrayList<>();

    public ContainerElement(String namespace, String tag) {
        super(namespace, tag);
    }

    @Override
    public List<Element> children() {
        return Collections.unmodifiableList(mChildren);
    }

    /** Appends {@code child} (ignored when null) and binds it to its typed field; returns it. */
    public <T extends Element> T addChild(T child) {
        if (child != null) {
            mChildren.add(child);
            bind(child);
        }
        return child;
    }

    /** Adds a leaf (typed when known) holding {@code value}; nothing when {@code value} is null. */
    public StringElement addString(String namespace, String tag, String value) {
        if (value == null) {
            return null;
        }
        StringElement element = (StringElement) create(namespace, tag, false);
        element.setValue(value);
        return addChild(element);
    }

    /** The first child with this namespace and tag, or null. */
    public Element child(String namespace, String tag) {
        for (Element child : mChildren) {
            if (child.tag().equals(tag) && child.namespace().equals(namespace)) {
                return child;
            }
        }
        return null;
    }

    /** The text of the first such child, or null. */
    public String childValue(String namespace, String tag) {
        Element child = child(namespace, tag);
        return child instanceof StringElement ? ((StringElement) child).value() : null;
    }

    protected void bind(Element child) {
        bindField(this, child);
    }

    static void bindField(Object target, Element child) {
        List<Field> fields = FIELDS.computeIfAbsent(target.getClass(), ContainerElement::scan).get(child.tag());
        if (fields == null) {
            return;
        }
        for (Field field : fields) {
            Class<?> type = field.getType();
            Class<?> itemType = type.isArray() ? type.getComponentType() : type;
            if (!itemType.isInstance(child)) {
                continue;
            }
            try {
                if (type.isArray()) {
                    Object old = field.get(target);
                    int length = old == null ? 0 : Array.getLength(old);
                    Object grown = Array.newInstance(itemType, length + 1);
                    if (old != null) {
                        System.arraycopy(old, 0, grown, 0, length);
                    }
                    Array.set(grown, length, child);
                    field.set(target, grown);
                } else {
                    field.set(target, child);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
    }

    private static Map<String, List<Field>> scan(Class<?> type) {
        Map<String, List<Field>> map = new HashMap<>();
        for (Field field : type.getFields()) {
            Class<?> itemType = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
            if (Modifier.isStatic(field.getModifiers()) || !Element.class.isAssignableFrom(itemType)) {
                continue;
            }
            Tag tag = field.getAnnotation(Tag.class);
            String key = tag != null ? tag.value() : field.getName().substring(1);
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(field);
        }
        return map;
    }
}
