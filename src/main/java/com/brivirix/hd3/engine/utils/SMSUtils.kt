package com.brivirix.hd3.engine.utils

import android.text.TextUtils
import android.text.util.Rfc822Token
import android.text.util.Rfc822Tokenizer

/**
 * Returns the display name (or the address when there is no name) and the address
 * of the first RFC 822 token in [easSmsAddress]. Both entries fall back to the
 * input itself when no token is found.
 */
fun extractFirstOne(easSmsAddress: String): Array<String?>? {
    val result: Array<String?> = arrayOfNulls(2)
    // Both slots default to the input, so a string yielding no tokens is returned unchanged.
    result[0] = easSmsAddress
    result[1] = easSmsAddress
    val tokens: Array<Rfc822Token?> = Rfc822Tokenizer.tokenize(easSmsAddress)
    for (i in tokens.indices) {
        result[0] = if (TextUtils.isEmpty(tokens[i]!!.name)) tokens[i]!!.address else tokens[i]!!.name
        result[1] = tokens[i]!!.address
        // Only the first token is used; the loop always returns on its first pass.
        return result
    }
    return result
}
