/*
 * Checks Util's SharedPreferences-backed records on a plain Application: the lists of liked and
 * played audio ids, the last sort choice and the approver flag. Util.settings is set before each
 * test, and each test starts with no stored values. It checks that adding an id twice keeps one
 * entry, that likes and views are separate lists, and the defaults of -1 and false.
 */
package br.com.lanlelin.vekta.diademaldade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

    @Before
    public void abrePreferencias() {
        Util.settings = RuntimeEnvironment.getApplication().getSharedPreferences(Util.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void guardaCadaCurtidaUmaVez() {
        assertFalse(Util.isAudioLike("a1"));
        Util.addAudioLike("a1");
        // The repeated add is ignored, and the list keeps insertion order, so it reads a1, b2.
        Util.addAudioLike("a1");
        Util.addAudioLike("b2");
        assertTrue(Util.isAudioLike("a1"));
        assertEquals(Arrays.asList("a1", "b2"), Util.getList("LIST_LIKES"));
        // A like does not mark the audio as played.
        assertFalse(Util.isAudioView("a1"));
    }

    @Test
    public void guardaCadaAudioEscutadoUmaVez() {
        assertFalse(Util.isAudioView("a1"));
        Util.addAudioView("a1");
        Util.addAudioView("a1");
        assertTrue(Util.isAudioView("a1"));
        assertEquals(Arrays.asList("a1"), Util.getList("LIST_VIEWS"));
        assertFalse(Util.isAudioLike("a1"));
    }

    @Test
    public void lembraAUltimaEscolhaEOAprovador() {
        // -1 means no choice has been stored yet.
        assertEquals(-1, Util.getPrefsLastChoice());
        Util.putPrefsLastChoice(2);
        assertEquals(2, Util.getPrefsLastChoice());

        assertFalse(Util.isAprovador());
        Util.setBooleanAprovador();
        assertTrue(Util.isAprovador());
    }
}
