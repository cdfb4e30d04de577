package com.brivirix.hd3.domain.repository;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Signatures defined on this device, keyed by signature key. */
public class SignatureRepository {
    private final Map<Long, String> mSignatures = new LinkedHashMap<>();
    private final Set<Long> mServerKeys = new HashSet<>();
    private long mNextKey = 1;

    public synchronized long save(String signature) {
        long key = mNextKey++;
        mSignatures.put(key, signature);
        return key;
    }

    /** Stores a signature read from an account's server (not a local one); returns its key. */
    public synchronized long saveServerSignature(String signature) {
        long key = save(signature);
        mServerKeys.add(key);
        return key;
    }

    /** The key of the first local signature, -1 when there is none. */
    public synchronized long getLocalSignatureKey() {
        for (long key : mSignatures.keySet()) {
            if (!mServerKeys.contains(key)) {
                return key;
            }
        }
        return -1L;
    }
}
