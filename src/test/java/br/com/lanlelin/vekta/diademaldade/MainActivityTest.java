/*
 * Robolectric tests that run MainActivity against a live Parse backend and set up and check its
 * data through the REST API. Before each test every Audio row is deleted, and each test then seeds
 * its own rows with novoAudio. abre opens the activity and waits until the background query has
 * built the adapter. The tests then build rows with getView, click their buttons and compare the
 * row text, the stored likes, the started intents and the backend state. esperar polls a condition
 * while draining the main looper so Parse callbacks can run, and after each test Parse is torn
 * down so the next test's App can initialise it again.
 */
package br.com.lanlelin.vekta.diademaldade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the app against the local backend (stubs/parse-server), which .ci/run starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The bytes uploaded as every audio's file, so a shared file can be checked byte for byte.
     */
    private static final byte[] SOM = "ID3 som de teste".getBytes(StandardCharsets.UTF_8);

    @Before
    public void apagaOsAudios() throws Exception {
        // keys=objectId fetches only the ids that the DELETE calls need.
        JSONArray audios = new JSONObject(rest("GET", "classes/Audio?keys=objectId&limit=1000", null, null))
                .getJSONArray("results");
        for (int i = 0; i < audios.length(); i++) {
            rest("DELETE", "classes/Audio/" + audios.getJSONObject(i).getString("objectId"), null, null);
        }
    }

    // Robolectric starts a new App, and so a new Parse.initialize, for every test of the one process.
    // Its command cache is dropped first: Robolectric grants no permission, so Parse left it unset.
    @After
    public void encerraOParse() throws Exception {
        Field fila = Parse.class.getDeclaredField("eventuallyQueue");
        fila.setAccessible(true);
        fila.set(null, null);
        // destroy is a private static method, so it is invoked with a null target.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    @Test
    public void mostraAprovadosEPendentes() throws Exception {
        // The arguments are aprovado, autor, likes, views and cat. The pending row has a blank
        // author, which should show as Anônimo.
        String aprovado = novoAudio(true, "Zé", 3, 7, 7);
        String pendente = novoAudio(false, " ", 0, 0, 2);
        MainActivity activity = abre();
        // Rows awaiting approval are listed too, not only approved ones.
        assertEquals(2, activity.lista.getAdapter().getCount());

        View linha = linha(activity, aprovado);
        assertEquals("::OUTROS", texto(linha, R.id.txtCatName));
        assertEquals("Zé", texto(linha, R.id.txtAutor));
        assertEquals("3", texto(linha, R.id.txtLikes));
        assertEquals("7", texto(linha, R.id.txtViews));
        assertEquals("0:05", texto(linha, R.id.txtDuration));

        linha = linha(activity, pendente);
        // A pending row shows the waiting label where the category would be.
        assertEquals("Aguardando aprovação", texto(linha, R.id.txtCatName));
        assertEquals("Anônimo", texto(linha, R.id.txtAutor));
    }

    @Test
    public void curteAprovadoUmaVezEOnline() throws Exception {
        // All three rows start at 4 likes, so each click ends at either 4 (refused) or 5
        // (counted).
        final String id = novoAudio(true, "Zé", 4, 0, 0);
        String pendente = novoAudio(false, "Zé", 4, 0, 0);
        String outro = novoAudio(true, "Zé", 4, 0, 0);
        MainActivity activity = abre();

        View linha = linha(activity, id);
        linha.findViewById(R.id.imgLikes).performClick();
        // The row count changes at once and the id is recorded locally, before the server has
        // saved anything.
        assertEquals("5", texto(linha, R.id.txtLikes));
        assertTrue(Util.isAudioLike(id));
        // The save to the backend is asynchronous, so the test polls the row until likes reaches
        // 5.
        esperar(() -> new JSONObject(rest("GET", "classes/Audio/" + id, null, null)).getInt("likes") == 5);
        // A second click on a row already liked leaves the count at 5.
        linha.findViewById(R.id.imgLikes).performClick();
        assertEquals("5", texto(linha, R.id.txtLikes));

        linha = linha(activity, pendente);
        linha.findViewById(R.id.imgLikes).performClick();
        assertEquals("4", texto(linha, R.id.txtLikes));
        assertFalse(Util.isAudioLike(pendente));

        // With no active network, a like on an approved row that has not been liked is refused as
        // well.
        ficaOffline(activity);
        linha = linha(activity, outro);
        linha.findViewById(R.id.imgLikes).performClick();
        assertEquals("4", texto(linha, R.id.txtLikes));
        assertFalse(Util.isAudioLike(outro));
    }

    @Test
    public void compartilhaAprovadoNoWhatsapp() throws Exception {
        String id = novoAudio(true, "Zé", 0, 0, 0);
        String pendente = novoAudio(false, "Zé", 0, 0, 0);
        String semArquivo = novoAudio(true, "Zé", 0, 0, 0);
        // This points audiofile at a name that was never uploaded, so downloading it fails.
        rest("PUT", "classes/Audio/" + semArquivo, "application/json",
                "{\"audiofile\":{\"__type\":\"File\",\"name\":\"ausente.mp3\"}}".getBytes(StandardCharsets.UTF_8));
        final MainActivity activity = abre();

        linha(activity, pendente).findViewById(R.id.imgShare).performClick();
        // A pending row does not start a download, so no progress dialog appears.
        assertFalse(activity.adapter.progress.isShowing());

        linha(activity, id).findViewById(R.id.imgShare).performClick();
        // The dialog shows at once while the download runs in the background, and it closes when
        // the download ends.
        assertTrue(activity.adapter.progress.isShowing());
        esperar(() -> !activity.adapter.progress.isShowing());
        // The share goes through a chooser that wraps a WhatsApp intent whose stream is share.mp3
        // in external storage, holding the uploaded bytes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent whatsapp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        File share = new File(Environment.getExternalStorageDirectory(), "share.mp3");
        assertEquals(Uri.fromFile(share), whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(SOM, Files.readAllBytes(share.toPath()));

        // Parse retries a failed download four times, over some 20 seconds, before it reports it.
        linha(activity, semArquivo).findViewById(R.id.imgShare).performClick();
        // esperar allows 1000 polls of at least 50 ms each, which covers the retry window.
        esperar(() -> !activity.adapter.progress.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erro ao tentar compartilhar audio: "));

        ficaOffline(activity);
        linha(activity, id).findViewById(R.id.imgShare).performClick();
        // When offline, sharing starts nothing, not even the dialog.
        assertFalse(activity.adapter.progress.isShowing());
    }

    @Test
    public void ordenaPelaEscolhaEGuardaParaAProximaAbertura() throws Exception {
        // The values are likes and then views: antigo 9 and 1, escutado 1 and 9, recente 5 and 5.
        // The rows are created in this order, so recente is the newest.
        String antigo = novoAudio(true, "Zé", 9, 1, 0);
        String escutado = novoAudio(true, "Zé", 1, 9, 0);
        String recente = novoAudio(true, "Zé", 5, 5, 0);
        MainActivity activity = abre();
        // With no stored choice the list opens newest first.
        assertEquals(Arrays.asList(recente, escutado, antigo), ids(activity));

        // A one-element array lets the anonymous observer increment the count.
        final int[] avisos = {0};
        activity.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                avisos[0]++;
            }
        });
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Item 1 sorts by likes, 9, 5 and then 1, which gives antigo, recente, escutado.
        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals(Arrays.asList(antigo, recente, escutado), ids(activity));
        // Item 2 sorts by plays, 9, 5 and then 1, which gives escutado, recente, antigo.
        activity.onOptionsItemSelected(menu.getItem(2));
        assertEquals(Arrays.asList(escutado, recente, antigo), ids(activity));
        assertEquals(2, avisos[0]);

        // A fresh activity reads the stored choice 2 and opens in plays order.
        assertEquals(Arrays.asList(escutado, recente, antigo), ids(abre()));
    }

    private interface Condicao {
        boolean vale() throws Exception;
    }

    // Parse answers on its own threads and hands the result to the main looper, which the test runs.
    private static void esperar(Condicao condicao) throws Exception {
        // The condition is checked before any wait, so one that is already true returns at once.
        // Otherwise it fails after 1000 tries, about 50 seconds.
        for (int i = 0; !condicao.vale(); i++) {
            assertTrue("tempo esgotado", i < 1000);
            Thread.sleep(50);
            // idle runs the tasks queued on the main thread, such as Parse callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MainActivity abre() throws Exception {
        // setup takes the activity through its start-up lifecycle. adapter is only set on a
        // successful query, so a failing one ends in the timeout.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar(() -> activity.adapter != null);
        return activity;
    }

    private static void ficaOffline(MainActivity activity) {
        // With no active network info, isOnline returns false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static List<String> ids(MainActivity activity) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            ids.add(((ParseObject) activity.adapter.getItem(i)).getObjectId());
        }
        return ids;
    }

    private static View linha(MainActivity activity, String id) {
        // A null convertView makes the adapter build a fresh row for that position.
        return activity.adapter.getView(ids(activity).indexOf(id), null, activity.lista);
    }

    private static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    private static String novoAudio(boolean aprovado, String autor, int likes, int views, int cat) throws Exception {
        // The file is uploaded first, and the name the server returns is what the row's File
        // pointer refers to.
        String arquivo = new JSONObject(rest("POST", "files/som.mp3", "audio/mpeg", SOM)).getString("name");
        JSONObject audio = new JSONObject().put("aprovado", aprovado).put("autor", autor).put("likes", likes)
                .put("views", views).put("cat", cat).put("duration", "0:05")
                .put("audiofile", new JSONObject().put("__type", "File").put("name", arquivo));
        return new JSONObject(rest("POST", "classes/Audio", "application/json",
                audio.toString().getBytes(StandardCharsets.UTF_8))).getString("objectId");
    }

    // Rows are added and removed with the master key of stubs/parse-server, as its README shows.
    private static String rest(String method, String path, String type, byte[] body) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(app.getString(R.string.parse_server_url) + path))
                .header("X-Parse-Application-Id", app.getString(R.string.parse_app_id))
                .header("X-Parse-Master-Key", "diademaldade-master")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        // The body is returned as a string whatever the status code, and callers read it as JSON.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
