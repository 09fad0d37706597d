/*
 * Wraps one Quartz scheduler that is started when the manager is built and shut down on close, and
 * registers cron-driven jobs under a fixed job group and trigger group. Each trigger is named by
 * appending "_trigger" to its job name; removeJob uses this to find a job's trigger, and
 * getAllJobs follows each trigger back to its job detail. The methods that add, remove or list
 * jobs are synchronized on the instance.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.HashMap
import org.quartz.CronScheduleBuilder
import org.quartz.CronTrigger
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.SchedulerException
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey
import org.quartz.impl.JobDetailImpl
import org.quartz.impl.StdSchedulerFactory
import org.quartz.impl.matchers.GroupMatcher
import org.quartz.impl.triggers.CronTriggerImpl
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("MemberVisibilityCanBePrivate")
class SchedulerJobManager : Closeable {
    private val logger: Logger = LoggerFactory.getLogger(this::class.java.simpleName)
    /**
     * Every call goes through this one scheduler; after close shuts it down, Quartz will not start
     * it again, so this manager cannot be reused.
     */
    private val scheduler: Scheduler = StdSchedulerFactory().scheduler

    companion object {
        private const val JOB_GROUP_NAME = "BACKUP_JOB_GROUP"
        private const val TRIGGER_GROUP_NAME = "BACKUP_TRIGGER_GROUP"
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }

    init {
        // The check keeps start from running on a scheduler that is already running or already
        // shut down.
        if (!scheduler.isStarted && !scheduler.isShutdown) {
            scheduler.start()
        }
    }

    // 动态添加Job
    @Synchronized
    fun addJob(cron: String, jobName: String, jobClass: Class<out Job>, params: HashMap<String, String>? = null) {
        // 构建任务Job
        val jobBuilder = JobBuilder.newJob(jobClass).withIdentity(jobName, JOB_GROUP_NAME)
        // With null params the job gets no data; otherwise each pair becomes a string entry in the
        // job's data map.
        params?.forEach { key, value -> jobBuilder.usingJobData(key, value) }
        val jobDetail = jobBuilder.build()

        // 构建任务的触发trigger, 按cron表达式触发
        val trigger = TriggerBuilder.newTrigger()
                .withIdentity("${jobName}_trigger", TRIGGER_GROUP_NAME)
                .startNow()
                .withSchedule(CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing())
                .build()

        (trigger as CronTriggerImpl).misfireInstruction = CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING

        // With the do-nothing misfire rule, firings missed while the scheduler was busy or down
        // are dropped and the job waits for the next cron time; scheduling a job name that already
        // exists fails with a SchedulerException.
        scheduler.scheduleJob(jobDetail, trigger)
    }

    // 动态删除Job
    @Synchronized
    fun removeJob(jobName: String) {
        val triggerKey = TriggerKey.triggerKey("${jobName}_trigger", TRIGGER_GROUP_NAME)
        // The trigger is paused before it is removed so it cannot fire while the job is being
        // deleted.
        scheduler.pauseTrigger(triggerKey)
        scheduler.unscheduleJob(triggerKey)
        scheduler.deleteJob(JobKey.jobKey(jobName, JOB_GROUP_NAME))
    }

    // 获取所有已调度的jobs
    @Synchronized
    fun getAllJobs(): HashMap<TriggerKey, JobDetailImpl> {
        val map = HashMap<TriggerKey, JobDetailImpl>()
        val triggerKeys = scheduler.getTriggerKeys(GroupMatcher.groupEquals(TRIGGER_GROUP_NAME))
        for (triggerKey in triggerKeys) {
            // These casts hold only because every trigger in this group comes from addJob, which
            // always builds a cron trigger.
            val cronTrigger = scheduler.getTrigger(triggerKey) as CronTrigger
            val jobKey = cronTrigger.jobKey
            val jobDetail = scheduler.getJobDetail(jobKey) as JobDetailImpl
            map[triggerKey] = jobDetail
        }
        return map
    }

    // 获取触发器
    fun getTrigger(triggerKey: TriggerKey): Trigger {
        return scheduler.getTrigger(triggerKey)
    }

    override fun close() {
        try {
            if (scheduler.isStarted || !scheduler.isShutdown) {
                // Passing true makes shutdown wait until running jobs finish.
                scheduler.shutdown(true)
            }
        } catch (e: SchedulerException) {
            logger.error(e.message, e.stackTrace)
        }
    }
}
