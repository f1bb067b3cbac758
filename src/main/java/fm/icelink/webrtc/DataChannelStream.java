package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DoubleAction;
import fm.EmptyFunction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.LongExtensions;
import fm.LongHolder;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.SDPAttribute;
import fm.icelink.SDPMediaDescription;
import fm.icelink.SDPMediaType;
import fm.icelink.SDPMessage;
import fm.icelink.SDPRtpMapAttribute;
import fm.icelink.SDPSSRCAttribute;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A data-channel stream. Can be used with WebRTC links.
 */
public class DataChannelStream extends BaseStream {
    private static DataChannelCodec createGoogleDataCodec()
    {
        return new GoogleDataCodec();
    }

    /** 
     * Initializes a new instance of the DataChannelStream class.
     * @param channelInfo Data-channel information.
     */
    public DataChannelStream(DataChannelInfo channelInfo) throws Exception
    {
        this(new DataChannelInfo[] {channelInfo});   
    }

    /** 
     * Initializes a new instance of the DataChannelStream class.
     * @param channelInfos An array of channel information.
     */
    public DataChannelStream(DataChannelInfo[] channelInfos) throws Exception
    {
        this(channelInfos, true);   
    }

    /** 
     * Initializes a new instance of the DataChannelStream class.
     * @param channelInfo Data-channel information.
     * @param offerDtls Should DTLS be offered?
     */
    public DataChannelStream(DataChannelInfo channelInfo, boolean offerDtls) throws Exception
    {
        this(new DataChannelInfo[] {channelInfo}, offerDtls);   
    }

    /** 
     * Initializes a new instance of the DataChannelStream class.
     * @param channelInfos An array of channel information.
     * @param offerDtls Should DTLS be offered?
     */
    public DataChannelStream(DataChannelInfo[] channelInfos, boolean offerDtls) throws Exception
    {
        // construct base
        super(StreamType.Application, getStreamFormats(), offerDtls);

        // pass in other data
        if (channelInfos == null)
        {
            // Only a null array is refused. The single-info constructors wrap their argument, so a
            // null info passes this check as an array holding one null.
            throw new Exception("Data channel descriptions cannot be null.");
        }
        setChannelInfos(channelInfos);

        final DataChannelStream stream = this;
        // Exceptions from each handler are caught here, so they never reach the code raising the
        // link event; a failed link-up is logged, as the link then gets no data.
        super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs e) {
            try {
                stream.onStreamLinkInit(e);
            } catch (Exception ex) {}     
        }});
        super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs e) {
            try {
                stream.onStreamLinkUp(e);
            } catch (Exception ex) {
                Log.error("Could not bring up the data channel stream on the link.", ex);
            }
        }});
        super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs e) {
            try {
                stream.onStreamLinkDown(e);
            } catch (Exception ex) {}     
        }});
    }

    private static String __googleDataEncodingName = "google-data";

    private static HashMap<String, DataChannelRegistration> _registrations = new HashMap<String, DataChannelRegistration>();
    private static Object _registrationsLock = new Object();

    /**
     * The registration map and its lock are declared above this block, and static initializers run
     * in textual order, so both exist before registerCodec runs here. Moving this block above them
     * would leave them null. The default encoding is registered at class load with a 90000 clock
     * rate and is not preferred.
     */
    static
    {
        try {
            registerCodec(
                __googleDataEncodingName, 
                90000, 
                new EmptyFunction<DataChannelCodec>() { public DataChannelCodec invoke() { 
                    try {
                        // A null codec from this callback makes the later setPayloadType call
                        // throw; the link-up decoder loop catches that, logs it and skips the
                        // decoder.
                        return createGoogleDataCodec();
                    } catch (Exception ex) { 
                        return null; 
                    } 
                }}, 
                false);
        } catch (Exception ex) {
            // A failed registration is only logged. Class loading still completes, and streams
            // built afterwards offer whatever else is registered.
            Log.fatal("Could not register default data stream formats.", ex);
        }     
    }

    private DataChannelInfo[] _channelInfos;

    /**
     * Gets the array of data-channel descriptions the user provided at construction-time.
     * @return The array of data channel descriptions.
     */
    public DataChannelInfo[] getChannelInfos()
    {
        // Returns the array given at construction itself. Changing its elements changes which
        // channels this stream announces and delivers data to.
        return _channelInfos;
    }

    /**
     * Returns the first application media section whose rtpmap names the default data encoding,
     * compared without regard to case, or null when there is none. Sections without a media line
     * are skipped.
     */
    private SDPMediaDescription getDataChannelMediaDescription(SDPMessage sdpMessage)
    {
        for (SDPMediaDescription sdpMediaDescription : sdpMessage.getMediaDescriptions())
        {
            String mediaType = sdpMediaDescription.getMedia() == null ? null : sdpMediaDescription.getMedia().getMediaType();
            if (sdpMediaDescription.getMedia() != null &&
                    (mediaType == null ? SDPMediaType.getApplication() == null : mediaType.equals(SDPMediaType.getApplication())))
            {
                for (SDPAttribute sdpMediaAttribute : sdpMediaDescription.getMediaAttributes())
                {
                    SDPRtpMapAttribute sdpMediaRtpMapAttribute = (SDPRtpMapAttribute) Global.tryCast(sdpMediaAttribute, SDPRtpMapAttribute.class);
                    if (sdpMediaRtpMapAttribute != null)
                    {
                        String rtpEncoding = StringExtensions.toLower(sdpMediaRtpMapAttribute.getEncodingName());
                        String googleRtpEncoding = StringExtensions.toLower(DataChannelStream.getGoogleDataEncodingName());
                        if (rtpEncoding == null ? googleRtpEncoding == null : rtpEncoding.equals(googleRtpEncoding))
                        {
                            return sdpMediaDescription;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gets the Google data encoding name.
     * @return The data encoding name.
     */
    public static String getGoogleDataEncodingName()
    {
        return __googleDataEncodingName;
    }

    /**
     * Encoding names are compared without regard to case, so "ABC" matches a registration named
     * "abc". Returns an empty array when nothing matches.
     */
    static DataChannelRegistration[] getRegistrations(String encodingName)
    {
        ArrayList<DataChannelRegistration> registrations = new ArrayList<DataChannelRegistration>();
        synchronized (_registrationsLock)
        {
            for (DataChannelRegistration registration : HashMapExtensions.getValues(_registrations))
            {
                String registrationEncodingName = StringExtensions.toLower(registration.getEncodingName());
                if (registrationEncodingName == null ? StringExtensions.toLower(encodingName) == null : registrationEncodingName.equals(StringExtensions.toLower(encodingName)))
                {
                    registrations.add(registration);
                }
            }
        }
        return registrations.toArray(new DataChannelRegistration[0]);
    }

    /**
     * Preferred registrations come first, then the rest. Within each group the order is HashMap
     * iteration order, which is unspecified, so among several preferred codecs none is sure to
     * lead.
     */
    static DataChannelRegistration[] getRegistrations()
    {
        ArrayList<DataChannelRegistration> registrations = new ArrayList<DataChannelRegistration>();

        synchronized (_registrationsLock)
        {
            for (DataChannelRegistration registration : HashMapExtensions.getValues(_registrations))
            {
                if (registration.getPreferred())
                {
                    registrations.add(registration);
                }
            }

            for (DataChannelRegistration registration : HashMapExtensions.getValues(_registrations))
            {
                if (!registration.getPreferred())
                {
                    registrations.add(registration);
                }
            }
        }

        return registrations.toArray(new DataChannelRegistration[0]);
    }

    /**
     * Builds the offered formats from a snapshot of the registry, preferred codecs first. It runs
     * once per stream, inside the constructor, so codecs registered after a stream exists are not
     * offered by that stream.
     */
    private static StreamFormat[] getStreamFormats() throws Exception
    {
        ArrayList<StreamFormat> streamFormats = new ArrayList<StreamFormat>();
        for (DataChannelRegistration registration : getRegistrations())
        {
            StreamFormat streamFormat = new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters());
            streamFormats.add(streamFormat);
        }
        return streamFormats.toArray(new StreamFormat[0]);
    }

    /**
     * Adds four ssrc attributes per local channel so the peer can map each SSRC back to a label.
     * For label "chat" the msid value is "chat chat". The SDP is reserialized and written back
     * even when no data section is found.
     */
    private void onLinkOfferAnswer(LinkOfferAnswerArgs e) throws Exception 
    {
        SDPMessage sdpMessage = SDPMessage.parse(e.getOfferAnswer().getSdpMessage());
        SDPMediaDescription sdpMediaDescription = getDataChannelMediaDescription(sdpMessage);
        if (sdpMediaDescription != null)
        {
            for (DataChannelInfo channelInfo : getChannelInfos())
            {
                sdpMediaDescription.addMediaAttribute(new SDPSSRCAttribute(channelInfo.getSynchronizationSource(), "cname", channelInfo.getCname()));
                sdpMediaDescription.addMediaAttribute(new SDPSSRCAttribute(channelInfo.getSynchronizationSource(), "msid", StringExtensions.format("{0} {0}", channelInfo.getLabel())));
                sdpMediaDescription.addMediaAttribute(new SDPSSRCAttribute(channelInfo.getSynchronizationSource(), "mslabel", channelInfo.getLabel()));
                sdpMediaDescription.addMediaAttribute(new SDPSSRCAttribute(channelInfo.getSynchronizationSource(), "label", channelInfo.getLabel()));
            }
        }
        e.getOfferAnswer().setSdpMessage(sdpMessage.toString());
    }

    /**
     * Removes the three per-link entries that onStreamLinkUp set, so a later link-up on the same
     * link starts without them.
     */
    private void onStreamLinkDown(StreamLinkDownArgs e) {
        LinkExtensions.unsetRemoteDataChannelRenderProvider(e.getLink());
        LinkExtensions.unsetRemoteDataChannelCaptureProvider(e.getLink());
        LinkExtensions.unsetDataChannelSsrcMap(e.getLink());
    }

    private void onStreamLinkInit(StreamLinkInitArgs e) throws Exception
    {
        final DataChannelStream stream = this;
        // Attached once per link at init, so every offer or answer raised on this link passes
        // through onLinkOfferAnswer.
        e.getLink().addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs e2) {
            try {
                stream.onLinkOfferAnswer(e2);
            } catch (Exception ex) {
                Log.error("Could not add the data channels to the offer or answer.", ex);
            }
        }});
    }

    /**
     * Link-up builds the per-link state that onStreamLinkDown clears: the SSRC map, the render
     * provider and the capture provider. The SSRC map is stored even when it is empty. A missing
     * negotiated stream only logs a warning and sets none of them.
     */
    private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception
    {
        // ensure the offer part of the stream is intact
        if (e.getNegotiatedStream() == null)
        {
            Log.warn("Could not find negotiated data-channel stream. Perhaps the peer did not include a data-channel stream in their offer/answer.");
        }
        else
        {
            // collect all registrations for the formats offered by the remote peer
            ArrayList<StreamFormat> offeredStreamFormats = new ArrayList<StreamFormat>();
            ArrayList<DataChannelRegistration> offeredRegistrations = new ArrayList<DataChannelRegistration>();

            // A format is kept once for each registration that matches its encoding name, clock
            // rate and encoding parameters. This keeps offeredStreamFormats and
            // offeredRegistrations parallel: index i of one belongs with index i of the other. A
            // format that matches two registrations appears twice.
            for (StreamFormat offeredStreamFormat : e.getNegotiatedStream().getFormats())
            {
                for (DataChannelRegistration offeredRegistration : getRegistrations(offeredStreamFormat.getEncodingName()))
                {
                    String offeredRegistrationEncodingParameters = offeredRegistration.getEncodingParameters();
                    if (offeredRegistration.getClockRate() == offeredStreamFormat.getClockRate() &&
                            (offeredRegistrationEncodingParameters == null ? offeredStreamFormat.getEncodingParameters() == null : offeredRegistrationEncodingParameters.equals(offeredStreamFormat.getEncodingParameters())))
                    {
                        offeredStreamFormats.add(offeredStreamFormat);
                        offeredRegistrations.add(offeredRegistration);
                    }
                }
            }

            // grab an ssrc map
            HashMap<String, String> dataChannelSsrcMap = new HashMap<String, String>();

            // get the data-channel media description
            SDPMessage remoteSdpMessage = SDPMessage.parse(e.getLink().getRemoteOfferAnswer().getSdpMessage());
            // The SDP parsed here is the remote peer's offer or answer. Its ssrc attributes name
            // the peer's channels by label.
            SDPMediaDescription dataChannelMediaDescription = getDataChannelMediaDescription(remoteSdpMessage);

            // get the ssrc for all the specified data channels
            if (dataChannelMediaDescription != null)
            {
                // loop through channel infos
                for (DataChannelInfo channelInfo : getChannelInfos())
                {
                    // reuse the received data media description as it may contain multiple ssrcs
                    long remoteSsrc = 0;
                    LongHolder remoteSsrcHolder = new LongHolder(remoteSsrc);
                    boolean remoteSsrcFound = tryGetSynchronizationSourceForLabel(channelInfo.getLabel(), dataChannelMediaDescription, remoteSsrcHolder);
                    remoteSsrc = remoteSsrcHolder.getValue();
                    if (remoteSsrcFound)
                    {
                        // Keys and values are decimal strings. A remote SSRC of 1234 for a channel
                        // whose local SSRC is 5678 maps "1234" to "5678". A channel whose label is
                        // absent from the remote SDP gets no entry, so frames for it are dropped.
                        HashMapExtensions.getItem(dataChannelSsrcMap).put(LongExtensions.toString(remoteSsrc), LongExtensions.toString(channelInfo.getSynchronizationSource()));
                    }
                    else
                    {
                        Log.warnFormat("Could not retrieve SSRC for data-channel '{0}' from media description:{1}{2}", 
                                new String[] { channelInfo.getLabel(), "\n", dataChannelMediaDescription.toString() });
                    }
                }
            }

            // set ssrc map
            LinkExtensions.setDataChannelSsrcMap(e.getLink(), dataChannelSsrcMap);

            // select exactly one registration if we have any
            if (ArrayListExtensions.getCount(offeredRegistrations) > 0)
            {
                // create a remote data-channel render provider (untyped)
                StreamFormat selectedStreamFormat = ArrayListExtensions.getItem(offeredStreamFormats).get(0);
                // Only the first matching pair drives the render provider, so the order of the
                // negotiated formats decides which registration renders.
                DataChannelRegistration selectedRegistration = ArrayListExtensions.getItem(offeredRegistrations).get(0);
                final RemoteDataChannelRenderProvider remoteDataChannelRender = new RemoteDataChannelRenderProvider(e.getLink(), e.getStream(), selectedStreamFormat, selectedRegistration);
                LinkExtensions.setRemoteDataChannelRenderProvider(e.getLink(), remoteDataChannelRender);

                // initialize the render provider
                try
                {
                    remoteDataChannelRender.initializeInternal(new DataChannelRenderInitializeArgs()
                    );
                }
                catch (Exception ex) 
                {
                    Log.error("Could not initialize remote data render provider.", ex);
                }

                // create and initialize each decoder
                final ArrayList<DataChannelCodec> decoders = new ArrayList<DataChannelCodec>();
                // Each matching pair gets its own decoder carrying that format's payload type. A
                // decoder that fails to create is logged and left out, so the capture provider may
                // receive fewer decoders than there are pairs, or none at all.
                for (int index = 0; index < ArrayListExtensions.getCount(offeredRegistrations); index++)
                {
                    Log.infoFormat("Creating data-channel decoder: {0}", new String[] { ArrayListExtensions.getItem(offeredRegistrations).get(index).getKey() });

                    try
                    {
                        DataChannelCodec decoder = ArrayListExtensions.getItem(offeredRegistrations).get(index).createCodec();
                        decoder.setPayloadType(ArrayListExtensions.getItem(offeredStreamFormats).get(index).getPayloadType());
                        decoders.add(decoder);
                    }
                    catch (Exception ex) 
                    {
                        Log.error(StringExtensions.format("Could not create data-channel decoder: {0}", ArrayListExtensions.getItem(offeredRegistrations).get(index).getKey()), ex);
                    }
                }

                // create and start a remote data-channel capture provider (untyped)
                final RemoteDataChannelCaptureProvider remoteDataChannelCapture = new RemoteDataChannelCaptureProvider(e.getLink(), decoders.toArray(new DataChannelCodec[0]), remoteDataChannelRender);
                LinkExtensions.setRemoteDataChannelCaptureProvider(e.getLink(), remoteDataChannelCapture);
                final DataChannelStream stream = this;
                // The frame handler resolves the receiving channel through the SSRC map stored
                // above, so that map must be set before capture starts.
                remoteDataChannelCapture.addOnFrame(new DoubleAction<DataChannelCaptureProvider, DataChannelBuffer>() { public void invoke(DataChannelCaptureProvider dataCapture, DataChannelBuffer dataBuffer) {
                    try {
                        stream.remoteDataCapture_OnFrame(dataCapture, dataBuffer);
                    } catch(Exception ex) {}
                }});
                try
                {
                    // A start failure is only logged. The providers stay attached to the link
                    // until link down clears them.
                    remoteDataChannelCapture.startInternal();
                }
                catch (Exception ex) 
                {
                    Log.error("Could not start remote data capture provider.", ex);
                }
            }
        }
    }

    /**
     * Registers an external codec for use during subsequent WebRTC links.
     * @param encodingName The name of the encoding.
     * @param createCodec A function that returns an instance of the codec (will be called whenever a link is created).
     */
    public static void registerCodec(String encodingName, EmptyFunction<DataChannelCodec> createCodec) throws Exception
    {
        registerCodec(encodingName, createCodec, false);
    }

    /**
     * Registers an external codec for use during subsequent WebRTC links.
     * @param encodingName The name of the encoding.
     * @param createCodec A function that returns an instance of the codec (will be called whenever a link is created).
     * @param preferred Should this codec be offered before others?
     */
    public static void registerCodec(String encodingName, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception
    {
        // When no clock rate is given, 90000 is used.
        registerCodec(encodingName, 90000, createCodec, preferred);
    }

    /**
     * Registers an external codec for use during subsequent WebRTC links.
     * @param encodingName The name of the encoding.
     * @param clockRate The frequency of the clock's generation, used for timestamping.
     * @param createCodec A function that returns an instance of the codec (will be called whenever a link is created).
     */
    public static void registerCodec(String encodingName, int clockRate, EmptyFunction<DataChannelCodec> createCodec) throws Exception
    {
        registerCodec(encodingName, clockRate, createCodec, false);
    }

    /**
     * Registers an external codec for use during subsequent WebRTC links.
     * @param encodingName The name of the encoding.
     * @param clockRate The frequency of the clock's generation, used for timestamping.
     * @param createCodec A function that returns an instance of the codec (will be called whenever a link is created).
     * @param preferred Should this codec be offered before others?
     */
    public static void registerCodec(String encodingName, int clockRate, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception
    {
        // When no static payload type is given, -1 is passed.
        registerCodec(encodingName, clockRate, -1, createCodec, preferred);
    }

    /**
     * Registers an external codec for use during subsequent WebRTC links.
     * @param encodingName The name of the encoding.
     * @param clockRate The frequency of the clock's generation, used for timestamping.
     * @param staticPayloadType The payload type.
     * @param createCodec A function that returns an instance of the codec (will be called whenever a link is created).
     */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<DataChannelCodec> createCodec) throws Exception
    {
        registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
    }

    /**
     * Registers an external codec for use during subsequent WebRTC links.
     * @param encodingName The name of the encoding.
     * @param clockRate The frequency of the clock's generation, used for timestamping.
     * @param staticPayloadType The payload type.
     * @param createCodec A function that returns an instance of the codec (will be called whenever a link is created).
     * @param preferred Should this codec be offered before others?
     */
    public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<DataChannelCodec> createCodec, boolean preferred) throws Exception
    {
        // Only an upper bound is checked on staticPayloadType, so negative values are accepted,
        // including the default -1 from the shorter overloads. Values 72 to 76 are refused because
        // the message reserves them for RTCP.
        if (encodingName == null)
        {
            throw new Exception("Encoding name cannot be null.");
        }

        if (clockRate < 0)
        {
            throw new Exception("Clock rate cannot be negative.");
        }

        if (staticPayloadType > 127)
        {
            throw new Exception("Static payload types cannot be greater than 127.");
        }

        if (staticPayloadType >= 72 && staticPayloadType <= 76)
        {
            throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
        }

        DataChannelRegistration registration = new DataChannelRegistration();
        registration.setEncodingName(encodingName);
        registration.setClockRate(clockRate);
        registration.setStaticPayloadType(staticPayloadType);
        registration.setCreateCodecCallback(createCodec);
        registration.setPreferred(preferred);            

        // A registration with the same key replaces the earlier one, after a warning. Existing
        // streams keep the formats they were built with.
        synchronized (_registrationsLock)
        {
            if (_registrations.containsKey(registration.getKey()))
            {
                Log.warnFormat("Overwriting existing data channel codec registration ({0}).", new String[] { registration.getKey() });
            }

            HashMapExtensions.getItem(_registrations).put(registration.getKey(), registration);
        }
    }

    /**
     * Frames are routed by SSRC. The remote SSRC is looked up as a decimal string, and the mapped
     * local SSRC picks the channel. Frames that arrive with no map, or with an unmapped SSRC, are
     * dropped.
     */
    private void remoteDataCapture_OnFrame(DataChannelCaptureProvider dataCapture, DataChannelBuffer dataBuffer) throws Exception
    {
        // get / check link
        HashMap<String, String> remoteSsrcMap = LinkExtensions.getDataChannelSsrcMap(((RemoteDataChannelCaptureProvider)dataCapture).getLink());
        if (remoteSsrcMap != null)
        {
            // try to get the corresponding local data-channel
            long remoteSsrc = dataBuffer.getSynchronizationSource();
            String localSsrcString = StringExtensions.empty;
            Holder<String> localSsrcStringHolder = new Holder<String>(localSsrcString);
            boolean localSsrcFound = HashMapExtensions.tryGetValue(remoteSsrcMap, LongExtensions.toString(remoteSsrc), localSsrcStringHolder);
            localSsrcString = localSsrcStringHolder.getValue();
            if (localSsrcFound)
            {
                long localSsrc = ParseAssistant.parseLong(localSsrcString);
                for (DataChannelInfo dataChannelInfo : getChannelInfos())
                {
                    // Only the first channel with this local SSRC receives the data. Later
                    // channels sharing that SSRC never do.
                    if (dataChannelInfo.getSynchronizationSource() == localSsrc)
                    {
                        dataChannelInfo.raiseOnReceive(((RemoteDataChannelCaptureProvider)dataCapture).getLink(), dataBuffer.getData());
                        break;
                    }
                }
            }
        }
    }

    private void setChannelInfos(DataChannelInfo[] value)
    {
        _channelInfos = value;
    }

    /**
     * Returns the SSRC of the first ssrc attribute whose label, mslabel, or first space-separated
     * msid token equals the given label. For example, msid "chat chat" yields "chat". Attributes
     * with an empty label are skipped. On a miss the holder is set to 0 and false is returned, so
     * callers must rely on the return value, not the holder.
     */
    private boolean tryGetSynchronizationSourceForLabel(String labelToMatch, SDPMediaDescription sdpMediaDescription, LongHolder ssrcHolder)
    {
        for (SDPAttribute sdpAttribute : sdpMediaDescription.getMediaAttributes())
        {
            SDPSSRCAttribute ssrcAttribute = (SDPSSRCAttribute) Global.tryCast(sdpAttribute, SDPSSRCAttribute.class);
            if (ssrcAttribute != null)
            {
                String localLabel = null;

                if ("label".equals(ssrcAttribute.getAttributeName()) ||
                        "mslabel".equals(ssrcAttribute.getAttributeName()))
                {
                    localLabel = ssrcAttribute.getAttributeValue();
                }
                else if ("msid".equals(ssrcAttribute.getAttributeName()))
                {
                    localLabel = StringExtensions.split(ssrcAttribute.getAttributeValue(), new char[] { ' '})[0];
                }

                if (!StringExtensions.isNullOrEmpty(localLabel))
                {
                    if (localLabel == null ? labelToMatch == null : localLabel.equals(labelToMatch))
                    {
                        ssrcHolder.setValue(ssrcAttribute.getSynchronizationSource());
                        return true;
                    }
                }
            }
        }

        ssrcHolder.setValue(0);
        return false;
    }
}
