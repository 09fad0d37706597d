package kd.bos.olap.schedule

import kd.bos.olapServer2.replication.BackupType

/**
 * A backup of backupType at each time of the cron rule.
 */
open class AutoBackupRule(var jobName: String = "", var backupType: BackupType = BackupType.Increment, var rule: String = "")

/**
 * The content of ruleList.json.
 */
class AutoBackupRuleList(var list: MutableList<AutoBackupRule> = mutableListOf())
