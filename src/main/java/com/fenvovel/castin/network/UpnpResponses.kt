/*
 * Builds, as plain strings, the UPnP XML of a MediaRenderer: the device description, one SCPD per
 * service and the SOAP response bodies for their actions. All service descriptions go through scpd
 * and all action responses through envelope, both prefixed with the same XML header. Device name,
 * UDN and current URI are escaped before insertion; every other value is fixed, so the transport
 * answers report STOPPED and zero times whatever is playing.
 */
package com.fenvovel.castin.network

import com.fenvovel.castin.network.XmlUtils.escape

/**
 * The XML that DlnaServer answers with: the MediaRenderer's device description, its three service
 * descriptions and the SOAP responses of their actions.
 */
object UpnpResponses {
    private const val XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
    /**
     * This order sets the order of serviceList entries, and each name also forms its paths: for
     * example AVTransport gets /AVTransport.xml, /AVTransport/control and /AVTransport/event.
     */
    private val SERVICES = listOf("AVTransport", "RenderingControl", "ConnectionManager")

    /** The http-get video types that the app handles. */
    private val SINK_PROTOCOLS = listOf("video/mp4", "video/quicktime", "video/x-m4v", "video/x-flv", "application/vnd.apple.mpegURL", "application/x-mpegURL")
        .joinToString(",") { "http-get:*:$it:*" }

    /**
     * Name and UDN are escaped because the device name is user-editable and may contain characters
     * such as & or <.
     */
    fun deviceDescription(deviceName: String, udn: String): String = XML_HEADER +
        "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">" +
        "<specVersion><major>1</major><minor>0</minor></specVersion>" +
        "<device>" +
        "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>" +
        "<friendlyName>${escape(deviceName)}</friendlyName>" +
        "<manufacturer>Castin</manufacturer>" +
        "<modelName>Castin</modelName>" +
        "<UDN>${escape(udn)}</UDN>" +
        "<serviceList>" +
        SERVICES.joinToString("") { service ->
            "<service>" +
                "<serviceType>urn:schemas-upnp-org:service:$service:1</serviceType>" +
                "<serviceId>urn:upnp-org:serviceId:$service</serviceId>" +
                "<SCPDURL>/$service.xml</SCPDURL>" +
                "<controlURL>/$service/control</controlURL>" +
                "<eventSubURL>/$service/event</eventSubURL>" +
                "</service>"
        } +
        "</serviceList></device></root>"

    /**
     * Declares the AVTransport actions with their in and out arguments; every relatedStateVariable
     * named in an argument has an entry in the state table list that follows.
     */
    fun avTransportScpd(): String = scpd(
        listOf(
            "SetAVTransportURI" to listOf(
                arg("InstanceID", "A_ARG_TYPE_InstanceID"),
                arg("CurrentURI", "AVTransportURI"),
                arg("CurrentURIMetaData", "AVTransportURIMetaData"),
            ),
            "GetMediaInfo" to listOf(
                arg("InstanceID", "A_ARG_TYPE_InstanceID"),
                arg("NrTracks", "NumberOfTracks", out = true),
                arg("MediaDuration", "CurrentMediaDuration", out = true),
                arg("CurrentURI", "AVTransportURI", out = true),
                arg("CurrentURIMetaData", "AVTransportURIMetaData", out = true),
            ),
            "GetTransportInfo" to listOf(
                arg("InstanceID", "A_ARG_TYPE_InstanceID"),
                arg("CurrentTransportState", "TransportState", out = true),
                arg("CurrentTransportStatus", "TransportStatus", out = true),
                arg("CurrentSpeed", "TransportPlaySpeed", out = true),
            ),
            "GetPositionInfo" to listOf(
                arg("InstanceID", "A_ARG_TYPE_InstanceID"),
                arg("Track", "CurrentTrack", out = true),
                arg("TrackDuration", "CurrentTrackDuration", out = true),
                arg("TrackURI", "CurrentTrackURI", out = true),
                arg("RelTime", "RelativeTimePosition", out = true),
                arg("AbsTime", "AbsoluteTimePosition", out = true),
            ),
            "Play" to listOf(arg("InstanceID", "A_ARG_TYPE_InstanceID"), arg("Speed", "TransportPlaySpeed")),
            "Pause" to listOf(arg("InstanceID", "A_ARG_TYPE_InstanceID")),
            "Stop" to listOf(arg("InstanceID", "A_ARG_TYPE_InstanceID")),
            "Seek" to listOf(
                arg("InstanceID", "A_ARG_TYPE_InstanceID"),
                arg("Unit", "A_ARG_TYPE_SeekMode"),
                arg("Target", "A_ARG_TYPE_SeekTarget"),
            ),
        ),
        listOf(
            "A_ARG_TYPE_InstanceID" to "ui4", "AVTransportURI" to "string", "AVTransportURIMetaData" to "string",
            "NumberOfTracks" to "ui4", "CurrentMediaDuration" to "string", "TransportState" to "string",
            "TransportStatus" to "string", "TransportPlaySpeed" to "string", "CurrentTrack" to "ui4",
            "CurrentTrackDuration" to "string", "CurrentTrackURI" to "string", "RelativeTimePosition" to "string",
            "AbsoluteTimePosition" to "string", "A_ARG_TYPE_SeekMode" to "string", "A_ARG_TYPE_SeekTarget" to "string",
        ),
    )

    /**
     * Declares only SetVolume and SetMute; the state table types Volume as ui2 and Mute as
     * boolean.
     */
    fun renderingControlScpd(): String = scpd(
        listOf(
            "SetVolume" to listOf(
                arg("InstanceID", "A_ARG_TYPE_InstanceID"),
                arg("Channel", "A_ARG_TYPE_Channel"),
                arg("DesiredVolume", "Volume"),
            ),
            "SetMute" to listOf(
                arg("InstanceID", "A_ARG_TYPE_InstanceID"),
                arg("Channel", "A_ARG_TYPE_Channel"),
                arg("DesiredMute", "Mute"),
            ),
        ),
        listOf("A_ARG_TYPE_InstanceID" to "ui4", "A_ARG_TYPE_Channel" to "string", "Volume" to "ui2", "Mute" to "boolean"),
    )

    /**
     * Every argument here refers to a variable in the following table; connection ids use the i4
     * type.
     */
    fun connectionManagerScpd(): String = scpd(
        listOf(
            "GetProtocolInfo" to listOf(arg("Source", "SourceProtocolInfo", out = true), arg("Sink", "SinkProtocolInfo", out = true)),
            "GetCurrentConnectionIDs" to listOf(arg("ConnectionIDs", "CurrentConnectionIDs", out = true)),
            "GetCurrentConnectionInfo" to listOf(
                arg("ConnectionID", "A_ARG_TYPE_ConnectionID"),
                arg("RcsID", "A_ARG_TYPE_RcsID", out = true),
                arg("AVTransportID", "A_ARG_TYPE_AVTransportID", out = true),
                arg("ProtocolInfo", "A_ARG_TYPE_ProtocolInfo", out = true),
                arg("PeerConnectionManager", "A_ARG_TYPE_ConnectionManager", out = true),
                arg("PeerConnectionID", "A_ARG_TYPE_ConnectionID", out = true),
                arg("Direction", "A_ARG_TYPE_Direction", out = true),
                arg("Status", "A_ARG_TYPE_ConnectionStatus", out = true),
            ),
        ),
        listOf(
            "SourceProtocolInfo" to "string", "SinkProtocolInfo" to "string", "CurrentConnectionIDs" to "string",
            "A_ARG_TYPE_ConnectionID" to "i4", "A_ARG_TYPE_RcsID" to "i4", "A_ARG_TYPE_AVTransportID" to "i4",
            "A_ARG_TYPE_ProtocolInfo" to "string", "A_ARG_TYPE_ConnectionManager" to "string",
            "A_ARG_TYPE_Direction" to "string", "A_ARG_TYPE_ConnectionStatus" to "string",
        ),
    )

    /**
     * Empty response body for actions with no out arguments. The default service is AVTransport,
     * so a RenderingControl or ConnectionManager reply must pass its own service name or the
     * response namespace will name the wrong service.
     */
    fun soapResponse(action: String, service: String = "AVTransport"): String = envelope(action, service, "")

    /**
     * NrTracks is 0 for an empty URI and 1 otherwise; duration is always 00:00:00 and metadata is
     * left empty.
     */
    fun getMediaInfo(currentUri: String): String = envelope(
        "GetMediaInfo", "AVTransport",
        "<NrTracks>${if (currentUri.isEmpty()) 0 else 1}</NrTracks><MediaDuration>00:00:00</MediaDuration>" +
            "<CurrentURI>${escape(currentUri)}</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>" +
            "<NextURI></NextURI><NextURIMetaData></NextURIMetaData>" +
            "<PlayMedium>NETWORK</PlayMedium><RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>",
    )

    /**
     * Reports STOPPED, status OK and speed 1 on every call, independent of any playback.
     */
    fun getTransportInfo(): String = envelope(
        "GetTransportInfo", "AVTransport",
        "<CurrentTransportState>STOPPED</CurrentTransportState>" +
            "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>",
    )

    /**
     * Track follows the same 0-or-1 rule as getMediaInfo; durations and positions are fixed at
     * 00:00:00.
     */
    fun getPositionInfo(currentUri: String): String = envelope(
        "GetPositionInfo", "AVTransport",
        "<Track>${if (currentUri.isEmpty()) 0 else 1}</Track><TrackDuration>00:00:00</TrackDuration>" +
            "<TrackMetaData></TrackMetaData><TrackURI>${escape(currentUri)}</TrackURI>" +
            "<RelTime>00:00:00</RelTime><AbsTime>00:00:00</AbsTime>" +
            "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>",
    )

    /**
     * Source is empty and Sink carries the comma-joined list, for example
     * http-get:*:video/mp4:*,http-get:*:video/quicktime:* and so on.
     */
    fun protocolInfo(): String = envelope(
        "GetProtocolInfo", "ConnectionManager",
        "<Source></Source><Sink>${escape(SINK_PROTOCOLS)}</Sink>",
    )

    /**
     * Takes no connection id, so the same answer (connection 0, Input, OK) is given for any id
     * asked about.
     */
    fun currentConnectionInfo(): String = envelope(
        "GetCurrentConnectionInfo", "ConnectionManager",
        "<RcsID>0</RcsID><AVTransportID>0</AVTransportID><ProtocolInfo></ProtocolInfo>" +
            "<PeerConnectionManager></PeerConnectionManager><PeerConnectionID>-1</PeerConnectionID>" +
            "<Direction>Input</Direction><Status>OK</Status>",
    )

    /**
     * Reports connection 0 as the only one, matching the AVTransportID of 0 given above.
     */
    fun currentConnectionIds(): String = envelope("GetCurrentConnectionIDs", "ConnectionManager", "<ConnectionIDs>0</ConnectionIDs>")

    /**
     * Wraps content in an element named after the action plus Response, in the service's
     * namespace. Example: GetTransportInfo with AVTransport gives u:GetTransportInfoResponse in
     * urn:schemas-upnp-org:service:AVTransport:1. Content goes in unescaped, so callers escape any
     * variable text first.
     */
    private fun envelope(action: String, service: String, content: String): String = XML_HEADER +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
        "<s:Body><u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:$service:1\">$content</u:${action}Response></s:Body>" +
        "</s:Envelope>"

    /**
     * Direction is "in" unless out is set; name and variable are inserted unescaped, which only
     * suits the fixed identifiers used here.
     */
    private fun arg(name: String, stateVariable: String, out: Boolean = false): String =
        "<argument><name>$name</name><direction>${if (out) "out" else "in"}</direction>" +
            "<relatedStateVariable>$stateVariable</relatedStateVariable></argument>"

    /**
     * Actions and state variables are emitted in list order, and every state variable is marked
     * sendEvents="no".
     */
    private fun scpd(actions: List<Pair<String, List<String>>>, stateVariables: List<Pair<String, String>>): String = XML_HEADER +
        "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">" +
        "<specVersion><major>1</major><minor>0</minor></specVersion>" +
        "<actionList>" +
        actions.joinToString("") { (name, args) -> "<action><name>$name</name><argumentList>${args.joinToString("")}</argumentList></action>" } +
        "</actionList><serviceStateTable>" +
        stateVariables.joinToString("") { (name, type) ->
            "<stateVariable sendEvents=\"no\"><name>$name</name><dataType>$type</dataType></stateVariable>"
        } +
        "</serviceStateTable></scpd>"
}
