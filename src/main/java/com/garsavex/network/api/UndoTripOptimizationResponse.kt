/*
 * Response to the undo request; with an empty handler subclass, the XMLResponse base class alone
 * decides how the reply is read.
 */
package com.garsavex.network.api

import org.apache.http.HttpResponse

class UndoTripOptimizationResponse(request: UndoTripOptimizationRequest, response: HttpResponse?, exception: Exception?) : XMLResponse(request, response, exception) {
    override fun newContentHandler(): XMLResponse.SAXContentHandler {
        return object : XMLResponse.SAXContentHandler() {}
    }
}
