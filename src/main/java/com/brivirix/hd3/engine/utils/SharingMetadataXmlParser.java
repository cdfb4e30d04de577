/*
 * Parses one sharing-invitation XML document, given either as a string or as a byte stream, into
 * plain fields that the getters expose. Call process() once first; until then every getter returns
 * null and isInternalInvitation() returns false. process() builds a DOM with DOCTYPE declarations
 * turned off, then reads the first DataType element, the first Initiator's child texts, and the
 * first Invitation's Title and the first Provider inside it. The result is true only when the data
 * type, the target recipients and the folder id all came out non-empty.
 */
package com.brivirix.hd3.engine.utils;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SharingMetadataXmlParser {
    /**
     * Compared case-insensitively with the Provider's Type attribute by isInternalInvitation().
     */
    private final String PROVIDER_TYPE_MS_EXCHANGE_INTERNAL = "ms-exchange-internal";

    private final String xml;
    private final ByteArrayInputStream byteStream;

    private String dataType;
    private String initiatorName;
    private String initiatorSmtpAddress;
    private String initiatorEntryId;
    private String invitationTitle;
    private String invitationType;
    private String invitationTargetRecipients;
    private String invitationFolderId;
    private String invitationMailboxId;
    private String invitationBrowseUrl;
    private String invitationICalUrl;

    /**
     * Leaves byteStream null, so process() reads this string through a StringReader.
     */
    public SharingMetadataXmlParser(String xml) {
        this.xml = xml;
        byteStream = null;
    }

    /**
     * Leaves xml null; process() checks byteStream first, so this stream is parsed as bytes.
     */
    public SharingMetadataXmlParser(ByteArrayInputStream byteStream) {
        xml = null;
        this.byteStream = byteStream;
    }

    public boolean process() throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // If the factory does not support this feature, the exception is printed and parsing
            // goes on without the feature.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        if (byteStream != null) {
            is.setByteStream(byteStream);
        } else {
            is.setCharacterStream(new StringReader(xml));
        }
        Document doc = db.parse(is);

        // Only the first DataType anywhere in the document is used; any later ones are ignored.
        NodeList nList = doc.getElementsByTagName("DataType");
        if (nList.getLength() > 0) {
            Node node = nList.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                dataType = e.getTextContent();
            }
        }

        nList = doc.getElementsByTagName("Initiator");
        if (nList.getLength() > 0) {
            Node node = nList.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) node;
                initiatorName = findFirstElementsByTagNameSafe(e, "Name");
                initiatorSmtpAddress = findFirstElementsByTagNameSafe(e, "SmtpAddress");
                initiatorEntryId = findFirstElementsByTagNameSafe(e, "EntryId");
            }
        }

        nList = doc.getElementsByTagName("Invitation");
        if (nList.getLength() > 0) {
            Node node = nList.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element invitation = (Element) node;
                invitationTitle = findFirstElementsByTagNameSafe(invitation, "Title");
                // Reuses nList and searches the Invitation's descendants at any depth, taking the
                // first Provider in document order.
                nList = invitation.getElementsByTagName("Provider");
                if (nList.getLength() > 0) {
                    Node providerNode = nList.item(0);
                    if (providerNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element providerElement = (Element) providerNode;
                        // A standard DOM getAttribute returns an empty string rather than null
                        // when the attribute is absent, so the check in the return statement then
                        // fails.
                        invitationTargetRecipients = providerElement.getAttribute("TargetRecipients");
                        invitationType = providerElement.getAttribute("Type");
                        invitationFolderId = findFirstElementsByTagNameSafe(providerElement, "FolderId");
                        invitationMailboxId = findFirstElementsByTagNameSafe(providerElement, "MailboxId");
                        invitationBrowseUrl = findFirstElementsByTagNameSafe(providerElement, "BrowseUrl");
                        invitationICalUrl = findFirstElementsByTagNameSafe(providerElement, "ICalUrl");
                    }
                }
            }
        }

        // For example, a document with a DataType and TargetRecipients but no FolderId returns
        // false, although the fields that were found stay set.
        return !TextUtils.isEmpty(dataType) && !TextUtils.isEmpty(invitationTargetRecipients) && !TextUtils.isEmpty(invitationFolderId);
    }

    /**
     * Returns the text of the first descendant with this tag name. With no match, item(0) yields
     * null and the resulting exception is swallowed, so the result is null.
     */
    private String findFirstElementsByTagNameSafe(Element element, String tagname) {
        String val = null;
        try {
            val = element.getElementsByTagName(tagname).item(0).getTextContent();
        } catch (Exception e) {
            // do nothing.
        }
        return val;
    }

    public String getDataType() {
        return dataType;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public String getInitiatorSmtpAddress() {
        return initiatorSmtpAddress;
    }

    public String getInitiatorEntryId() {
        return initiatorEntryId;
    }

    public String getInvitationTitle() {
        return invitationTitle;
    }

    public String getInvitationType() {
        return invitationType;
    }

    public String getInvitationTargetRecipients() {
        return invitationTargetRecipients;
    }

    public String getInvitationFolderId() {
        return invitationFolderId;
    }

    public String getInvitationMailboxId() {
        return invitationMailboxId;
    }

    public String getInvitationBrowseUrl() {
        return invitationBrowseUrl;
    }

    public String getInvitationICalUrl() {
        return invitationICalUrl;
    }

    /**
     * The result is false before process() has run, because invitationType is still null.
     */
    public boolean isInternalInvitation() {
        return PROVIDER_TYPE_MS_EXCHANGE_INTERNAL.equalsIgnoreCase(invitationType);
    }
}
