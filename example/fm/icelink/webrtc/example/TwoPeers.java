/*
 * Runs two conferences in one process from end to end. Each one gets audio through UserMedia and
 * is built with an audio stream and a "chat" data channel; alice then links to bob, and each sends
 * one text message over its own link. getLocalAudio turns the callback-based UserMedia.getMedia
 * into a blocking call by completing a CompletableFuture from whichever callback runs. After a
 * one-second wait, the play position of bob's output line is printed as a measure of the audio he
 * received; then the link is removed and both local streams are stopped.
 */
package fm.icelink.webrtc.example;

import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.Stream;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.DataChannelInfo;
import fm.icelink.webrtc.DataChannelReceiveArgs;
import fm.icelink.webrtc.DataChannelStream;
import fm.icelink.webrtc.GetMediaArgs;
import fm.icelink.webrtc.GetMediaFailureArgs;
import fm.icelink.webrtc.GetMediaSuccessArgs;
import fm.icelink.webrtc.LinkExtensions;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.UserMedia;

import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Two peers in one program: each gets its microphone, the two link, say hello over a data
 * channel and hear each other for a second.
 */
public class TwoPeers {

    /** Local audio from the default microphone. */
    static LocalMediaStream getLocalAudio() throws Exception {
        final CompletableFuture<LocalMediaStream> result = new CompletableFuture<LocalMediaStream>();
        GetMediaArgs args = new GetMediaArgs(true, false);
        args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() {
            public void invoke(GetMediaSuccessArgs e) {
                System.out.println("Got local audio from " + e.getAudioDeviceLabel());
                result.complete(e.getLocalStream());
            }
        });
        args.setOnFailure(new SingleAction<GetMediaFailureArgs>() {
            public void invoke(GetMediaFailureArgs e) {
                result.completeExceptionally(e.getException());
            }
        });
        UserMedia.getMedia(args);
        // get blocks until a callback has run. A failure comes out as an ExecutionException
        // wrapping the exception from the failure args, and main lets it propagate.
        return result.get();
    }

    /** A "chat" channel that prints what it receives. */
    static DataChannelInfo chat(final String name) throws Exception {
        // Both peers create their channel with the same label, "chat"; the name captured by the
        // handler only labels the printed line.
        DataChannelInfo channel = new DataChannelInfo("chat");
        channel.setOnReceive(new SingleAction<DataChannelReceiveArgs>() {
            public void invoke(DataChannelReceiveArgs e) {
                System.out.println(name + " received: " + e.getData());
            }
        });
        return channel;
    }

    /**
     * Both peers play on the sound card's speaker (here the stand-in's). Alice linked to bob, so
     * her streams came up first and bob's line is the second one opened.
     */
    static SourceDataLine bobSpeakerLine() {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals("Stand-in speaker")) {
                return (SourceDataLine) AudioSystem.getMixer(info).getSourceLines()[1];
            }
        }
        throw new IllegalStateException("No stand-in speaker");
    }

    public static void main(String[] args) throws Exception {
        LocalMediaStream aliceMedia = getLocalAudio();
        LocalMediaStream bobMedia = getLocalAudio();

        DataChannelInfo aliceChat = chat("alice");
        DataChannelInfo bobChat = chat("bob");
        Conference alice = new Conference("alice", new Stream[] {
                new AudioStream(aliceMedia), new DataChannelStream(aliceChat) });
        Conference bob = new Conference("bob", new Stream[] {
                new AudioStream(bobMedia), new DataChannelStream(bobChat) });

        Link aliceToBob = alice.link(bob);
        // bob does not link on his own: his side of the link is fetched by alice's id once
        // alice.link(bob) has returned.
        Link bobToAlice = bob.getLink("alice");

        // Each message goes out on the sender's own link, together with the sender's own channel
        // info.
        LinkExtensions.sendData(aliceToBob, aliceChat, "Hello Bob, this is Alice.");
        LinkExtensions.sendData(bobToAlice, bobChat, "Hi Alice, Bob here.");

        // Let them talk for a second, then see what bob's speaker played.
        Thread.sleep(1000);
        // getMicrosecondPosition divided by 1000 gives milliseconds, so a position of 1,000,000 µs
        // prints as 1000 ms.
        System.out.println("bob's speaker played " + bobSpeakerLine().getMicrosecondPosition() / 1000 + " ms of alice's audio");

        // Only alice unlinks, by bob's id. Both local media streams are stopped after the link is
        // gone.
        alice.unlink("bob");
        aliceMedia.stop();
        bobMedia.stop();
    }
}
