/*
 * Declares an empty class extending Dynamic that adds no members or behavior of its own.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

public class CaptureProvider extends Dynamic
{
}
