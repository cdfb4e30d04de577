/*
 * Splits a server's add responses into those whose server id matches a pending client change and
 * all others, by comparing non-empty server ids. Matched items go to the injected processor in one
 * batch, and the unmatched ones are returned for normal handling. A processor failure is logged
 * and reported to the crash manager.
 */
package com.brivirix.hd3.engine.adapter;

import android.text.TextUtils;

import com.google.android.mail.common.base.Consumer;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.domain.manager.CrashReportManager;

import java.util.List;

final class PreemptiveSyncParser {
    /**
     * Called at most once per parse, and only with a non-empty list of matched items.
     */
    private final Consumer<List<AddElement>> responseAddProcessor;
    private final CrashReportManager crashReportManager;

    PreemptiveSyncParser(CrashReportManager crashReportManager, Consumer<List<AddElement>> responseAddProcessor) {
        this.responseAddProcessor = responseAddProcessor;
        this.crashReportManager = crashReportManager;
    }

    /**
     * Splits the server's add responses into items whose server id matches a client change
     * (handed to the processor) and the remaining items.
     * If the processor fails, all items are returned.
     * @param commandChanges command(Client)
     * @param responseAdds add response(Server)
     * @return filtered items
     */
    AddElement[] parsePreemptive(ChangeElement[] commandChanges, AddElement[] responseAdds) {
        // With no client changes nothing can match, so the responses come back as given, null
        // included.
        if (commandChanges == null || commandChanges.length == 0) {
            return responseAdds;
        }

        if (responseAdds == null || responseAdds.length == 0) {
            return responseAdds;
        }

        final List<AddElement> preemptiveItems = Lists.newArrayList();
        final List<AddElement> normalItems = Lists.newArrayList();

        // Each add is checked against every change, and both lists keep the response order.
        for (AddElement addElement : responseAdds) {
            if (containServerId(commandChanges, addElement)) {
                preemptiveItems.add(addElement);
            } else {
                normalItems.add(addElement);
            }
        }

        if (!preemptiveItems.isEmpty()) {
            try {
                responseAddProcessor.accept(preemptiveItems);
            } catch (Exception e) {
                LogTimber.tag("PreemptiveSyncParser").wtf(e, "Preemptive process operation failed [calendar]");
                e.printStackTrace();
                crashReportManager.sendException(e);
                return responseAdds;
            }
        }

        // Example: adds with ids A, B, C and one change with id B send [B] to the processor and
        // return [A, C].
        return normalItems.toArray(new AddElement[0]);
    }

    private boolean containServerId(ChangeElement[] commandChanges, AddElement addElement) {
        if (addElement.mServerId == null) {
            return false;
        }

        final String targetServerId = addElement.mServerId.value();
        // An add whose id is missing or empty never matches, so it always stays in the normal
        // items.
        if (TextUtils.isEmpty(targetServerId)) {
            return false;
        }

        for (ChangeElement changeElement : commandChanges) {
            if (changeElement.mServerId != null) {
                String serverId = changeElement.mServerId.value();
                if (!TextUtils.isEmpty(serverId) && TextUtils.equals(serverId, targetServerId)) {
                    return true;
                }
            }
        }

        return false;
    }
}
