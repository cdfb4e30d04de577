package com.brivirix.hd3.engine

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter

interface IMailboxSyncHandler {

    fun getSyncAdapter(): BaseJobSyncAdapter

    /**
     * 리턴값은 Changed Count 이다.
     */
    @Throws(HighPriorityCommandException::class)
    suspend fun performSync(): Int?

    /**
     * 모든 변경값 카운트
     * 이메일, 첨부파일 삭제, 이동 등의 모든 변경값 카운트.
     */
    val totalChangeCount: Int

    /**
     * 새 메일 받은 갯수
     */
    val addCount: Int

    /**
     * 메일을 수정한 갯수
     */
    val updateCount: Int

    /**
     * 메일을 삭제된 갯수
     */
    val deleteCount: Int

    /**
     * Rubus 대상 갯수
     */
    val rubusCount: Int

    val attachmentCount: Int

    /**
     * 변경된 것중 새 이메일 받은 것이 있는가
     */
    val isNewMailNotify: Boolean

    val errorDetails: String?
}
