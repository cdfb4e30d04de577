package com.brivirix.hd3.domain.repository;

import java.util.LinkedHashMap;
import java.util.Map;

/** Signatures defined on this device, keyed by signature key. */
public class SignatureRepository {
    private final Map<Long, String> mSignatures = new LinkedHashMap<>();
    private long mNextKey = 1;

    public synchronized long save(String signature) {
        long key = mNextKey++;
        mSignatures.put(key, signature);
        return key;
    }

    /** The key of the first local signature, -1 when there is none. */
    public synchronized long getLocalSignatureKey() {
        return mSignatures.isEmpty() ? -1L : mSignatures.keySet().iterator().next();
    }
}
