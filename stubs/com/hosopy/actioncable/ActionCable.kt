// Stand-in for the ActionCable client library (com.hosopy.actioncable): no registry serves it, so this is a
// small client of the ActionCable JSON protocol over OkHttp's WebSocket, with Klaxon for the JSON the
// callbacks receive, holding only what BBCChatChannel and BBCAnnouncementChannel call.
package com.hosopy.actioncable

import java.net.URI

object ActionCable {
    fun createConsumer(uri: URI, options: Consumer.Options = Consumer.Options()) = Consumer(uri, options)
}
