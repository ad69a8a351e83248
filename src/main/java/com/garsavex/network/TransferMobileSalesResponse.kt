/*
 * Parses the XML reply to the transfer request, keeping only the count_transferred attribute of
 * the response element as transferredCount.
 */
package com.garsavex.network

import com.garsavex.network.api.XMLResponse
import org.apache.http.HttpResponse
import org.xml.sax.Attributes

class TransferMobileSalesResponse(
    request: TransferMobileSalesRequest,
    response: HttpResponse?,
    exception: Exception?
) : XMLResponse(
    request,
    response,
    exception
) {

    /**
     * Stays 0 until a response element is parsed and can be set only from inside this class.
     */
    var transferredCount: Int = 0
        private set

    override fun newContentHandler(): XMLResponse.SAXContentHandler =
        object : XMLResponse.SAXContentHandler() {

            override fun doStartElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
                // Other elements are ignored, and a missing or non-numeric count such as "abc"
                // sets the value to 0.
                when (localName) {
                    "response" ->
                        transferredCount = atts?.getValue("count_transferred")?.toIntOrNull() ?: 0
                }
            }
        }
}
