/*
 * Defines an audio media stream that keeps a process-wide, lock-guarded registry of audio codecs,
 * offers their formats when a stream is built, and wires codecs and audio renderers onto each link
 * as it comes and goes. The registry starts with PCMU and PCMA and grows through registerCodec;
 * getRegistrations reads it either filtered by encoding name or ordered with preferred codecs
 * first. The constructor snapshots the registry into the offered formats and hooks three link
 * events. Link init stores a local render provider on the link, link-up matches negotiated formats
 * to registrations and builds decoders, capture and render providers and a remote track, and
 * link-down detaches those pieces from the link again. Per-link objects live on the link through
 * LinkExtensions, so the three handlers share state only through the link and _localStream.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioStream extends BaseStream {
    /**
     * Percentage from 0 to 100, kept in range by the setter; copied onto each remote render
     * provider at link-up, so a change only affects links brought up afterwards.
     */
    private int dropPacketProbability;

    /**
    Gets the probability that decoded packets will be dropped.
    */
    public int getDropPacketProbability() {
        return dropPacketProbability;
    }

    /**
     * Set once by the constructor, which rejects null, so the handlers can dereference it without
     * a check; its first audio track is where remote render providers are attached.
     */
    private LocalMediaStream _localStream = null;

    private static String pcmaEncodingName = "PCMA";

    /**
    Gets the encoding name used by the PCMA codec.
    */
    public static String getPcmaEncodingName() {
        return pcmaEncodingName;
    }

    private static String pcmuEncodingName = "PCMU";

    /**
    Gets the encoding name used by the PCMU codec.
    */
    public static String getPcmuEncodingName() {
        return pcmuEncodingName;
    }

    /**
     * Standard RTP static payload types; both pass registerCodec's checks since they are below 72
     * and at most 127.
     */
    private static int pcmaPayloadType = 8;

    /**
    Gets the static payload type used by the PCMA codec.
    */
    public static int getPcmaPayloadType() {
        return pcmaPayloadType;
    }

    private static int pcmuPayloadType = 0;

    /**
    Gets the static payload type used by the PCMU codec.
    */
    public static int getPcmuPayloadType() {
        return pcmuPayloadType;
    }

    /**
     * Copied onto each remote render provider at link-up, like the drop probability.
     */
    private boolean _randomizePacketOrder;

    /**
    Gets whether packet ordering should be randomized (true or false).
    */
    public boolean getRandomizePacketOrder() {
        return _randomizePacketOrder;
    }

    /**
     * Static, so every AudioStream in the process shares one registry; entries are keyed by
     * AudioRegistration.getKey(), and a second registration with the same key replaces the first.
     */
    private static HashMap<String, AudioRegistration> _registrations = new HashMap<String, AudioRegistration>();

    /**
     * Guards every read and write of _registrations; readers collect matches into a new list
     * inside the lock and return a fresh array, never the map itself.
     */
    private static Object _registrationsLock = new Object();

    /**
     * Returns every registration whose encoding name matches, ignoring case, so "pcmu" finds the
     * built-in "PCMU"; the array is empty if nothing matches.
     */
    static AudioRegistration[] getRegistrations(String encodingName) {
        ArrayList<AudioRegistration> registrations = new ArrayList<AudioRegistration>();
        synchronized (_registrationsLock) {
            {
                AudioRegistration[] values = HashMapExtensions.getValues(_registrations);
                for (int index = 0 ; index < ArrayExtensions.getLength(values); index++) {
                	AudioRegistration registration = values[index];
                    String lowerEncodingName = StringExtensions.toLower(registration.getEncodingName());
                    // Both sides are lowercased before comparing; the null branch falls back to
                    // reference comparison, so a registration whose lowered name is null only
                    // matches a null lowered argument.
                    if ((lowerEncodingName == null ? lowerEncodingName == StringExtensions.toLower(encodingName) : lowerEncodingName.equals(StringExtensions.toLower(encodingName)))) {
                        registrations.add(registration);
                    }

                }
            }
        }
        return registrations.toArray(new AudioRegistration[0]);
    }

    /**
     * Returns all registrations, preferred ones first and then the rest; within each group the
     * order is whatever the map's values come back in, so with only the two non-preferred
     * built-ins this code fixes no order between them.
     */
    static AudioRegistration[] getRegistrations() {
        ArrayList<AudioRegistration> registrations = new ArrayList<AudioRegistration>();
        synchronized (_registrationsLock) {
            {
                AudioRegistration[] preferredValues = HashMapExtensions.getValues(_registrations);
                for (int index = 0 ; index < ArrayExtensions.getLength(preferredValues); index++) {
                	AudioRegistration registration = preferredValues[index];
                    if (registration.getPreferred()) {
                        registrations.add(registration);
                    }

                }
            }
            {
                // Second pass over the same values collects the non-preferred entries; both passes
                // run under one lock hold, so no registration can be added or replaced between
                // them.
                AudioRegistration[] otherValues = HashMapExtensions.getValues(_registrations);
                for (int index = 0 ; index < ArrayExtensions.getLength(otherValues); index++) {
                	AudioRegistration registration = otherValues[index];
                    if (!registration.getPreferred()) {
                        registrations.add(registration);
                    }

                }
            }
        }
        return registrations.toArray(new AudioRegistration[0]);
    }

    /**
    Registers the built-in audio codecs (PCMA and PCMU).
    */
    static {
        // Both built-ins are registered as non-preferred at 8000 Hz mono, so any codec later
        // registered as preferred is offered ahead of them. They share one try, so if the first
        // registration threw, the second would be skipped and only the fatal log written.
        try {
            registerCodec(pcmuEncodingName, 8000, 1, pcmuPayloadType, new EmptyFunction<AudioCodec>() {
                    public AudioCodec invoke() {
                        // The factory turns a construction failure into null rather than throwing
                        // to its caller.
                        try {
                            return createPcmuCodec();
                        }
                        catch (Exception ex) {
                            return null;
                        }

                    }
                }
, false);
            registerCodec(pcmaEncodingName, 8000, 1, pcmaPayloadType, new EmptyFunction<AudioCodec>() {
                    public AudioCodec invoke() {
                        try {
                            return createPcmaCodec();
                        }
                        catch (Exception ex) {
                            return null;
                        }

                    }
                }
, false);
        }
        catch (Exception ex) {
            Log.fatal("Could not register default audio stream formats.", ex);
        }

    }

    private static AudioCodec createPcmaCodec() {
        return new PcmaCodec();
    }

    private static AudioCodec createPcmuCodec() {
        return new PcmuCodec();
    }

    /**
     * Builds one offered format per registration in getRegistrations order, so preferred codecs
     * come first; codecs registered through the overloads without a payload type carry -1 here.
     */
    private static StreamFormat[] getStreamFormats() throws Exception {
        ArrayList<StreamFormat> streamFormats = new ArrayList<StreamFormat>();
        {
            AudioRegistration[] registrationValues = getRegistrations();
            for (int index = 0 ; index < ArrayExtensions.getLength(registrationValues); index++) {
            	AudioRegistration registration = registrationValues[index];
                streamFormats.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));

            }
        }
        return streamFormats.toArray(new StreamFormat[0]);
    }

    /**
     * Undoes link-up for this link: ends and removes the remote stream, detaches the remote render
     * provider from the local audio track, and clears the local render provider stored at link
     * init.
     */
    private void onStreamLinkDown(StreamLinkDownArgs e) {
        MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(e.getLink());
        if (remoteStream != null) {
            remoteStream.end();
        }

        // The remote render provider is only attached when the local stream has an audio track, so
        // the detach is skipped when it has none.
        if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0) {
            MediaStreamTrack audioTrack = _localStream.getAudioTracks()[0];
            RemoteAudioRenderProvider remoteAudioRenderProvider = LinkExtensions.getRemoteAudioRenderProvider(e.getLink());
            if (remoteAudioRenderProvider != null) {
                audioTrack.removeAudioRender(remoteAudioRenderProvider);
                LinkExtensions.unsetRemoteAudioRenderProvider(e.getLink());
            }

        }

        LinkExtensions.unsetLocalAudioRenderProvider(e.getLink());
    }

    /**
     * Runs before link-up; the provider created here is stored on the link so link-up can
     * initialise it and attach it to the remote track. A null factory result leaves nothing
     * stored, and link-up then builds a remote track without a local renderer.
     */
    private void onStreamLinkInit(StreamLinkInitArgs e) {
        AudioRenderProvider localAudioRenderProvider = _localStream.getCreateAudioRenderProvider().invoke();
        if (localAudioRenderProvider == null) {
            Log.warn("Audio stream initialized, but no audio render provider could be found. Incoming audio will be discarded. GetMediaArgs.CreateAudioRenderProvider must be set to render audio media (no default exists for this platform).");
        }
        else {
            LinkExtensions.setLocalAudioRenderProvider(e.getLink(), localAudioRenderProvider);
        }

    }

    /**
     * Builds the receive side once negotiation finishes: pairs negotiated formats with registered
     * codecs, sets up the renderer fed by the local audio track, creates one decoder per pair, and
     * wraps them in a remote track added to the link's remote stream.
     */
    private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception {
        if (e.getNegotiatedStream() == null) {
            Log.warn("Could not find negotiated audio stream. Perhaps the peer did not include an audio stream in their offer/answer.");
            return;
        }

        // Parallel lists: streamFormats at index i is the peer's format that matched registrations
        // at index i; a format matching several registrations appears once per match.
        ArrayList<StreamFormat> streamFormats = new ArrayList<StreamFormat>();
        ArrayList<AudioRegistration> registrations = new ArrayList<AudioRegistration>();
        {
            StreamFormat[] negotiatedFormats = e.getNegotiatedStream().getFormats();
            for (int formatIndex = 0 ; formatIndex < ArrayExtensions.getLength(negotiatedFormats); formatIndex++) {
            	StreamFormat streamFormat = negotiatedFormats[formatIndex];
                {
                    AudioRegistration[] formatRegistrations = getRegistrations(streamFormat.getEncodingName());
                    for (int registrationIndex = 0 ; registrationIndex < ArrayExtensions.getLength(formatRegistrations); registrationIndex++) {
                    	AudioRegistration registration = formatRegistrations[registrationIndex];
                        String encodingParameters = registration.getEncodingParameters();
                        // A pair needs the same encoding name ignoring case, equal clock rate and
                        // equal encoding parameters, where two nulls count as equal. For example a
                        // negotiated PCMU at 8000 Hz matches the built-in PCMU registration, while
                        // PCMU at 16000 Hz matches nothing.
                        if ((registration.getClockRate() == streamFormat.getClockRate()) && ((encodingParameters == null) ? encodingParameters == streamFormat.getEncodingParameters() : encodingParameters.equals(streamFormat.getEncodingParameters()))) {
                            streamFormats.add(streamFormat);
                            registrations.add(registration);
                        }

                    }
                }
            }
        }
        if (ArrayListExtensions.getCount(registrations) > 0) {
            // The first pair wins, so the order of the negotiated formats picks the codec whose
            // clock rate and channels configure the render providers; if the peer listed PCMA
            // before PCMU, PCMA's 8000 Hz mono settings are used.
            StreamFormat peerFormat = (ArrayListExtensions.getItem(streamFormats).get(0));
            AudioRegistration ourRegistration = (ArrayListExtensions.getItem(registrations).get(0));
            MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(e.getLink());
            RemoteAudioRenderProvider remoteAudioRenderProvider = null;
            // Without a local audio track no remote render provider is built, and the capture
            // provider below receives null for it.
            if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0) {
                remoteAudioRenderProvider = new RemoteAudioRenderProvider(e.getLink(), e.getStream(), peerFormat, ourRegistration);
                remoteAudioRenderProvider.setDropPacketProbability(getDropPacketProbability());
                remoteAudioRenderProvider.setRandomizePacketOrder(getRandomizePacketOrder());
                LinkExtensions.setRemoteAudioRenderProvider(e.getLink(), remoteAudioRenderProvider);
                // An initialisation failure is logged only; the provider stays stored on the link
                // and is still added to the local track.
                try {
                    AudioRenderInitializeArgs remoteAudioRenderProviderInitializeArgs = new AudioRenderInitializeArgs();
                    remoteAudioRenderProviderInitializeArgs.setLocalStream(_localStream);
                    remoteAudioRenderProviderInitializeArgs.setRemoteStream(remoteStream);
                    remoteAudioRenderProviderInitializeArgs.setClockRate(ourRegistration.getClockRate());
                    remoteAudioRenderProviderInitializeArgs.setChannels(ourRegistration.getChannels());
                    remoteAudioRenderProvider.initializeInternal(remoteAudioRenderProviderInitializeArgs);
                }
                catch (Exception ex) {
                    Log.error("Could not initialize remote audio render provider.", ex);
                }

                _localStream.getAudioTracks()[0].addAudioRender(remoteAudioRenderProvider);
            }

            // One decoder per matched pair, each given the payload type the peer negotiated rather
            // than the registration's static one; a failed creation is logged and that pair is
            // left out, so the decoder list can be shorter than the registrations list.
            ArrayList<AudioCodec> decoders = new ArrayList<AudioCodec>();
            for (int i = 0; i < ArrayListExtensions.getCount(registrations); i++) {
                Log.infoFormat("Creating audio decoder: {0}", new String[] { (ArrayListExtensions.getItem(registrations).get(i)).getKey() });
                try {
                    AudioCodec codec = (ArrayListExtensions.getItem(registrations).get(i)).createCodec();
                    codec.setPayloadType((ArrayListExtensions.getItem(streamFormats).get(i)).getPayloadType());
                    decoders.add(codec);
                }
                catch (Exception ex) {
                    Log.error(StringExtensions.format("Could not create audio decoder: {0}", (ArrayListExtensions.getItem(registrations).get(i)).getKey()), ex);
                }

            }
            // Created and started even if no decoder could be built; a start failure is logged and
            // the track is still built around it.
            RemoteAudioCaptureProvider remoteAudioCaptureProvider = new RemoteAudioCaptureProvider(e.getLink(), decoders.toArray(new AudioCodec[0]), remoteAudioRenderProvider);
            try {
                remoteAudioCaptureProvider.startInternal();
            }
            catch (Exception ex) {
                Log.error("Could not start remote audio capture provider.", ex);
            }

            // Stored by onStreamLinkInit; null if that handler's factory produced no provider.
            AudioRenderProvider localAudioRenderProvider = LinkExtensions.getLocalAudioRenderProvider(e.getLink());
            if (localAudioRenderProvider != null) {
                try {
                    AudioRenderInitializeArgs localAudioRenderProviderInitializeArgs = new AudioRenderInitializeArgs();
                    localAudioRenderProviderInitializeArgs.setLocalStream(_localStream);
                    localAudioRenderProviderInitializeArgs.setRemoteStream(remoteStream);
                    localAudioRenderProviderInitializeArgs.setClockRate(ourRegistration.getClockRate());
                    localAudioRenderProviderInitializeArgs.setChannels(ourRegistration.getChannels());
                    localAudioRenderProvider.initializeInternal(localAudioRenderProviderInitializeArgs);
                }
                catch (Exception ex) {
                    Log.error("Could not initialize local audio render provider.", ex);
                }

            }

            // The remote track gets the local renderer only when one exists; without it, incoming
            // audio reaches the track but no renderer is attached.
            MediaStreamTrack remoteAudioTrack = new MediaStreamTrack(remoteAudioCaptureProvider, false);
            if (localAudioRenderProvider != null) {
                remoteAudioTrack.addAudioRender(localAudioRenderProvider);
            }

            remoteStream.addAudioTrack(remoteAudioTrack);
        }
        else {
            Log.warn("No matching audio registrations found for active audio stream.");
        }

    }

    /**
    Sets the probability that decoded packets will be dropped.
    @param value The probability (0 to 100 percent)
    */
    public void setDropPacketProbability(int value) {
        // Clamps into 0..100: 150 becomes 100 and -5 becomes 0.
        this.dropPacketProbability = fm.Math.max(fm.Math.min(value, 100), 0);
    }

    /**
    Sets whether packet ordering should be randomized (true to randomize, false otherwise).
    @param value True or false.
    */
    public void setRandomizePacketOrder(boolean value) {
        _randomizePacketOrder = value;
    }

    /**
    Registers a custom audio codec.
    @param encodingName The encoding name.
    @param clockRate The clock rate, in Hz.
    @param channels The number of channels of audio.
    @param staticPayloadType The static payload type.
    @param createCodec The factory method used to create new codec instances.
    @param preferred Whether this codec should be preferred.
    */
    public static void registerCodec(String encodingName, int clockRate, int channels, int staticPayloadType, EmptyFunction<AudioCodec> createCodec, boolean preferred) throws Exception {
        // Only these checks run: channels is not validated and any negative payload type passes,
        // which is how the overloads pass -1 for codecs without a static payload type.
        if (encodingName == null) {
            throw new Exception("Encoding name cannot be null.");
        }

        if (clockRate < 0) {
            throw new Exception("Clock rate cannot be negative.");
        }

        if (staticPayloadType > 127) {
            throw new Exception("Static payload types cannot be greater than 127.");
        }

        // Rejected even though below 128, because these values would collide with RTCP packet
        // types when RTP and RTCP share a port.
        if ((staticPayloadType >= 72) && (staticPayloadType <= 76)) {
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
        }

        // The registration is fully built before the lock is taken, so the lock covers only the
        // map check and write.
        AudioRegistration registration = new AudioRegistration();
        registration.setEncodingName(encodingName);
        registration.setClockRate(clockRate);
        registration.setChannels(channels);
        registration.setStaticPayloadType(staticPayloadType);
        registration.setCreateCodecCallback(createCodec);
        registration.setPreferred(preferred);
        synchronized (_registrationsLock) {
            // A duplicate key replaces the earlier entry after a warning rather than failing, so
            // re-registering a built-in swaps its factory or preferred flag.
            if (_registrations.containsKey(registration.getKey())) {
                Log.warnFormat("Overwriting existing audio codec registration ({0}).", new String[] { registration.getKey() });
            }

            HashMapExtensions.getItem(_registrations).put(registration.getKey(), registration);
        }

    }

    /**
    Registers a custom audio codec.
    @param encodingName The encoding name.
    @param clockRate The clock rate, in Hz.
    @param channels The number of channels of audio.
    @param createCodec The factory method used to create new codec instances.
    @param preferred Whether this codec should be preferred.
    */
    public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction<AudioCodec> createCodec, boolean preferred) throws Exception {
        // -1 marks no static payload type and passes the range checks above.
        registerCodec(encodingName, clockRate, channels, -1, createCodec, preferred);
    }

    /**
    Registers a custom audio codec.
    @param encodingName The encoding name.
    @param clockRate The clock rate, in Hz.
    @param channels The number of channels of audio.
    @param createCodec The factory method used to create new codec instances.
    */
    public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction<AudioCodec> createCodec) throws Exception {
        // Defaults to non-preferred, placing the codec after preferred ones in the offered order.
        registerCodec(encodingName, clockRate, channels, createCodec, false);
    }

    /**
    Registers a custom audio codec.
    @param encodingName The encoding name.
    @param clockRate The clock rate, in Hz.
    @param channels The number of channels of audio.
    @param staticPayloadType The static payload type.
    @param createCodec The factory method used to create new codec instances.
    */
    public static void registerCodec(String encodingName, int clockRate, int channels, int staticPayloadType, EmptyFunction<AudioCodec> createCodec) throws Exception {
        // Defaults to non-preferred while keeping the given static payload type.
        registerCodec(encodingName, clockRate, channels, staticPayloadType, createCodec, false);
    }

    /**
    Creates a new AudioStream.
    @param localStream The local audio stream.
    @param offerDtls Offer DTLS security for this stream.
    */
    public AudioStream(LocalMediaStream localStream, boolean offerDtls) throws Exception {
        // The formats are snapshotted here, so codecs registered after construction are not
        // offered by this stream; the snapshot is taken before the null check below.
        super(StreamType.Audio, getStreamFormats(), offerDtls);
        this.dropPacketProbability = 0;
        if (localStream == null) {
            throw new Exception("localStream cannot be null.");
        }

        _localStream = localStream;
        // Audio streams start with a queue limit of 50 packets and a jitter buffer delay of 100.
        super.setMaxQueuedPackets(50);
        super.setJitterBufferDelay(100);
        // Each handler but link-up drops any exception that escapes its callback without logging
        // it; a failed link-up is logged, as it leaves the link without remote audio.
        final AudioStream audioStream = AudioStream.this;
        super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() {
                public void invoke(StreamLinkInitArgs e) {
                    try {
                        audioStream.onStreamLinkInit(e);
                    }
                    catch (Exception ex) {
                    }

                }
            }
);
        super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() {
                public void invoke(StreamLinkUpArgs e) {
                    try {
                        audioStream.onStreamLinkUp(e);
                    }
                    catch (Exception ex) {
                        Log.error("Could not bring up the audio stream on the link.", ex);
                    }

                }
            }
);
        super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() {
                public void invoke(StreamLinkDownArgs e) {
                    try {
                        audioStream.onStreamLinkDown(e);
                    }
                    catch (Exception ex) {
                    }

                }
            }
);
    }

    /**
    Creates a new AudioStream.
    @param localStream The local audio stream.
    */
    public AudioStream(LocalMediaStream localStream) throws Exception {
        // DTLS is offered by default.
        this(localStream, true);
    }

}
