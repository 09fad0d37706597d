/*
 * Checks scheduled backups, the rule limit, web.xml refresh, version files and backup targets on
 * the shared TestServer. Backup counts read the server's backup folder, where each file name
 * starts with its BackupType.
 */
package kd.bos.olap.schedule

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kd.bos.olap.TestServer
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.replication.BackupType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.quartz.JobBuilder
import org.quartz.JobExecutionException
import org.quartz.impl.JobExecutionContextImpl
import org.quartz.impl.triggers.CronTriggerImpl
import org.quartz.spi.TriggerFiredBundle

class ScheduleTest {
    private val server = TestServer.server
    private val backupFolder = File(server.paths.backup)

    /**
     * A Total backup 30 days old (30 × 24 × 3600 × 1000 ms back), which the first test expects
     * pruning to delete.
     */
    private fun oldBackup() = File(backupFolder, "Total_old.bak").apply {
        writeText("")
        setLastModified(System.currentTimeMillis() - 30L * 24 * 3600 * 1000)
    }

    /**
     * Counts files of one type, leaving the planted old backup out.
     */
    private fun backups(type: BackupType) = backupFolder.list()!!.count { it.startsWith("${type}_") && it != "Total_old.bak" }

    /**
     * Runs the backup job directly with Quartz contexts built by hand, with no scheduler involved.
     */
    private fun execute(backupType: String) {
        val job = JobBuilder.newJob(AutoBackupRuleFileContainer.jobClazz).usingJobData("backupType", backupType).build()
        val bundle = TriggerFiredBundle(job, CronTriggerImpl(), null, false, null, null, null, null)
        AutoBackupRuleFileContainer.AutoBackJob().execute(JobExecutionContextImpl(null, bundle, AutoBackupRuleFileContainer.AutoBackJob()))
    }

    @Test
    fun `a scheduled Total backup reaches the engine and prunes old backups`() {
        val old = oldBackup()
        val token = TestServer.login()
        // This rule fires every second: "* * * * * ?", with spaces sent as + and ? as %3F.
        assertEquals(204, TestServer.send("POST", "/db/autoBackupRules?backupType=Total&rule=*+*+*+*+*+%3F", token).statusCode())
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 s for a fired Total backup to prune the old file.
        while (old.exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // Deletes the every-second rules so they stop firing during the other tests.
        server.autoBackupRuleFileContainer!!.getAutoBackupRuleList().filter { it.rule == "* * * * * ?" }
                .forEach { TestServer.send("DELETE", "/db/autoBackupRules/${it.jobName}", token) }
        assertFalse(old.exists())
        assertTrue(backups(BackupType.Total) > 0)
    }

    @Test
    fun `an Increment backup prunes nothing, and a failure reaches Quartz`() {
        val old = oldBackup()
        val before = backups(BackupType.Increment)
        // Increment adds exactly one file and leaves the old Total backup in place.
        execute("Increment")
        assertEquals(before + 1, backups(BackupType.Increment))
        assertTrue(old.exists())
        // Full is not a BackupType, so the job fails, and the failure surfaces as
        // JobExecutionException.
        assertThrows<JobExecutionException> { execute("Full") }
    }

    @Test
    fun `the limit of 20 counts rules loaded at start and is freed by a delete`() {
        val token = TestServer.login()
        val container = server.autoBackupRuleFileContainer!!
        // A cron rule in a far-off year, so none of these jobs runs during the test.
        fun add() = TestServer.send("POST", "/db/autoBackupRules?backupType=Total&rule=0+0+0+1+1+%3F+2099", token)
        // Adds up to 20 rules in all; with BACKUP_JOB_1 loaded at start that is 19 adds.
        repeat(20 - container.getAutoBackupRuleList().size) { assertEquals(204, add().statusCode()) }
        // The next add is refused with this message.
        assertTrue(add().body().contains("rule list count must be less 20"))
        val added = container.getAutoBackupRuleList().filter { it.rule == "0 0 0 1 1 ? 2099" }
        assertEquals(204, TestServer.send("DELETE", "/db/autoBackupRules/${added[0].jobName}", token).statusCode())
        assertEquals(204, add().statusCode())
        container.getAutoBackupRuleList().filter { it.rule == "0 0 0 1 1 ? 2099" }.forEach { container.deleteAutoBackupRule(it.jobName) }
    }

    @Test
    fun `a changed web xml updates refreshable items only, and a bad value keeps the old one`() {
        val webXml = File(server.paths.webXml)
        val modified = webXml.lastModified()
        val items = server.configItems
        // Writes a new web.xml beside the old one, sets its time, moves it into place, then raises
        // the collecting event instead of waiting for the engine's 5-second timer.
        fun reload(day: String, port: String, time: Long) {
            val newXml = File("${webXml.path}.new")
            newXml.writeText("""<web-app><context-param><param-name>port</param-name><param-value>$port</param-value></context-param>
                <context-param><param-name>cleanReplicationBackupDay</param-name><param-value>$day</param-value></context-param></web-app>""")
            newXml.setLastModified(time)
            Files.move(newXml.toPath(), webXml.toPath(), StandardCopyOption.REPLACE_EXISTING)
            server.olapServer.pluginContext.collecting.raise(server.olapServer)
        }
        // Day 3 is taken; port is not refreshable, so it stays the test port though the file says
        // 1.
        reload("3", "1", modified + 1000)
        assertEquals(3, items.cleanReplicationBackupDay)
        assertEquals(TestServer.port, items.port)
        // "three" fails toInt, so both value and lastValue stay at 3.
        reload("three", "1", modified + 2000)
        assertEquals(3, items.cleanReplicationBackupDay)
        assertEquals("3", items.items["cleanReplicationBackupDay"]!!.lastValue)
        // The file's time equals the previous reload's, and the test expects 5 not to be taken.
        reload("5", "1", modified + 2000)
        assertEquals(3, items.cleanReplicationBackupDay)
        // A newer time, so 7 is taken.
        reload("7", "${TestServer.port}", modified + 3000)
        assertEquals(7, items.cleanReplicationBackupDay)
    }

    @Test
    fun `cube versions are kept in version dat and loaded by a new container`(@TempDir dir: File) {
        // load answers false when no version file exists yet.
        assertFalse(VersionFileContainer(dir.path).load())
        val versions = VersionFileContainer(dir.path)
        versions.put("sales", "3")
        assertEquals("3", versions.get("sales"))
        // A new container reads back what put stored.
        val loaded = VersionFileContainer(dir.path)
        assertTrue(loaded.load())
        assertEquals("3", loaded.get("sales"))
    }

    @Test
    fun `a direct file writes then reads a local file, and a missing one is an IOException`(@TempDir dir: File) {
        // A DirectFile's url is a local path it writes and reads.
        val file = DirectFile().apply { url = "$dir/a.bak" }
        file.outputStream().use { it.write("cube".toByteArray()) }
        assertEquals("cube", file.inputStream().use { String(it.readBytes()) })
        assertThrows<IOException> { DirectFile().apply { url = "$dir/missing.bak" }.inputStream() }
    }

    @Test
    fun `an SMB backup file is JSON url, userName and password, and its text shows no password`() {
        val json = """{"url":"//backup/olap","userName":"olap","password":"secret"}"""
        val file = JsonHelper.mapper.readValue(json, SMBBackupFile::class.java)
        // Serializing gives back the same JSON, field order included, while toString below masks
        // the password.
        assertEquals(json, JsonHelper.mapper.writeValueAsString(file))
        assertEquals("url://backup/olap, userName:olap, password: ***", file.toString())
    }
}
