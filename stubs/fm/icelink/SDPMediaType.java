// Stand-in for the maker's core library (package fm.icelink): SDP media-type names.
package fm.icelink;

public class SDPMediaType {
    public static String getApplication() {
        return "application";
    }
}
