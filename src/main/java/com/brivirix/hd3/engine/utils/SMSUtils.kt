package com.brivirix.hd3.engine.utils

import android.text.TextUtils
import android.text.util.Rfc822Token
import android.text.util.Rfc822Tokenizer

/**
 * Returns the display name (or the address when there is no name) and the address
 * of the first RFC 822 token in [EASSMSAddress]. Both entries fall back to the
 * input itself when no token is found.
 */
fun extractFirstOne(EASSMSAddress: String): Array<String?>? {
    val result: Array<String?> = arrayOfNulls(2)
    result[0] = EASSMSAddress
    result[1] = EASSMSAddress
    val tokens: Array<Rfc822Token?>
    tokens = Rfc822Tokenizer.tokenize(EASSMSAddress)
    for (i in tokens.indices) {
        result[0] = if (TextUtils.isEmpty(tokens[i]!!.name)) tokens[i]!!.address else tokens[i]!!.name
        result[1] = tokens[i]!!.address
        return result
    }
    return result
}
