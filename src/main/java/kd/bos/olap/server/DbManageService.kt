/*
 * Lists, adds and deletes auto-backup rules under /db as JSON, each call passing straight to the
 * server's AutoBackupRuleFileContainer.
 */
package kd.bos.olap.server

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import kd.bos.olapServer2.replication.BackupType

@Path("db")
@Produces(MediaType.APPLICATION_JSON)
class DbManageService(private val server: HttpOlapServer) {
    /**
     * A null container throws NotFoundException, which the exception mapper answers with 404.
     */
    private val container get() = server.autoBackupRuleFileContainer ?: throw NotFoundException("ruleList.json does not exist")

    @GET
    @Path("autoBackupRules")
    fun getAutoBackupRules() = container.getAutoBackupRuleList()

    /**
     * backupType must be a BackupType name; the tests expect 204 on success, and a rule the
     * container refuses answers 500 with ruleList.json unchanged.
     */
    @POST
    @Path("autoBackupRules")
    fun addAutoBackupRule(@QueryParam("backupType") backupType: BackupType, @QueryParam("rule") rule: String) =
            container.addAutoBackupRule(backupType, rule)

    @DELETE
    @Path("autoBackupRules/{jobName}")
    fun deleteAutoBackupRule(@PathParam("jobName") jobName: String) = container.deleteAutoBackupRule(jobName)
}
