/*
 * One Jackson ObjectMapper shared by all JSON reading and writing.
 */
package kd.bos.olap.tools

import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper {
    val mapper = ObjectMapper()
}
