/*
 * Runs the real MainActivity under Robolectric and drives Start through its views while the main
 * looper is paused. It checks the saved row, the recording file, recorder failures, the time
 * pickers and the loudness formula. Amplitudes come from ZastepczaNagrywarka's queue, which each
 * test fills before measuring. Time is advanced with idleFor, so the 100 ms readings run without
 * real waiting. Each test starts from a deleted database file, which onCreate recreates empty.
 */
package com.belsato.miernikhalasu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.time.Duration;

/**
 * Pomiar od startu aplikacji do zapisanego wiersza
 */
@RunWith(RobolectricTestRunner.class)
public class PomiarTest {

    MainActivity aktywnosc;

    @Before
    public void uruchom() {
        new File(MainActivity.BAZA).delete();
        aktywnosc = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void zmierz(int sekundy) {
        // The minimum is lowered before the value, since the picker will not take 0 minutes while
        // its minimum is 1.
        Pomiar.minuty.setMinValue(0);
        Pomiar.minuty.setValue(0);
        Pomiar.sekundy.setValue(sekundy);
        aktywnosc.findViewById(R.id.start).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        aktywnosc.findViewById(R.id.start).performClick(); // drugi Start w trakcie nic nie zaczyna
        // sekundy + 1 seconds covers all 10 * sekundy readings, the last about 2000 ms in for 2 s,
        // plus a margin, so the row is saved when this returns.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(sekundy + 1));
    }

    private Cursor wiersze() {
        SQLiteDatabase myDB = SQLiteDatabase.openDatabase(MainActivity.BAZA, null, SQLiteDatabase.OPEN_READONLY);
        return myDB.rawQuery("SELECT * FROM pomiar ORDER BY rowid", null);
    }

    @Test
    public void pomiarZapisujeWierszZOdczytami() {
        for (int i = 1; i <= 20; i++)
            ZastepczaNagrywarka.podajAmplitudy(i % 2 == 0 ? 20000 : 300 * i);
        Location miejsce = new Location(LocationManager.GPS_PROVIDER);
        miejsce.setLatitude(52.23);
        miejsce.setLongitude(21.01);
        shadowOf((LocationManager) aktywnosc.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, miejsce);

        zmierz(2);

        Cursor kursor = wiersze();
        assertEquals(1, kursor.getCount());
        kursor.moveToFirst();
        // Column 6 is wyniki; the trailing comma leaves no empty element after split, so 20
        // readings give length 20.
        String[] odczyty = kursor.getString(6).split(",");
        assertEquals(20, odczyty.length);
        assertTrue(kursor.getString(6).endsWith(","));
        // Recomputes min, max and average by MainActivity's rule, skipping zeros and dividing as
        // integers, to compare with columns 1 to 3.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, suma = 0, ile = 0;
        for (String o : odczyty) {
            int db = Integer.parseInt(o);
            if (db != 0) {
                min = Math.min(min, db);
                max = Math.max(max, db);
                suma += db;
                ile++;
            }
        }
        assertTrue(min < max);
        assertEquals(min, kursor.getInt(1));
        assertEquals(max, kursor.getInt(2));
        assertEquals(suma / ile, kursor.getInt(3));
        assertEquals(2, kursor.getInt(4));
        assertEquals(52.23, kursor.getDouble(8), 1e-9);
        assertEquals(21.01, kursor.getDouble(9), 1e-9);
        // Po pomiarze widać szczegóły nowego wiersza
        assertEquals(kursor.getString(0), ((TextView) aktywnosc.findViewById(R.id.pole_szczegoly_Nazwa)).getText().toString());
        kursor.close();

        // Back leaves the details screen for Pomiar, whose Start button zmierz clicks again.
        aktywnosc.getSupportFragmentManager().popBackStack();
        shadowOf(getMainLooper()).idle();
        zmierz(1);
        kursor = wiersze();
        assertEquals(2, kursor.getCount());
        kursor.moveToLast();
        // The queue was used up by the first run, yet the 1 s run still stores exactly 10
        // readings.
        assertEquals(10, kursor.getString(6).split(",").length);
        kursor.close();
    }

    @Test
    public void nagranieZostajeJakoNazwanyPlik() {
        ((CheckBox) aktywnosc.findViewById(R.id.nagraj)).setChecked(true);
        zmierz(1);
        Cursor kursor = wiersze();
        kursor.moveToFirst();
        String nazwa = kursor.getString(0);
        kursor.close();
        // The name doubles as the recording's file name, so it must hold no ':' or '/'.
        assertFalse(nazwa.contains(":") || nazwa.contains("/"));
        String pomiary = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pomiary";
        File plik = new File(pomiary, nazwa + ".3gp");
        assertTrue(plik.exists());
        assertFalse(new File(pomiary, "temp.3gp").exists());
        assertEquals(plik.getPath(), ShadowToast.getTextOfLatestToast());

        // Drugie nagranie pod tą samą nazwą dostaje " (1)"
        aktywnosc.miernik.start(true);
        // Waiting 100 ms puts stop past the 20 ms the recorder needs before it can stop.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        aktywnosc.miernik.stop();
        // The plain name is already taken by the first file, so zmiennazwe returns the suffixed
        // path.
        assertEquals(new File(pomiary, nazwa + " (1).3gp").getPath(), aktywnosc.miernik.zmiennazwe(nazwa));
    }

    @Test
    public void nieudanyStartIStopZwalniajaNagrywarke() throws Exception {
        // Pamięć niedostępna: zamiast folderu Pomiary leży plik, więc prepare() zgłasza IOException
        File pomiary = new File(Environment.getExternalStorageDirectory(), "Pomiary");
        assertTrue(pomiary.createNewFile());
        ((CheckBox) aktywnosc.findViewById(R.id.nagraj)).setChecked(true);
        aktywnosc.findViewById(R.id.start).performClick();
        // 200 s is longer than the default 3 min duration, so any measurement that had started
        // would have saved a row by now; none does.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals(aktywnosc.getString(R.string.blad_nagrywarki), ShadowToast.getTextOfLatestToast());
        assertNull(aktywnosc.miernik.nagrywarka);
        Cursor kursor = wiersze();
        assertEquals(0, kursor.getCount());
        kursor.close();

        // Po zwolnieniu pamięci kolejny pomiar buduje nową nagrywarkę
        pomiary.delete();
        zmierz(1);
        kursor = wiersze();
        assertEquals(1, kursor.getCount());
        kursor.close();

        // Stop tuż po starcie (bez danych) też zwalnia nagrywarkę
        aktywnosc.miernik.start(false);
        aktywnosc.miernik.stop();
        assertNull(aktywnosc.miernik.nagrywarka);
    }

    @Test
    public void pickeryCzasuNieDopuszczajaZeraIWibruja() {
        NumberPicker minuty = aktywnosc.findViewById(R.id.pobieraczMinut);
        NumberPicker sekundy = aktywnosc.findViewById(R.id.pobieraczSekund);
        ShadowVibrator wibracje = shadowOf((Vibrator) aktywnosc.getSystemService(Context.VIBRATOR_SERVICE));
        // Defaults are 3:00, and while seconds are 0 the minutes picker starts at 1.
        assertEquals(3, minuty.getValue());
        assertEquals(0, sekundy.getValue());
        assertEquals(1, minuty.getMinValue());

        // Po odejściu od 0 s minuty mogą spaść do 0
        sekundy.setValue(30);
        // setValue does not call the listener, so the test invokes it by hand with the old and new
        // values.
        shadowOf(sekundy).getOnValueChangeListener().onValueChange(sekundy, 0, 30);
        assertEquals(0, minuty.getMinValue());
        // Each change vibrates for 10 ms.
        assertEquals(10, wibracje.getMilliseconds());
        minuty.setValue(0);

        // Powrót do 0 s przy 0 min podnosi minuty do 1: 0:00 jest nieosiągalne
        sekundy.setValue(0);
        shadowOf(sekundy).getOnValueChangeListener().onValueChange(sekundy, 30, 0);
        assertEquals(1, minuty.getValue());

        // reset clears the recorded vibration so the minutes change is checked on its own.
        ShadowVibrator.reset();
        minuty.setValue(2);
        shadowOf(minuty).getOnValueChangeListener().onValueChange(minuty, 1, 2);
        assertEquals(10, wibracje.getMilliseconds());
    }

    @Test
    public void glosnoscWygladzaIPodajeDecybele() {
        MierzenieDB miernik = new MierzenieDB();
        // Bez nagrywarki amplituda to 0; wygładzona wartość spada do zera i wynik to 0, nie -∞
        for (int i = 0; i < 2000; i++)
            miernik.glosnosc();
        assertEquals(0, miernik.glosnosc());
        // 60% z 16384 po zerze daje 9830.4, czyli -10 dB względem 32768
        ZastepczaNagrywarka.podajAmplitudy(16384);
        miernik.start(false);
        // 20·log10(9830.4 / 32768) = 20·log10(0.3) ≈ -10.46, returned as -10.
        assertEquals(-10, miernik.glosnosc());
        // 100 ms passes before stop so the recorder's 20 ms minimum is met.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        miernik.stop();
    }
}
