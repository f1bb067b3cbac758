// Stand-in for the maker's core library (package fm.icelink): how a stream is encrypted.
package fm.icelink;

public enum EncryptionMode {
    Default
}
