package br.com.lanlelin.vekta.diademaldade;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises Parse once per process, from the backend settings in res/values.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any activity builds a Parse query; the id, key and server URL all come
        // from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
