package com.brivirix.hd3.api.base.protocol.namespace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One node of an EAS element tree: its code page name ({@link #namespace()}, e.g. "AirSync"), its
 * MS-ASWBXML tag name ({@link #tag()}, e.g. "Sync") and its children. Leaves are {@link StringElement}s,
 * inner nodes {@link ContainerElement}s. {@link #create(String, String, boolean)} gives the typed class
 * for a known (namespace, tag) pair, so a decoded tree fills the typed fields the adapters read.
 */
public abstract class Element {

    /** Binds a public field to a child tag that differs from the field name without its "m". */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Tag {
        String value();
    }

    private final String mNamespace;
    private final String mTag;
    private Map<String, NxAttribute> mAttributes;

    protected Element(String namespace, String tag) {
        mNamespace = namespace;
        mTag = tag;
    }

    public String namespace() {
        return mNamespace;
    }

    public String tag() {
        return mTag;
    }

    /** The child elements in document order; empty for leaves. */
    public List<Element> children() {
        return Collections.emptyList();
    }

    public NxAttribute getAttribute(String name) {
        return mAttributes == null ? null : mAttributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (mAttributes == null) {
            mAttributes = new LinkedHashMap<>();
        }
        mAttributes.put(name, new NxAttribute(name, value));
    }

    public Collection<NxAttribute> attributes() {
        return mAttributes == null ? Collections.<NxAttribute>emptyList() : mAttributes.values();
    }

    /**
     * A new element for (namespace, tag): the typed class when the pair is known, otherwise a
     * {@link ContainerElement} when {@code container} is set (the element holds child elements) or a
     * {@link StringElement} when not (it holds text or nothing).
     */
    public static Element create(String namespace, String tag, boolean container) {
        Supplier<? extends Element> factory = Registry.TYPES.get(namespace + ":" + tag);
        if (factory != null) {
            return factory.get();
        }
        return container ? new ContainerElement(namespace, tag) : new StringElement(namespace, tag);
    }

    /** A root element: the typed command element when known (e.g. AirSync:Sync), else a generic one. */
    public static TopLevelElement createTopLevel(String namespace, String tag) {
        Element element = create(namespace, tag, true);
        return element instanceof TopLevelElement ? (TopLevelElement) element : new TopLevelElement(namespace, tag);
    }

    static void register(Map<String, Supplier<? extends Element>> types, String namespace, String tag,
                         Supplier<? extends Element> factory) {
        types.put(namespace + ":" + tag, factory);
    }

    private static final class Registry {
        static final Map<String, Supplier<? extends Element>> TYPES = new HashMap<>();

        static {
            AirSync.register(TYPES);
            AirSyncBase.register(TYPES);
            Calendar.register(TYPES);
            Contacts.register(TYPES);
            Email.register(TYPES);
            Email2.register(TYPES);
            ItemOperations.register(TYPES);
            MeetingResponse.register(TYPES);
            Notes.register(TYPES);
            Tasks.register(TYPES);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    void appendTo(StringBuilder sb) {
        sb.append('<').append(mNamespace).append(':').append(mTag);
        for (NxAttribute attribute : attributes()) {
            sb.append(' ').append(attribute);
        }
        String content = contentString();
        List<Element> children = children();
        if (content == null && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (content != null) {
            sb.append(content);
        }
        for (Element child : children) {
            child.appendTo(sb);
        }
        sb.append("</").append(mNamespace).append(':').append(mTag).append('>');
    }

    String contentString() {
        return null;
    }
}
