package jp.co.zenledex.host;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import jp.co.zenledex.bisque.lib.BQJNIHelper;
import jp.co.zenledex.bisque.lib.payment.BQBillingRepository;
import kotlinx.coroutines.GlobalScope;

/**
 * Stands for the game's activity, the library's host: it starts the library as a game does once
 * its native library is loaded. It runs under Robolectric, Android's stand-in here, with the Play
 * store's stand-in in place of the store and the GL view's stand-in in place of the engine's.
 */
public class HostActivity extends AppCompatActivity {
    public PlayStore store;
    public GLView glView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);

        // The game's own Firebase project. Crashlytics hands uncaught exceptions on to the default
        // handler, so there must be one.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        }
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("1:123456789012:android:0123456789abcdef")
                    .setApiKey("AIzaSyA-bisque-host-example-key-0000000")
                    .setProjectId("bisque-host-example")
                    .build());
        }
        // The engine's GL view, whose GL thread runs the events that native code queues.
        glView = new GLView(this);
        BQJNIHelper.initialize(this, glView);

        // The store's stand-in in place of the Play store client, with the game's catalog.
        BQBillingRepository repository = BQBillingRepository.Companion.getInstance(getApplication(), GlobalScope.INSTANCE);
        store = new PlayStore(repository);
        try {
            store.addProduct("gem100", "100 Gems", 120000000L, "JPY", "¥120");
            store.addProduct("gem1200", "1200 Gems", 1200000000L, "JPY", "¥1,200");
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        repository.billingClient = store;
        store.startConnection(repository);
    }
}
