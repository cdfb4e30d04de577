package com.brivirix.hd3.api.base.job.delegate;

import com.brivirix.hd3.domain.entity.AccountEntity;

/**
 * What a folder-hierarchy job hands its result to.
 */
public interface JobFolderHierarchyDelegate {

    interface Callback {
        /**
         * Called when a folder-hierarchy sync of the account has ended.
         *
         * @param sendFolders true when the folder list changed and was stored
         * @param resultCode  the job's status code
         */
        void changedFolders(AccountEntity account, boolean sendFolders, int resultCode);
    }
}
