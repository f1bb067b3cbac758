// Stand-in for the maker's core library (package fm.icelink): the kinds of media stream.
package fm.icelink;

public enum StreamType {
    Audio, Video, Application
}
