package com.brivirix.hd3.engine.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineUtilsTest {
    private static final String SHARING = "<SharingMessage><DataType>calendar</DataType>"
            + "<Initiator><Name>Ann</Name><SmtpAddress>ann@example.com</SmtpAddress><EntryId>E1</EntryId></Initiator>"
            + "<Invitation><Title>Ann's calendar</Title><Providers><Provider Type=\"ms-exchange-internal\" TargetRecipients=\"bob@example.com\">"
            + "%s<MailboxId>M1</MailboxId></Provider></Providers></Invitation></SharingMessage>";

    @Test
    public void sharingMetadataNeedsDataTypeRecipientsAndFolder() throws Exception {
        SharingMetadataXmlParser parser = new SharingMetadataXmlParser(String.format(SHARING, "<FolderId>F1</FolderId>"));
        assertTrue(parser.process());
        assertEquals("ann@example.com", parser.getInitiatorSmtpAddress());
        assertEquals("F1", parser.getInvitationFolderId());
        assertEquals("Ann's calendar", parser.getInvitationTitle());

        assertFalse(new SharingMetadataXmlParser(String.format(SHARING, "")).process());
    }

    @Test
    public void extractFirstOneTakesNameElseAddressOfFirstToken() {
        assertArrayEquals(new String[]{"Ann", "ann@example.com"},
                SMSUtilsKt.extractFirstOne("Ann <ann@example.com>, Bob <bob@example.com>"));
        assertArrayEquals(new String[]{"ann@example.com", "ann@example.com"},
                SMSUtilsKt.extractFirstOne("ann@example.com"));
    }
}
