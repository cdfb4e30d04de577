/*
 * Overrides the parent adapter's event date formatting to build a year-month-day string from a
 * Calendar, with hyphens between the fields.
 */
package com.brivirix.hd3.engine.adapter

import com.brivirix.hd3.engine.AbstractSyncHandlerBase
import java.util.Calendar

class CardDavContactJobSyncAdapter(handler: AbstractSyncHandlerBase) : Contacts2JobSyncAdapter(handler) {

    override fun formatEventDateTime(calendar: Calendar): String {
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, so March (2) becomes 3 here.
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val sb: StringBuilder = StringBuilder()
        sb.append(year)
        sb.append('-')
        sb.append(formatTwo(month))
        sb.append('-')
        sb.append(formatTwo(day))

        return sb.toString()
    }
}
