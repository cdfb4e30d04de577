package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kotlin.Pair;

/**
 * Code page 17 (AirSyncBase): bodies, attachments and (16.0) locations.
 */
public final class AirSyncBase {
    public static final String NAMESPACE = "AirSyncBase";

    private AirSyncBase() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Body", BodyElement::new);
        Element.register(types, NAMESPACE, "Type", TypeElement::new);
        Element.register(types, NAMESPACE, "Attachments", AttachmentsElement::new);
        Element.register(types, NAMESPACE, "Attachment", AttachmentElement::new);
        Element.register(types, NAMESPACE, "Add", AddElement::new);
        Element.register(types, NAMESPACE, "Delete", DeleteElement::new);
        Element.register(types, NAMESPACE, "Location", LocationElement::new);
        Element.register(types, NAMESPACE, "Content", () -> new HexStringElement(NAMESPACE, "Content"));
    }

    /** Body type (MS-ASAIRS): 1 plain text, 2 HTML, 3 RTF, 4 MIME. */
    public static class TypeElement extends StringElement {
        public static final TypeElement HTML = new TypeElement("2");
        public static final TypeElement MIME = new TypeElement("4");

        public TypeElement() {
            super(NAMESPACE, "Type");
        }

        private TypeElement(String type) {
            super(NAMESPACE, "Type", type);
        }
    }

    public static class BodyElement extends ContainerElement {
        public TypeElement mType;
        public StringElement mEstimatedDataSize;
        public StringElement mTruncated;
        public StringElement mData;

        public BodyElement() {
            super(NAMESPACE, "Body");
        }

        /** Body{Type, Data}; {@code dataType} (name, value) is set on Data when the text references the content. */
        static BodyElement create(String type, String data, Pair<String, String> dataType) {
            BodyElement body = new BodyElement();
            body.addString(NAMESPACE, "Type", type);
            StringElement dataElement = body.addString(NAMESPACE, "Data", data);
            if (dataElement != null && dataType != null) {
                dataElement.setAttribute(dataType.getFirst(), dataType.getSecond());
            }
            return body;
        }
    }

    /** Attachments: the server's Attachment list, or (16.0 requests) the client's Add/Delete changes. */
    public static class AttachmentsElement extends ContainerElement {
        public AttachmentElement[] mAttachment;
        public AddElement[] mAdd;

        public AttachmentsElement() {
            super(NAMESPACE, "Attachments");
        }

        public static AttachmentsElement createInstance(List<AddElement> adds, List<DeleteElement> deletes) {
            AttachmentsElement attachments = new AttachmentsElement();
            if (adds != null) {
                for (AddElement add : adds) {
                    attachments.addChild(add);
                }
            }
            if (deletes != null) {
                for (DeleteElement delete : deletes) {
                    attachments.addChild(delete);
                }
            }
            return attachments;
        }
    }

    public static class AttachmentElement extends ContainerElement {
        public StringElement mDisplayName;
        public StringElement mFileReference;
        public StringElement mEstimatedDataSize;
        public StringElement mContentId;
        public StringElement mIsInline;
        /** The client id of an attachment the client added (16.0 responses). */
        public StringElement mClientId;
        /** EWS/Gmail attachment details that EAS does not carry. */
        public String mEwsAttachmentId;
        public String mMimeType;
        public String mWebUrl;

        public AttachmentElement() {
            super(NAMESPACE, "Attachment");
        }

        public String getFileReference() {
            return mFileReference == null ? null : mFileReference.value();
        }

        public String getWebUrl() {
            return mWebUrl;
        }
    }

    /** An attachment the client adds (16.0). NxDataSize holds its size in bytes. */
    public static class AddElement extends ContainerElement {

        public AddElement() {
            super(NAMESPACE, "Add");
        }

        /** Content given inline as hex bytes. */
        public static AddElement createInstanceNormalAttach(String sizeAttribute, String size, String clientId,
                                                            String hexData, String contentId, String displayName,
                                                            String contentLocation) {
            return create(sizeAttribute, size, clientId, new HexStringElement(NAMESPACE, "Content", hexData),
                    contentId, displayName, false, contentLocation);
        }

        /**
         * Content given by reference: {@code data} is a file path or content URI, as {@code typeAttribute}
         * = {@code type} ("FilePath", "ContentUri") says on the Content element.
         */
        public static AddElement createInstanceMetaAttach(String sizeAttribute, String size, String clientId,
                                                          String data, String typeAttribute, String type,
                                                          String contentId, String displayName, boolean isInline,
                                                          String contentLocation) {
            StringElement content = new StringElement(NAMESPACE, "Content", data);
            if (type != null) {
                content.setAttribute(typeAttribute, type);
            }
            return create(sizeAttribute, size, clientId, content, contentId, displayName, isInline, contentLocation);
        }

        private static AddElement create(String sizeAttribute, String size, String clientId, StringElement content,
                                         String contentId, String displayName, boolean isInline,
                                         String contentLocation) {
            AddElement add = new AddElement();
            add.setAttribute(sizeAttribute, size);
            add.addString(NAMESPACE, "ClientId", clientId);
            add.addChild(content);
            add.addString(NAMESPACE, "ContentId", contentId);
            add.addString(NAMESPACE, "ContentLocation", contentLocation);
            add.addString(NAMESPACE, "DisplayName", displayName);
            if (isInline) {
                add.addString(NAMESPACE, "IsInline", "1");
            }
            add.addString(NAMESPACE, "Method", "1");
            return add;
        }
    }

    /** An attachment the client removes (16.0). */
    public static class DeleteElement extends ContainerElement {
        public StringElement mFileReference;

        public DeleteElement() {
            super(NAMESPACE, "Delete");
        }

        public static DeleteElement createInstance(String fileReference) {
            DeleteElement delete = new DeleteElement();
            delete.addString(NAMESPACE, "FileReference", fileReference);
            return delete;
        }
    }

    /** An event's location (16.0). */
    public static class LocationElement extends ContainerElement {
        public StringElement mDisplayName;
        public StringElement mAnnotation;
        public StringElement mStreet;
        public StringElement mCity;
        public StringElement mState;
        public StringElement mCountry;
        public StringElement mPostalCode;
        public StringElement mLatitude;
        public StringElement mLongitude;
        public StringElement mAccuracy;
        public StringElement mAltitude;
        public StringElement mAltitudeAccuracy;
        public StringElement mLocationUri;

        public LocationElement() {
            super(NAMESPACE, "Location");
        }

        /** An empty Location, which clears the event's location. */
        public static LocationElement createInstance() {
            return new LocationElement();
        }

        /** {@code accuracy} is the latitude/longitude accuracy; a contact id has no AirSyncBase element. */
        public static LocationElement createInstance(String displayName, String country, String state, String city,
                                                     String street, String postalCode, String altitude,
                                                     String altitudeAccuracy, String longitude, String latitude,
                                                     String accuracy, String annotation, String contactId) {
            LocationElement location = new LocationElement();
            location.addString(NAMESPACE, "DisplayName", displayName);
            location.addString(NAMESPACE, "Annotation", annotation);
            location.addString(NAMESPACE, "Street", street);
            location.addString(NAMESPACE, "City", city);
            location.addString(NAMESPACE, "State", state);
            location.addString(NAMESPACE, "Country", country);
            location.addString(NAMESPACE, "PostalCode", postalCode);
            location.addString(NAMESPACE, "Latitude", latitude);
            location.addString(NAMESPACE, "Longitude", longitude);
            location.addString(NAMESPACE, "Accuracy", accuracy);
            location.addString(NAMESPACE, "Altitude", altitude);
            location.addString(NAMESPACE, "AltitudeAccuracy", altitudeAccuracy);
            return location;
        }
    }
}
