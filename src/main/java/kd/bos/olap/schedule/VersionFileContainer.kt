/*
 * Keeps a map from cube name to version string and saves it as JSON in version.dat under the
 * backup path. Each put rewrites the whole file. Load replaces the map with the file's contents,
 * so call it before put, or the next save overwrites versions already on disk.
 */
package kd.bos.olap.schedule

import java.io.File
import java.util.HashMap
import kd.bos.olap.tools.JsonHelper

class VersionFileContainer(backupPath: String) {
    private var versionFile: File = File("$backupPath/version.dat")

    private var versionMap: HashMap<String, String> = HashMap()

    fun put(cubeName: String, version: String) {
        this.versionMap[cubeName] = version
        force(this.versionMap)
    }

    fun get(cubeName: String): String? = this.versionMap[cubeName]

    fun load(): Boolean {
        // A missing file leaves the current map unchanged.
        if (!this.versionFile.exists())
            return false
        this.versionMap = JsonHelper.mapper.readValue(versionFile, HashMap::class.java) as HashMap<String, String>
        return true
    }

    private fun force(value: HashMap<String, String>) = JsonHelper.mapper.writeValue(this.versionFile, value)

    override fun toString(): String {
        val result = StringBuilder("VersionFileContainer($versionFile):{")
        this.versionMap.forEach { result.append("$it,") }
        result.append('}')
        return result.toString()
    }
}
