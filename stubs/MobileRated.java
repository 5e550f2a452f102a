import javax.microedition.midlet.MIDlet;

// MobileRated: a stand-in for the third-party ad and rating library, which can't be had here.
// It shows no ads and leaves starting and destroying to the MIDlet.
public class MobileRated {
    private static MIDlet started;  // the MIDlet seen so far

    // 0 the first time a MIDlet starts, 2 when it starts again after a pause
    public static int mr_startApp(MIDlet midlet) {
        if (midlet == started) return 2;
        started = midlet;
        return 0;
    }

    public static boolean mr_destroyApp(boolean unconditional) {
        return false;
    }

    public static boolean mr_notifyDestroyed() {
        return false;
    }
}
