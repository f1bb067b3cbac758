package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.Log;
import fm.NullableDate;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkReceiveRTPArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Media stream that sends and receives video between peers. PLI (picture loss indicator)
 * is sent to the sender when dropped packets are detected.
 *
 * Before using a particular codec with a video stream, the codec must first be registered by using
 * {@link VideoStream#registerCodec} with a delegate which can create it. Note that without
 * registered codecs, no video stream formats will be offered.
 */

public class VideoStream extends BaseStream {

  /**
   * Gets or sets the probability of simulated packet loss on the video stream. By default
   * this is zero and this feature is disabled.
   *
   * @param value The probability of packet loss on the video stream. Values are clamped to the range 0 to 100.
   */
  public int getDropPacketProbability() {
    return __dropPacketProbability;
  }
  public void setDropPacketProbability(int value) {
    // Clamps to 0..100. For example, 150 becomes 100 and -5 becomes 0.
    __dropPacketProbability = fm.Math.max(fm.Math.min(value, 100), 0);
  }
  private int __dropPacketProbability = 0;

  /** Creates the built-in JPEG video codec. */

  private static VideoCodec createJpegCodec() {
    return new JpegCodec();
  }

  /**
   * The preferred encoding name for JPEG. Defaults to "JPEG".
   */
  public static String getJpegEncodingName() {
    return __jpegEncodingName;
  }
  /**
   * The preferred payload type for JPEG. Defaults to 26.
   */
  public static int getJpegPayloadType() {
    return __jpegPayloadType;
  }
  private static String __jpegEncodingName = "JPEG";
  private static int __jpegPayloadType = 26;

  /** Creates the built-in RED video codec. */

  private static VideoCodec createRedCodec() {
    return new RedCodec();
  }

  /**
   * The preferred encoding name for RED. Defaults to "red".
   */
  public static String getRedEncodingName() {
    return __redEncodingName;
  }
  private static String __redEncodingName = "red";

  /**
   * Stored as a dynamic value on the negotiated stream, so the PLI throttle is kept per negotiated
   * stream rather than per VideoStream.
   */
  private static String _lastPLITimestampKey = "fm.icelink.webrtc.videostream.lastplitimestamp";

  /**
   * Returns the last PLI timestamp from dynamic values or null if not present.
   */

  private NullableDate getLastPLITimestamp(Stream negotiatedStream) {
    // A missing value yields a NullableDate without a value, which sendPLI treats as "no PLI sent
    // yet".
    Object timestamp = negotiatedStream.getDynamicValue(_lastPLITimestampKey);
    if (timestamp == null) {
      return new NullableDate(null);
    }
    return new NullableDate((Date)timestamp);
  }
  private void setLastPLITimestamp(Stream negotiatedStream, Date value) {
    negotiatedStream.setDynamicValue(_lastPLITimestampKey, value);
  }

  /**
   * Gets or sets a flag indicating that packets will be received out of order. Setting this to true
   * is only necessary if the caller wishes to simulate unordered packet delivery. Defaults to false.
   *
   * @param value True or false.
   */
  public boolean getRandomizePacketOrder() {
    return _randomizePacketOrder;
  }
  public void setRandomizePacketOrder(boolean value) {
    _randomizePacketOrder = value;
  }
  private boolean _randomizePacketOrder;

  private static HashMap<String, VideoRegistration> _registrations = new HashMap<String, VideoRegistration>();
  private static Object _registrationsLock = new Object(); 
  
  /**
   * Preferred registrations come first, then the rest. Within each group the order is the
   * HashMap's iteration order, not the order of registration.
   */
  static VideoRegistration[] getRegistrations() {
    ArrayList<VideoRegistration> all = new ArrayList<VideoRegistration>();
    synchronized (_registrationsLock) {
      for (VideoRegistration registration : HashMapExtensions.getValues(_registrations)) {
        if (registration.getPreferred()) {
          all.add(registration);
        }
      }
      for (VideoRegistration registration : HashMapExtensions.getValues(_registrations)) {
        if (!registration.getPreferred()) {
          all.add(registration);
        }
      }
    }
    return all.toArray(new VideoRegistration[0]);
  }
  /**
   * Matches on encoding name ignoring case; a null name matches only registrations whose
   * lowercased name is also null. Clock rate and parameters are not compared here.
   */
  static VideoRegistration[] getRegistrations(String encodingName) {
    ArrayList<VideoRegistration> all = new ArrayList<VideoRegistration>();
    synchronized (_registrationsLock) {
      for (VideoRegistration registration : HashMapExtensions.getValues(_registrations)) {
        String currentEncodingNameLower = StringExtensions.toLower(registration.getEncodingName());
        String encodingNameLower = StringExtensions.toLower(encodingName);
        if (currentEncodingNameLower == null ? encodingNameLower == null : currentEncodingNameLower.equals(encodingNameLower)) {
          all.add(registration);
        } 
      }
    }
    return all.toArray(new VideoRegistration[0]);
  }

  /**
   * The order here is the order in which formats are offered. The formats are read once when a
   * VideoStream is constructed, so codecs registered later are not offered by existing streams.
   */
  private static StreamFormat[] getStreamFormats() throws Exception {
    ArrayList<StreamFormat> all = new ArrayList<StreamFormat>();
    VideoRegistration[] registrations = VideoStream.getRegistrations();
    for (VideoRegistration registration : registrations) {
      all.add(new StreamFormat(
        registration.getStaticPayloadType(),
        registration.getEncodingName(),
        registration.getClockRate(),
        registration.getEncodingParameters()));
    }
    return all.toArray(new StreamFormat[0]);
  }

  static {
    // Runs at class load, so RED (clock rate 90000, no static payload type, not preferred) is
    // always registered. JPEG is registered only through registerJpegCodec.
    try {
      VideoStream.registerCodec(__redEncodingName, 90000, new EmptyFunction<VideoCodec>() {
        @Override
        public VideoCodec invoke() {
          try {
            return VideoStream.createRedCodec();
          }
          catch (Exception ex) {
            // A failure inside the factory yields null instead of an exception.
            return null;
          }
        }
      }, false);
    }
    catch (Exception ex) {
      Log.fatal("Could not register default video stream formats.", ex);
    }
  }

  private LocalMediaStream _localStream;

  private void onStreamLinkInit(StreamLinkInitArgs e) {
    // The factory may return null. Then no local render provider is stored for the link, and
    // onStreamLinkUp skips local rendering.
    VideoRenderProvider provider = _localStream.getCreateVideoRenderProvider().invoke();
    if (provider == null) {
      Log.warn("Video stream initialized, but no video render provider could be found. Incoming video will be discarded. GetMediaArgs.CreateVideoRenderProvider must be set to render video media (no default exists for this platform).");
    }
    else {
      LinkExtensions.setLocalVideoRenderProvider(e.getLink(), provider);
    }
  }
  private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception {
    // Without a negotiated stream nothing is set up for this link.
    if (e.getNegotiatedStream() == null) {
      Log.warn("Could not find negotiated video stream. Perhaps the peer did not include a video stream in their offer/answer.");
      return;
    }

    ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
    ArrayList<VideoRegistration> registrations = new ArrayList<VideoRegistration>();
    // Builds two parallel lists. Index i of formats pairs with index i of registrations. A peer
    // format is kept once for each registration with the same encoding name, clock rate and
    // encoding parameters, so one format can appear more than once.
    for (StreamFormat format : e.getNegotiatedStream().getFormats()) {
      VideoRegistration[] formatRegistrations = VideoStream.getRegistrations(format.getEncodingName());
      for (VideoRegistration registration : formatRegistrations) {
        String encodingParameters = registration.getEncodingParameters();
        if (registration.getClockRate() == format.getClockRate() &&
          (encodingParameters == null ? encodingParameters == format.getEncodingParameters() : encodingParameters.equals(format.getEncodingParameters()))) {
          formats.add(format);
          registrations.add(registration);
        }
      }
    }
    // If no negotiated format has a matching registration, no remote stream, track or decoders are
    // created for this link.
    if (ArrayListExtensions.getCount(registrations) > 0) {
      // The first match decides the format and registration used for the render provider and for
      // both clock rates. It follows the order of the peer's negotiated formats.
      StreamFormat peerFormat = ArrayListExtensions.getItem(formats).get(0);
      VideoRegistration ourRegistration = ArrayListExtensions.getItem(registrations).get(0);

      MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(e.getLink());

      RemoteVideoRenderProvider remoteVideoRenderProvider = null;
      // The remote render provider exists only when the local stream has a video track. It is
      // attached to the first one only. Otherwise it stays null and is passed as null to the
      // capture provider below.
      if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0) {
        remoteVideoRenderProvider = new RemoteVideoRenderProvider(e.getLink(), e.getStream(), peerFormat, ourRegistration);
        remoteVideoRenderProvider.setDropPacketProbability(getDropPacketProbability());
        remoteVideoRenderProvider.setRandomizePacketOrder(getRandomizePacketOrder());
        LinkExtensions.setRemoteVideoRenderProvider(e.getLink(), remoteVideoRenderProvider);

        // An initialization failure is only logged; the provider is still added to the local track
        // afterwards.
        try {
          VideoRenderInitializeArgs initArgs = new VideoRenderInitializeArgs();
          initArgs.setLocalStream(_localStream);
          initArgs.setRemoteStream(remoteStream);
          initArgs.setClockRate(ourRegistration.getClockRate());
          remoteVideoRenderProvider.initializeInternal(initArgs);
        }
        catch (Exception ex) {
          Log.error("Could not initialize remote video render provider.", ex);
        }

        _localStream.getVideoTracks()[0].addVideoRender(remoteVideoRenderProvider);
      }

      ArrayList<VideoCodec> decoders = new ArrayList<VideoCodec>();
      for (int i = 0; i < ArrayListExtensions.getCount(registrations); i++) {
        Log.infoFormat("Creating video decoder: {0}", new String[] {ArrayListExtensions.getItem(registrations).get(i).getKey()});
        try {
          VideoCodec decoder = ArrayListExtensions.getItem(registrations).get(i).createCodec();
          // Each decoder takes the peer's payload type from the format at the same index. A
          // decoder that fails to be created is logged and skipped, so the decoder array can be
          // shorter than the registration list.
          decoder.setPayloadType(ArrayListExtensions.getItem(formats).get(i).getPayloadType());
          decoders.add(decoder);
        }
        catch (Exception ex) {
          Log.error(
            StringExtensions.format("Could not create video decoder: {0}", ArrayListExtensions.getItem(registrations).get(i).getKey()),
            ex);
        }
      }

      final RemoteVideoCaptureProvider remoteVideoCaptureProvider = new RemoteVideoCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, decoders.toArray(new VideoCodec[0]), remoteVideoRenderProvider);
      try {
        remoteVideoCaptureProvider.startInternal();
      }
      catch (Exception ex) {
        Log.error("Could not start remote video capture provider.", ex);
      }

      // Set in onStreamLinkInit; it is absent when no render provider could be created there.
      VideoRenderProvider localVideoRenderProvider = LinkExtensions.getLocalVideoRenderProvider(e.getLink());
      if (localVideoRenderProvider != null) {
        try {
          VideoRenderInitializeArgs initArgs = new VideoRenderInitializeArgs();
          initArgs.setLocalStream(_localStream);
          initArgs.setRemoteStream(remoteStream);
          initArgs.setClockRate(ourRegistration.getClockRate());
          localVideoRenderProvider.initializeInternal(initArgs);
        }
        catch (Exception ex) {
          Log.error("Could not initialize local video render provider.", ex);
        }
      }

      MediaStreamTrack remoteTrack = new MediaStreamTrack(remoteVideoCaptureProvider, false);
      if (localVideoRenderProvider != null) {
        remoteTrack.addVideoRender(localVideoRenderProvider);
      }

      remoteStream.addVideoTrack(remoteTrack);
    }
  }

  private void onStreamLinkDown(StreamLinkDownArgs e) {
    // Removes the link's remote stream and returns it; it is null if onStreamLinkUp never created
    // one.
    MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(e.getLink());
    if (remoteStream != null) {
      remoteStream.end();
    }

    if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0) {
      MediaStreamTrack localTrack = _localStream.getVideoTracks()[0];
      RemoteVideoRenderProvider remoteVideoRenderProvider = LinkExtensions.getRemoteVideoRenderProvider(e.getLink());
      // Only removed if one was created on link up, which required a local video track.
      if (remoteVideoRenderProvider != null) {
        localTrack.removeVideoRender(remoteVideoRenderProvider);
        LinkExtensions.unsetRemoteVideoRenderProvider(e.getLink());
      }
    }

    // Cleared unconditionally, even if onStreamLinkInit never set it.
    LinkExtensions.unsetLocalVideoRenderProvider(e.getLink());
  }

  private void onStreamLinkReceiveRTP(StreamLinkReceiveRTPArgs e) throws Exception {
    int lastSequenceNumber = e.getNegotiatedStream().getLastSequenceNumber();
    // -1 means no packet has been seen yet, so the first packet never triggers a PLI.
    if (lastSequenceNumber > -1) {
      int delta = RTPPacket.getSequenceNumberDelta(e.getPacket().getSequenceNumber(), lastSequenceNumber);
      // A delta above 1 means at least one sequence number was skipped. For example, last 100 and
      // current 103 gives a delta of 3, which counts as loss; a delta of 1 is in-order delivery.
      if (delta > 1) {
        sendPLI(e.getLink(), e.getNegotiatedStream(), e.getPacket().getPayloadType(), e.getPacket().getSynchronizationSource(), "Dropped packet detected.");
      }
    }

    StreamFormat redFormat = e.getNegotiatedStream().findFormat(__redEncodingName);
    // RED packets are unwrapped in place: payload and payload type are replaced by those of the
    // contained block, so handlers later in the chain see the inner codec's packet. This runs
    // after gap detection, so the PLI above uses the outer packet's fields.
    if (redFormat != null && e.getPacket().getPayloadType() == redFormat.getPayloadType()) {
      RedPacket packet = RedPacket.parse(e.getPacket().getPayload());
      e.getPacket().setPayload(packet.getBlock().getPayload());
      e.getPacket().setPayloadType(packet.getBlock().getPayloadType());
    }
  }

  void sendPLI(Link link, Stream negotiatedStream, byte payloadType, long synchronizationSource, String reason) throws Exception {
    Date now = DateExtensions.getUtcNow();
    NullableDate lastPLITimestamp = getLastPLITimestamp(negotiatedStream);
    // Throttles PLIs per negotiated stream: one is sent only if none was sent before, or more than
    // 10,000,000 ticks have passed since the last one. A burst of gaps inside that window
    // therefore yields a single PLI.
    if (!lastPLITimestamp.getHasValue() || (DateExtensions.getTicks(now) - DateExtensions.getTicks(lastPLITimestamp.getValue()) > 10000000L)) {
      Log.debugFormat("Sending PLI for video stream. {0}", new String[] {reason});
      RTCPPacket[] packets = new RTCPPacket[1];
      RTCPPliPacket pli = new RTCPPliPacket();
      pli.setMediaSourceSynchronizationSource(synchronizationSource);
      packets[0] = pli;
      link.sendRTCP(this, packets);
      // The timestamp is recorded only after sendRTCP returns. If sending throws, the window does
      // not restart and the next gap tries again.
      setLastPLITimestamp(negotiatedStream, now);
    }
  }

  /**
   * Creates a new video stream using the provided local stream.
   *
   * @param localStream The local stream containing the local media track to send.
   */

  public VideoStream(LocalMediaStream localStream) throws Exception {
    this(localStream, true);
  }
  /**
   * Creates a new video stream using the provided local stream.
   *
   * @param localStream The local stream containing the local media track to send.
   * @param offerDtls Whether the stream will offer secure transport (DTLS).
   */

  public VideoStream(LocalMediaStream localStream, boolean offerDtls) throws Exception {
    // The formats are fetched before localStream is checked for null, so a null localStream fails
    // only after that call.
    super(StreamType.Video, VideoStream.getStreamFormats(), offerDtls);
    if (localStream == null) {
      throw new Exception("localStream cannot be null.");
    }
    _localStream = localStream;
    super.setMaxQueuedPackets(30);
    super.setJitterBufferDelay(100);

    final VideoStream linkInitStream = this;
    super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
      @Override
      public void invoke(StreamLinkInitArgs e) {
        // Exceptions thrown by the handler are discarded here and not passed back to the caller.
        // Steps inside onStreamLinkUp log their own failures.
        try {
          linkInitStream.onStreamLinkInit(e);
        }
        catch (Exception ex) {}
      }
    });
    final VideoStream linkUpStream = this;
    super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
      @Override
      public void invoke(StreamLinkUpArgs e) {
        try {
          linkUpStream.onStreamLinkUp(e);
        }
        catch (Exception ex) {}
      }
    });
    final VideoStream linkDownStream = this;
    super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
      @Override
      public void invoke(StreamLinkDownArgs e) {
        try {
          linkDownStream.onStreamLinkDown(e);
        }
        catch (Exception ex) {}
      }
    });
    final VideoStream receiveRtpStream = this;
    super.addOnLinkReceiveRTP(new SingleAction<StreamLinkReceiveRTPArgs>() {
      @Override
      public void invoke(StreamLinkReceiveRTPArgs e) {
        try {
          receiveRtpStream.onStreamLinkReceiveRTP(e);
        }
        catch (Exception ex) {}
      }
    });
  }

  /**
   * Registers a new video codec.
   *
   * @param encodingName The encoding name for the codec.
   * @param createCodec A delegate which is called to create the video codec.
   * @param preferred True if the codec should be listed before other codecs when negotiating.
   * @throws Exception Thrown if the codec could not be registered.
   */

  public static void registerCodec(String encodingName, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception {
    VideoStream.registerCodec(encodingName, 90000, createCodec, preferred);
  }
  /**
   * Registers a new video codec.
   *
   * @param encodingName The encoding name for the codec.
   * @param clockRate The clock rate for the codec.
   * @param createCodec A delegate which is called to create the video codec.
   * @param preferred True if the codec should be listed before other codecs when negotiating.
   * @throws Exception Thrown if the codec could not be registered.
   */

  public static void registerCodec(String encodingName, int clockRate, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception {
    VideoStream.registerCodec(encodingName, clockRate, -1, createCodec, preferred);
  }
  /**
   * Registers a new video codec for the specified payload type.
   *
   * @param encodingName The encoding name for the codec.
   * @param clockRate The clock rate for the codec.
   * @param staticPayloadType The static payload type associated with the codec.
   * @param createCodec A delegate which is called to create the video codec.
   * @throws Exception Thrown if the codec could not be registered.
   */

  public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec) throws Exception {
    VideoStream.registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
  }
  /**
   * Registers a new video codec.
   *
   * @param encodingName The encoding name for the codec.
   * @param createCodec A delegate which is called to create the video codec.
   * @throws Exception Thrown if the codec could not be registered.
   */

  public static void registerCodec(String encodingName, EmptyFunction<VideoCodec> createCodec) throws Exception {
    VideoStream.registerCodec(encodingName, createCodec, false);
  }
  /**
   * Registers a new video codec for the specified payload type.
   *
   * @param encodingName The encoding name for the codec.
   * @param clockRate The clock rate for the codec.
   * @param staticPayloadType The static payload type associated with the codec.
   * @param createCodec A delegate which is called to create the video codec.
   * @param preferred True if the codec should be listed before other codecs when negotiating.
   * @throws Exception Thrown if the codec could not be registered.
   */

  public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception {
    if (encodingName == null) {
      throw new Exception("Encoding name cannot be null.");
    }
    if (clockRate < 0) {
      throw new Exception("Clock rate cannot be negative.");
    }
    if (staticPayloadType > 127) {
      throw new Exception("Static payload types cannot be greater than 127.");
    }
    // Rejects payload types 72 through 76, whatever the encoding. -1 is the value the shorter
    // overloads pass when no static payload type applies, and it passes these checks.
    if (staticPayloadType >= 72 && staticPayloadType <= 76) {
      throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
    }

    VideoRegistration registration = new VideoRegistration();
    registration.setEncodingName(encodingName);
    registration.setClockRate(clockRate);
    registration.setStaticPayloadType(staticPayloadType);
    registration.setCreateCodecCallback(createCodec);
    registration.setPreferred(preferred);

    synchronized (_registrationsLock) {
      // A registration with the same key replaces the old one after a warning, so the last
      // registration wins.
      if (_registrations.containsKey(registration.getKey())) {
        Log.warnFormat("Overwriting existing video codec registration ({0}).", new String[] {registration.getKey()});
      }
      HashMapExtensions.getItem(_registrations).put(registration.getKey(), registration);
    }
  }

  /**
   * Registers the built-in JPEG codec.
   *
   * @throws Exception Thrown if the codec could not be registered.
   */
  
  public static void registerJpegCodec() throws Exception {
    // Registers JPEG at clock rate 90000 with static payload type 26, not preferred. Calling this
    // again overwrites the earlier entry with a warning.
    VideoStream.registerCodec(__jpegEncodingName, 90000, __jpegPayloadType, new EmptyFunction<VideoCodec>() {
      @Override
      public VideoCodec invoke() {
        try {
          return VideoStream.createJpegCodec();
        }
        catch (Exception ex) {
          return null;
        }
      }
    }, false);
  }
}
