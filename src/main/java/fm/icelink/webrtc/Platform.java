/*
 * Answers whether the code runs on Android from a flag computed once at class load: detectAndroid
 * checks the VM name, then falls back to probing android.os.Build by reflection.
 */
package fm.icelink.webrtc;

/**
 * Detects the runtime platform.
 */
public class Platform
{
    /**
     * Computed once, when the class loads.
     */
    private static final boolean _isAndroid = detectAndroid();

    /**
     * Gets whether the code runs on Android (or under an Android simulation such as Robolectric).
     */
    public static boolean isAndroid()
    {
        // No detection happens here; repeated calls just read the stored flag.
        return _isAndroid;
    }

    /**
     * Devices report the VM as "Dalvik". Elsewhere, android.os.Build is probed: on a desktop JVM
     * its static initializer fails (or the class is absent), while a simulated Android runtime
     * gives a fingerprint.
     */
    private static boolean detectAndroid()
    {
        String vmName = System.getProperty("java.vm.name");
        // The property may be absent, hence the null check; the VM name alone settles devices
        // without touching Android classes.
        if (vmName != null && (vmName.startsWith("Dalvik") || vmName.equals("ART")))
        {
            return true;
        }

        try
        {
            // Reflection, so the value is read at run time and the class need not be present.
            Class<?> build = Class.forName("android.os.Build");
            // FINGERPRINT is static, so get takes null; a null fingerprint counts as not Android.
            return build.getField("FINGERPRINT").get(null) != null;
        }
        catch (Throwable t)
        {
            // Catching Throwable also covers errors such as NoClassDefFoundError or
            // ExceptionInInitializerError, not only exceptions; any failure means not Android.
            return false;
        }
    }
}
