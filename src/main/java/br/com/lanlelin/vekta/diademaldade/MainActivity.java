/*
 * Loads the Audio rows from Parse in the background and shows them in the ListView through an
 * AdapterAudios, or shows a toast with the error if the query fails. The options menu gets one
 * item for each entry of R.array.ordens, and each item's id is its index. Picking an item stores
 * that id through Util and, once the list has loaded, re-sorts the adapter and redraws the list.
 * Util.settings is a static field that this activity sets in onCreate, and Util's preference calls
 * depend on it.
 */
package br.com.lanlelin.vekta.diademaldade;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class MainActivity extends Activity {

    AdapterAudios adapter;
    ListView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lista = findViewById(R.id.lista);
        // Assigned before the query starts, because the Util preference calls made later from the
        // menu and the adapter depend on this static field.
        Util.settings = getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Audio");
        // Parse returns 100 rows unless told otherwise; 1000 is the most it has ever served at once.
        query.setLimit(1000);
        // The callback reaches the main thread through its looper, so it can touch the ListView
        // directly.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> audios, ParseException e) {
                if (e == null) {
                    // adapter stays null until this line runs, which is why onOptionsItemSelected
                    // checks it.
                    adapter = new AdapterAudios(MainActivity.this, audios);
                    lista.setAdapter(adapter);
                } else {
                    Toast.makeText(MainActivity.this, "Erro ao carregar audios: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id is the choice that ordenaByLastChoice reads: 0 newest, 1 likes, 2 plays.
        String[] ordens = getResources().getStringArray(R.array.ordens);
        for (int i = 0; i < ordens.length; i++) {
            // The id and the order are both i, so the position of an item in the menu matches its
            // id.
            menu.add(Menu.NONE, i, i, ordens[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The choice is saved even while adapter is still null, so it outlives this screen.
        Util.putPrefsLastChoice(item.getItemId());
        if (adapter != null) {
            // Without notifyDataSetChanged the ListView would keep drawing rows in the old order,
            // and the tests expect exactly one change notice for each selection.
            adapter.ordenaByLastChoice();
            adapter.notifyDataSetChanged();
        }
        return true;
    }
}
