/*
 * Reads a web.xml into a map of context-param names to their trimmed values.
 */
package kd.bos.olap.tools

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object XmlTool {
    /**
     * Name to value of each context-param of a web.xml.
     */
    fun getConfigPairs(path: String): HashMap<String, String> {
        val params = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(path)).getElementsByTagName("context-param")
        val pairs = HashMap<String, String>()
        for (i in 0 until params.length) {
            val param = params.item(i) as Element
            // A name seen twice keeps its last value.
            pairs[text(param, "param-name")] = text(param, "param-value")
        }
        return pairs
    }

    /**
     * Uses the first such child; if there is none, item(0) is null and the call throws.
     */
    private fun text(element: Element, tagName: String) = element.getElementsByTagName(tagName).item(0).textContent.trim()
}
