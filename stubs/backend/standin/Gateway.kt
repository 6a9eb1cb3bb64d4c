// Stand-in backend: the discovery registry and the push gateway.
package standin

import org.json.JSONObject

object Gateway {
    fun register() {
        StandIn.route("GET", "/v1/discovery") { rq, _ -> discovery(rq) }
    }

    private fun discovery(rq: Request): Response {
        val s = StandIn.state
        val origin = "https://${s.server}"
        if (rq.query["server"] != origin) return Response(404, """{"error":"unknown server"}""")
        val config = JSONObject()
            .put("gateway_url", s.gateway)
            .put("push_enabled", true)
            .put("voice_enabled", true)
            .put("xmpp_domain", s.xmppDomain)
            .put("push_service_jid", "push.${s.xmppDomain}")
        val body = JSONObject().put("schema_version", 1).put("carbonio_origin", origin)
            .put("tenant_id", s.tenant).put("config", config)
        return Response(200, body.toString())
    }
}
