package android.ext.os;

/**
 * Debug switch for android.os.StrictMode: policy 0 detects everything and logs it, any other
 * value turns detection off.
 */
public class StrictMode {

    public static void setPolicy(int policy) {
        if (policy == 0) {
            android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        } else {
            android.os.StrictMode.setThreadPolicy(android.os.StrictMode.ThreadPolicy.LAX);
            android.os.StrictMode.setVmPolicy(android.os.StrictMode.VmPolicy.LAX);
        }
    }
}
