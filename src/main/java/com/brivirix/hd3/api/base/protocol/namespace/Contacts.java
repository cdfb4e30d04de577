package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 1 (Contacts): the contact elements that are not plain text (Contacts2, code page 12,
 * has only plain-text elements).
 */
public final class Contacts {
    public static final String NAMESPACE = "Contacts";

    private Contacts() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Categories", () -> CategoriesElement.createInstance(null));
        Element.register(types, NAMESPACE, "Category", () -> CategoryElement.createInstance(null));
        Element.register(types, NAMESPACE, "Children", () -> ChildrenElement.createInstance(null));
        Element.register(types, NAMESPACE, "Child", () -> ChildElement.createInstance(null));
        Element.register(types, NAMESPACE, "Picture", PictureElement::new);
    }

    public static class CategoryElement extends StringElement {
        private CategoryElement(String category) {
            super(NAMESPACE, "Category", category);
        }

        public static CategoryElement createInstance(String category) {
            return new CategoryElement(category);
        }

        public static List<String> toStringList(CategoryElement[] categories) {
            return StringElement.toStringList(categories);
        }
    }

    public static class CategoriesElement extends ContainerElement {
        public CategoryElement[] mCategory;

        private CategoriesElement() {
            super(NAMESPACE, "Categories");
        }

        public static CategoriesElement createInstance(CategoryElement[] categories) {
            CategoriesElement element = new CategoriesElement();
            if (categories != null) {
                for (CategoryElement category : categories) {
                    element.addChild(category);
                }
            }
            return element;
        }
    }

    public static class ChildElement extends StringElement {
        private ChildElement(String child) {
            super(NAMESPACE, "Child", child);
        }

        public static ChildElement createInstance(String child) {
            return new ChildElement(child);
        }
    }

    public static class ChildrenElement extends ContainerElement {
        public ChildElement[] mChild;

        private ChildrenElement() {
            super(NAMESPACE, "Children");
        }

        public static ChildrenElement createInstance(ChildElement[] children) {
            ChildrenElement element = new ChildrenElement();
            if (children != null) {
                for (ChildElement child : children) {
                    element.addChild(child);
                }
            }
            return element;
        }
    }

    /** The contact photo, Base64 text on the wire (MS-ASCNTC); empty removes the photo. */
    public static class PictureElement extends StringElement {
        public PictureElement() {
            super(NAMESPACE, "Picture");
        }

        public PictureElement(byte[] picture) {
            super(NAMESPACE, "Picture", Base64.getEncoder().encodeToString(picture));
        }

        public byte[] bytes() {
            String value = value();
            return value == null ? null : Base64.getMimeDecoder().decode(value);
        }
    }
}
