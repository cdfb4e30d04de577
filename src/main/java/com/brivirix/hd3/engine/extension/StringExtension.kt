/*
 * Turns number lists and int or long arrays into comma-separated text: each toCsv creates a new
 * builder and passes it to the matching appendAsCsv, which writes every value followed by a comma
 * and then cuts off the final comma.
 */
package com.brivirix.hd3.engine.extension

fun List<Number>.toCsv(): String {
    val sb = StringBuilder()
    appendAsCsv(sb, this)
    return sb.toString()
}

/**
 * A null array gives an empty string, and so does an empty array.
 */
fun IntArray?.toCsv(): String {
    if (this != null) {
        val sb = StringBuilder()
        appendAsCsv(sb, this)
        return sb.toString()
    }

    return ""
}

fun LongArray?.toCsv(): String {
    if (this != null) {
        val sb = StringBuilder()
        appendAsCsv(sb, this)
        return sb.toString()
    }

    return ""
}

fun appendAsCsv(sb: StringBuilder, ids: List<Number>) {
    for (id in ids) {
        sb.append(id)
        sb.append(',')
    }

    // For [1, 22] the builder holds "1,22,", so the last comma is at index 4 and deleting from
    // there leaves "1,22"; with no values on a fresh builder the index is -1 and nothing is
    // removed.
    val lastComma = sb.lastIndexOf(",")
    if (lastComma > 0) {
        sb.delete(lastComma, sb.length)
    }
}

fun appendAsCsv(sb: StringBuilder, ids: IntArray) {
    for (id in ids) {
        sb.append(id)
        sb.append(',')
    }

    val lastComma = sb.lastIndexOf(",")
    if (lastComma > 0) {
        sb.delete(lastComma, sb.length)
    }
}

fun appendAsCsv(sb: StringBuilder, ids: LongArray) {
    for (id in ids) {
        sb.append(id)
        sb.append(',')
    }

    val lastComma = sb.lastIndexOf(",")
    if (lastComma > 0) {
        sb.delete(lastComma, sb.length)
    }
}
