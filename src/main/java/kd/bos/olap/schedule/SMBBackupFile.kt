/*
 * Backup target serialized with the JSON names url, userName and password; toString masks the
 * password so it stays out of logged text.
 */
package kd.bos.olap.schedule

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.backup.BackupFile

class SMBBackupFile : BackupFile() {
    @JsonProperty(value = "url")
    var path: String? = null

    @JsonProperty(value = "userName")
    var userName: String? = null

    @JsonProperty(value = "password")
    var password: String? = null

    override fun toString(): String {
        return "url:$path, userName:$userName, password: ***"
    }
}
