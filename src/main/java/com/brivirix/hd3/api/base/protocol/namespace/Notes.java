package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 23 (Notes).
 */
public final class Notes {
    public static final String NAMESPACE = "Notes";

    private Notes() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Categories", () -> new CategoriesElement(null));
        Element.register(types, NAMESPACE, "Category", () -> CategoryElement.createInstance(null));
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
}
