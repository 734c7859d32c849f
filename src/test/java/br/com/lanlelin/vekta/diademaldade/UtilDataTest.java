/*
 * Checks UtilData's date helpers with the JVM default time zone set to America/Sao_Paulo and
 * restored after each test. ISO timestamps from Parse are turned into epoch milliseconds or a
 * relative text such as "3 hr. ago", and other formats give 0 or an empty string. The Black Friday
 * check is compared with a window worked out here from the current local date.
 */
package br.com.lanlelin.vekta.diademaldade;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilDataTest {

    private static final long TRES_HORAS = 3 * 60 * 60 * 1000L;
    private TimeZone zonaOriginal;

    // The app's users are in Brasília time, as such a device would be.
    @Before
    public void usaHoraDeBrasilia() {
        // The default zone is JVM-wide, so it is saved and restored to keep it from leaking into
        // later tests.
        zonaOriginal = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
    }

    @After
    public void voltaAZona() {
        TimeZone.setDefault(zonaOriginal);
    }

    @Test
    public void leDatasDoParseOuDevolveZeroEVazio() {
        // The trailing Z is read as UTC whatever the default zone is.
        assertEquals(Instant.parse("2020-01-02T03:04:05.678Z").toEpochMilli(),
                UtilData.getDateLongFormat("2020-01-02T03:04:05.678Z"));
        assertEquals(0, UtilData.getDateLongFormat("02/01/2020"));
        assertEquals("", UtilData.getPrettyTime("ontem"));
    }

    @Test
    public void contaOTempoDesdeAPublicacao() {
        Date publicado = new Date(System.currentTimeMillis() - TRES_HORAS);
        // Formats the time the way the app expects Parse dates: UTC, with milliseconds and a
        // literal Z.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String parse = utc.format(publicado);
        assertEquals("3 hr. ago", UtilData.getTimeAgo(publicado));
        assertEquals("3 hr. ago", UtilData.getPrettyTime(parse));
    }

    @Test
    public void blackFridayVaiDe27As20hAte30DeNovembro() {
        LocalDateTime agora = LocalDateTime.now();
        // The window runs from 27 November 20:00, inclusive, up to 30 November 00:00:01,
        // exclusive, in local time, so the test holds on any day of the year.
        boolean dentro = !agora.isBefore(LocalDateTime.of(agora.getYear(), 11, 27, 20, 0))
                && agora.isBefore(LocalDateTime.of(agora.getYear(), 11, 30, 0, 0, 1));
        assertEquals(dentro, UtilData.isDateBlackFriday());
    }
}
