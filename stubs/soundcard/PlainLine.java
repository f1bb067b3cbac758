// Stands in for a sound card (these machines have none): what the stand-in's lines and mixers
// leave plain, no controls and no listeners.
package soundcard;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

abstract class PlainLine implements Line {
    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }

    /**
     * Listeners are ignored, so unlike real Java Sound lines these never send any LineEvent.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
}
