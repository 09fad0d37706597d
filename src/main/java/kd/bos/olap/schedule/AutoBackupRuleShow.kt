/*
 * A rule row for display that adds formatted previous and next fire times; the no-argument
 * constructor gives an empty Increment rule.
 */
package kd.bos.olap.schedule

import kd.bos.olapServer2.replication.BackupType

class AutoBackupRuleShow(jobName: String, backupType: BackupType, rule: String,
                          val preTime : String, val nextTime:String) : AutoBackupRule(jobName, backupType, rule) {
    constructor() : this("", BackupType.Increment, "", "", "")
    constructor(jobName: String, backupType: BackupType, rule: String) :
            this(jobName = jobName, backupType = backupType, rule = rule, preTime = "", nextTime = "")
}
