/*
 * Abstract stream base that always passes EncryptionMode.Default to Stream and then records
 * whether DTLS should be offered.
 */
package fm.icelink.webrtc;

import fm.icelink.EncryptionMode;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamType;

public abstract class BaseStream extends Stream
{
	public BaseStream(StreamType streamType, StreamFormat[] formats, boolean offerDtls) throws Exception
	{
		super(streamType, formats, EncryptionMode.Default);
		super.setOfferDtls(offerDtls);
	}
}
