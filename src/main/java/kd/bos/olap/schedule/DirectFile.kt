/*
 * Backup file on the local disk at url. inputStream throws IOException when the file is missing,
 * while outputStream creates it if needed and opens it truncated.
 */
package kd.bos.olap.schedule

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kd.bos.olapServer2.backup.BackupFile

class DirectFile @JsonCreator constructor(): BackupFile() {
    /**
     * Excluded from JSON, so it has to be set after deserialization and before either stream is
     * opened.
     */
    @JsonIgnore
    var url :String = ""

    @Throws(IOException::class)
    fun inputStream(): InputStream {
        val file = File(url)
        if (file.exists()) {
            return FileInputStream(file)
        }

        throw IOException("the file: $url, does not exist!")
    }

    @Throws(IOException::class)
    fun outputStream(): OutputStream {
        val file = File(url)
        if (!file.exists()){
            file.createNewFile()
        }
        return FileOutputStream(file)
    }
}
