/*
 * Schedules backup rules read from ruleList.json and keeps that file in step with the scheduler.
 * The factory builds a container only when the file exists, and init then registers each stored
 * rule as an AutoBackJob with its backup type in the job data. Adding or deleting a rule changes
 * the scheduler first, then reads the job list back from it and rewrites the whole file. When a
 * trigger fires, AutoBackJob works on the current server: it cleans recovery temp files, checks
 * free space and runs the backup. After a Total backup it also cleans replication backups. close
 * shuts down the job manager.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.io.File
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.ReplicationContext
import kotlin.concurrent.thread
import org.quartz.CronTrigger
import org.quartz.Job
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException

class AutoBackupRuleFileContainer(private val ruleListFile : File, private val replicationContext: ReplicationContext): Closeable {
    companion object {
        /**
         * Both init and addAutoBackupRule pass this class to addJob, so every job the container
         * schedules runs AutoBackJob.
         */
        val jobClazz = AutoBackJob::class.java
        private const val JOB_Prefix_NAME = "BACKUP_JOB_"
        /**
         * Shared by all containers in the process. It holds the millisecond used in the last job
         * name, so two adds within millisecond 1000 get the suffixes 1000 and 1001.
         */
        private var lastJobTime = 0L
        /**
         * Names come from the current time in milliseconds, or one past the last name's when that
         * millisecond is taken, so the descending name sort in getAutoBackupRuleList lists the
         * newest rules first.
         */
        private fun getJobName() = "$JOB_Prefix_NAME${maxOf(System.currentTimeMillis(), lastJobTime + 1).also { lastJobTime = it }}"

        /**
         * Only the file's existence is checked here; a malformed file makes init throw instead of
         * this returning null.
         */
        fun createAutoBackupRuleFileContainer(path: String, replicationContext: ReplicationContext) : AutoBackupRuleFileContainer? {
            val ruleListFile = File(Paths.get(path, "ruleList.json").toString())
            return if(ruleListFile.exists()) {
                AutoBackupRuleFileContainer(ruleListFile, replicationContext)
            }
            else {
                null
            }
        }
    }

    /**
     * Reads the backup type that init or addAutoBackupRule stored under "backupType" in the job
     * data.
     */
    class AutoBackJob : Job {
        @Throws(JobExecutionException::class)
        override fun execute(context: JobExecutionContext) {
            try {
                val currentServer = HttpOlapServer.current.olapServer
                // Cleanup and the free-space check come before the backup; if either throws, no
                // backup runs and the error reaches the scheduler wrapped below.
                currentServer.cleanRecoveryTmpFiles()
                currentServer.checkExecuteByFreeSpace()

                val backupType = context.mergedJobDataMap.getString("backupType")
                CancellableToken.withCancellable({
                    // valueOf throws IllegalArgumentException for a name that isn't a BackupType
                    // constant, and that error is wrapped too.
                    val type = BackupType.valueOf(backupType)
                    currentServer.backupOlap(type,true)
                    // Only a Total backup is followed by cleanup, using the configured
                    // cleanReplicationBackupDay.
                    if(type == BackupType.Total) {
                        currentServer.cleanReplicationBackup(HttpOlapServer.current.configItems.cleanReplicationBackupDay)
                    }
                })
            } catch (t: Throwable) {
                // Catching Throwable means Errors also reach the scheduler as a
                // JobExecutionException.
                throw JobExecutionException(t)
            }
        }
    }

    private val schedulerJobManager = SchedulerJobManager()

    init {
        // Rules from the file keep their stored jobName, while addAutoBackupRule always generates
        // a fresh one.
        val autoBackupRuleList = JsonHelper.mapper.readValue(ruleListFile, AutoBackupRuleList::class.java)
        for (rule in autoBackupRuleList.list) {
            val params: HashMap<String, String> = hashMapOf()
            params["backupType"] = rule.backupType.name
            schedulerJobManager.addJob(rule.rule, rule.jobName, jobClazz, params)
        }
        println("Replication Server config autoBackJob success")
        // init LockTotalBackup
        thread { replicationContext.initLockTotalBackup() }
    }

    /**
     * The number of scheduled rules, those loaded in init included; every add and delete resets it.
     */
    var count: Int = schedulerJobManager.getAllJobs().size

    @Synchronized
    fun addAutoBackupRule(rule: AutoBackupRule) {
        // With 20 jobs scheduled, a 21st add throws before the scheduler or the file is touched.
        if(count >= 20) {
            throw RuntimeException("rule list count must be less 20")
        }
        val params: HashMap<String, String> = hashMapOf()
        params["backupType"] = rule.backupType.name
        // Any jobName already set on the incoming rule is ignored.
        val jobName = getJobName()
        schedulerJobManager.addJob(rule.rule, jobName, jobClazz, params)
        // Read back after scheduling, so the list and the file include the new job along with
        // every other scheduled job.
        val ruleList = getAutoBackupRuleList()
        force(toAutoBackupRuleList(ruleList))
        // Set only after scheduling and the file write both succeed.
        count = ruleList.size
    }

    /**
     * Not synchronized itself; the work happens under the lock of the overload it calls.
     */
    fun addAutoBackupRule(backupType: BackupType, rule: String) {
        addAutoBackupRule(AutoBackupRule(backupType = backupType, rule = rule))
    }

    private fun force(list: AutoBackupRuleList) {
        // Overwrites the whole file with the given list.
        JsonHelper.mapper.writeValue(ruleListFile, list)
    }

    @Synchronized
    fun deleteAutoBackupRule(jobName : String) {
        schedulerJobManager.removeJob(jobName)
        val ruleList = getAutoBackupRuleList()
        // Drops any entry the scheduler still reports under that name before the file is
        // rewritten.
        ruleList.removeIf { it.jobName == jobName }
        force(toAutoBackupRuleList(ruleList))
        count = ruleList.size
    }

    @Synchronized
    fun getAutoBackupRuleList() : MutableList<AutoBackupRuleShow> {
        val map = schedulerJobManager.getAllJobs()
        return map.asSequence().map {
            val triggerKey = it.key
            val jobDetail = it.value
            // Every scheduled trigger must be a CronTrigger; any other trigger type makes this
            // cast throw.
            val cronTrigger = schedulerJobManager.getTrigger(triggerKey) as CronTrigger
            val backupType = jobDetail.jobDataMap.getString("backupType")
            // previousFireTime is null until the first fire, so it is shown as an empty string;
            // nextFireTime is formatted without a null check.
            AutoBackupRuleShow(jobDetail.name,
                    BackupType.valueOf(backupType),
                    cronTrigger.cronExpression,
                    if(cronTrigger.previousFireTime == null) "" else SchedulerJobManager.dateFormat.format(cronTrigger.previousFireTime),
                    SchedulerJobManager.dateFormat.format(cronTrigger.nextFireTime))
        }.sortedByDescending { it.jobName }.toMutableList()
    }

    override fun close() {
        schedulerJobManager.close()
    }

}

/**
 * Keeps only the name, type and cron expression, so the fire times never reach the file.
 */
private fun toAutoBackupRuleList(show: MutableList<AutoBackupRuleShow>) :AutoBackupRuleList {
    val list = show.map { AutoBackupRule(jobName = it.jobName, backupType = it.backupType, rule = it.rule) }.toMutableList()
    return AutoBackupRuleList(list)
}
