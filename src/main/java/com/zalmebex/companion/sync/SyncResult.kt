/*
 * Three constants naming the outcomes a sync attempt can report.
 */
package com.zalmebex.companion.sync

enum class SyncResult { OK, SKIPPED, RETRY }
