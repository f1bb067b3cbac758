// Stand-in for the maker's core library (package fm.icelink): details of an exception nobody caught.
package fm.icelink;

public class UnhandledExceptionArgs {
    private Exception _exception;
    private boolean _handled;

    public UnhandledExceptionArgs() {
    }

    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }

    public boolean getHandled() {
        return _handled;
    }

    public void setHandled(boolean value) {
        _handled = value;
    }
}
