package android.ext.net;

/**
 * User messages for network failures. Code 3 means there is no connection.
 */
public class NetworkError {

    public static String getLocalizedMessage(int code) {
        switch (code) {
        case 3:
            return "No network connection";
        default:
            return "Network error (" + code + ")";
        }
    }
}
