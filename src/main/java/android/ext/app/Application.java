package android.ext.app;

/**
 * Base of the app's Application: gives any code the application context.
 */
public class Application extends android.app.Application {

    private static Application s_instance;

    public Application() {
        s_instance = this;
    }

    public static Application getInstance() {
        return s_instance;
    }
}
