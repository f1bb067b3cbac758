// Stand-in for the maker's core library (package fm.icelink): an RTCP packet.
package fm.icelink;

public class RTCPPacket {
}
