package kd.bos.olap.common

/**
 * A setting of web.xml: lastValue is its text, value that text in the item's type.
 */
class WebOlapConfigItem<T>(val refreshEnabled: Boolean, text: String?, private val convert: (String) -> T) {
    var lastValue: String? = text
        private set

    var value: T = convert(text.toString())
        private set

    /**
     * A value that does not convert throws, and the old one stays.
     */
    fun update(newValue: String?) {
        value = convert(newValue.toString())
        lastValue = newValue
    }
}

class WebOlapConfigItemCollection(pairs: Map<String, String>) {
    private val replicationBackupDay = WebOlapConfigItem(true, pairs["cleanReplicationBackupDay"], String::toInt)
    private val httpPort = WebOlapConfigItem(false, pairs["port"], String::toInt)

    val items: Map<String, WebOlapConfigItem<*>> = mapOf("cleanReplicationBackupDay" to replicationBackupDay, "port" to httpPort)

    val cleanReplicationBackupDay get() = replicationBackupDay.value

    val port get() = httpPort.value
}
