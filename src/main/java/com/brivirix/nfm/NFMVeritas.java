package com.brivirix.nfm;

/**
 * Enterprise Vault (Veritas) support of an account: the message flag bits given to vault
 * shortcut messages (IPM.Note.EnterpriseVault.Shortcut); 0 when the support is off.
 */
public class NFMVeritas {
    private final int mFlags;

    public NFMVeritas(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }
}
