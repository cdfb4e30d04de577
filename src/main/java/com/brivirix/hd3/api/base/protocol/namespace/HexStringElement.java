package com.brivirix.hd3.api.base.protocol.namespace;

/**
 * A leaf whose content is opaque bytes (WBXML OPAQUE), kept as a lower-case hex string so that
 * {@link #value()} stays a printable, comparable id (e.g. Email2:ConversationId).
 */
public class HexStringElement extends StringElement {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public HexStringElement(String namespace, String tag) {
        super(namespace, tag);
    }

    public HexStringElement(String namespace, String tag, String hex) {
        super(namespace, tag, hex);
    }

    public byte[] bytes() {
        String hex = value();
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        setValue(bytes == null ? null : convertByteArrayToHexString(bytes));
    }

    public static String convertByteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    @Override
    String contentString() {
        return value() == null ? null : "[" + value().length() / 2 + " bytes]";
    }
}
