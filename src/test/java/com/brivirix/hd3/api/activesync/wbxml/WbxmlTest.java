package com.brivirix.hd3.api.activesync.wbxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sync requests and responses survive WBXML encode → decode, and decode into the typed elements the adapters read. */
@RunWith(RobolectricTestRunner.class)
public class WbxmlTest {
    private static final String AS = "AirSync", ASB = "AirSyncBase";

    @SuppressWarnings("unchecked")
    private static <T extends Element> T node(String ns, String tag, Element... children) {
        ContainerElement element = (ContainerElement) Element.create(ns, tag, true);
        for (Element child : children) {
            element.addChild(child);
        }
        return (T) element;
    }

    private static Element leaf(String ns, String tag, String value) {
        StringElement element = (StringElement) Element.create(ns, tag, false);
        element.setValue(value);
        return element;
    }

    private static TopLevelElement roundTrip(TopLevelElement tree) throws Exception {
        TopLevelElement decoded = Wbxml.decode(Wbxml.encode(tree));
        assertEquals(tree.toString(), decoded.toString());
        return decoded;
    }

    @Test
    public void syncRequestRoundTrips() throws Exception {
        roundTrip(node(AS, "Sync", node(AS, "Collections", node(AS, "Collection",
                leaf(AS, "SyncKey", "7"), leaf(AS, "CollectionId", "9"), leaf(AS, "GetChanges", "1"),
                leaf(AS, "WindowSize", "10"),
                node(AS, "Options", leaf(AS, "FilterType", "3"),
                        node(ASB, "BodyPreference", leaf(ASB, "Type", "2"), leaf(ASB, "TruncationSize", "51200"))),
                node(AS, "Commands",
                        node(AS, "Delete", leaf(AS, "ServerId", "9:1")),
                        node(AS, "Add", leaf(AS, "ClientId", "12"), node(AS, "ApplicationData",
                                leaf("Contacts", "FirstName", "Dée"), leaf("Contacts", "Email1Address", "d@example.com"))),
                        node(AS, "Change", leaf(AS, "ServerId", "2:4"), node(AS, "ApplicationData",
                                leaf("Email", "Read", "1"), Element.create("Email", "Flag", true))))))));
    }

    @Test
    public void syncResponseRoundTripsIntoTheTypedElements() throws Exception {
        TopLevelElement decoded = roundTrip(node(AS, "Sync", node(AS, "Collections", node(AS, "Collection",
                leaf(AS, "SyncKey", "8"), leaf(AS, "CollectionId", "2"), leaf(AS, "Status", "1"),
                Element.create(AS, "MoreAvailable", false),
                node(AS, "Commands",
                        node(AS, "Add", leaf(AS, "ServerId", "2:5"), node(AS, "ApplicationData",
                                leaf("Email", "Subject", "Grüße ✓"), leaf("Email", "Read", "0"),
                                node(ASB, "Body", leaf(ASB, "Type", "1"), leaf(ASB, "Data", "Hi")))),
                        node(AS, "Change", leaf(AS, "ServerId", "2:4"),
                                node(AS, "ApplicationData", leaf("Email", "Read", "1"))),
                        node(AS, "Delete", leaf(AS, "ServerId", "2:3"))),
                node(AS, "Responses", node(AS, "Add", leaf(AS, "ClientId", "12"), leaf(AS, "ServerId", "2:6"),
                        leaf(AS, "Status", "1")))))));

        SyncElement sync = (SyncElement) decoded;
        CollectionIdElement id = CollectionIdElement.createInstance("2");
        assertEquals(1, SyncElement.getStatus(sync, id).enumValue());
        assertEquals("8", SyncElement.getSyncKey(sync, id).value());
        assertTrue(SyncElement.moreAvailable(sync, id));
        AddElement add = SyncElement.getCommandAdd(sync, id)[0];
        assertEquals("2:5", add.mServerId.value());
        assertEquals("Grüße ✓", add.mApplicationData.mEmail.mSubject.value());
        assertEquals("Hi", add.mApplicationData.mBody.mData.value());
        assertEquals("1", SyncElement.getCommandChange(sync, id)[0].mApplicationData.mEmail.mRead.value());
        assertEquals("2:3", SyncElement.getCommandDelete(sync, id)[0].mServerId.value());
        AddElement response = SyncElement.getResponseAdd(sync, id)[0];
        assertEquals("12", response.mClientId.value());
        assertEquals("2:6", response.mServerId.value());
        assertEquals(1, response.mStatus.enumValue());
    }
}
