/*
 * Fills the table with three hand-made rows and checks, through the activity's menu and dialogs,
 * the details screen, saving of edits, deletion, the Home button and the full map. Rows A, B and C
 * get rowids 1 to 3 and cover the cases the screens branch on. A has readings and a GPS fix, B has
 * NULL readings and latitude 0, and C has no coordinates. Helpers read the database directly, and
 * ekran() idles the main looper so pending fragment transactions finish before the container is
 * read.
 */
package com.belsato.miernikhalasu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wyniki otwierane z menu MainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class WynikiTest {

    MainActivity aktywnosc;

    @Before
    public void uruchom() {
        new File(MainActivity.BAZA).delete();
        aktywnosc = Robolectric.buildActivity(MainActivity.class).setup().get();
        dodaj("A", 62, 185, "52,53,", 52.2);
        dodaj("B", 45, 60, null, 0.0);
        dodaj("C", 81, 1, "60,", null);
    }

    private void dodaj(String nazwa, int srednia, int czas, String wyniki, Double gpsX) {
        SQLiteDatabase myDB = SQLiteDatabase.openDatabase(MainActivity.BAZA, null, SQLiteDatabase.OPEN_READWRITE);
        // Values follow the table's column order: nazwa, minimum 40, maksimum 70, srednia, czas,
        // data, wyniki, notatki, GPS_X, and GPS_Y 21.0 only when GPS_X is given.
        myDB.execSQL("INSERT INTO pomiar VALUES (?,?,?,?,?,?,?,?,?,?)", new Object[]{nazwa, 40, 70, srednia, czas,
                "01.12.2026 10:00", wyniki, "notatka " + nazwa, gpsX, gpsX == null ? null : 21.0});
        myDB.close();
    }

    private String[] wiersz(int rowid) {
        SQLiteDatabase myDB = SQLiteDatabase.openDatabase(MainActivity.BAZA, null, SQLiteDatabase.OPEN_READONLY);
        // The subquery repeats the total row count in every result row, so one read gives name,
        // notes and count.
        Cursor kursor = myDB.rawQuery("SELECT nazwa, notatki, (SELECT count(*) FROM pomiar) FROM pomiar WHERE rowid = ?",
                new String[]{"" + rowid});
        kursor.moveToFirst();
        String[] w = {kursor.getString(0), kursor.getString(1), kursor.getString(2)};
        kursor.close();
        myDB.close();
        return w;
    }

    private Fragment ekran() {
        shadowOf(getMainLooper()).idle();
        return aktywnosc.getSupportFragmentManager().findFragmentById(R.id.kontener);
    }

    private String tekst(int id) {
        return ((TextView) aktywnosc.findViewById(id)).getText().toString();
    }

    private List<Marker> pinezki(MapView mapaWidok) {
        List<Marker> pinezki = new ArrayList<>();
        for (Overlay o : mapaWidok.getOverlays())
            if (o instanceof Marker)
                pinezki.add((Marker) o);
        return pinezki;
    }

    private SzczegolyWyniku otworz(int pozycja) {
        // Dialog position p opens the row with rowid p + 1.
        shadowOf(aktywnosc).clickMenuItem(R.id.wyniki);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pozycja);
        return (SzczegolyWyniku) ekran();
    }

    @Test
    public void szczegolyPokazujaWybranyWiersz() {
        otworz(0);
        assertEquals("A", tekst(R.id.pole_szczegoly_Nazwa));
        // 185 s splits into 3 min 5 s.
        assertEquals("Czas: 3min 5s", tekst(R.id.pole_szczegoly_Czas));
        assertEquals("01.12.2026 10:00", tekst(R.id.pole_szczegoly_Data));
        assertEquals("notatka A", tekst(R.id.pole_szczegoly_notatki));
        assertEquals("Maksimum: 70 dB\nŚrednia: 62 dB\nMinimum: 40 dB", tekst(R.id.pole_szczegoly_Wyniki).trim());
        List<Marker> pinezki = pinezki((MapView) aktywnosc.findViewById(R.id.map_Szczegol));
        assertEquals(1, pinezki.size());
        // Average 62 falls in the 60–64 colour band that tints the pin.
        int kolor = aktywnosc.getColor(R.color.skala_60_64);
        assertEquals(new PorterDuffColorFilter(kolor, PorterDuff.Mode.SRC_IN), pinezki.get(0).getIcon().getColorFilter());
        // Points step 0.1 along x, one per 100 ms reading, so "52,53," becomes (0, 52) and (0.1,
        // 53).
        Iterator<DataPoint> punkty = ((GraphView) aktywnosc.findViewById(R.id.wykres)).getSeries().get(0).getValues(0, 1);
        DataPoint p = punkty.next();
        assertEquals(0, p.getX(), 1e-9);
        assertEquals(52, p.getY(), 1e-9);
        p = punkty.next();
        assertEquals(0.1, p.getX(), 1e-9);
        assertEquals(53, p.getY(), 1e-9);
        assertFalse(punkty.hasNext());

        // 60 s zostaje w sekundach, szerokość 0 to brak pinezki, NULL w wynikach to brak wykresu
        aktywnosc.onBackPressed();
        otworz(1);
        assertEquals("Czas: 60s", tekst(R.id.pole_szczegoly_Czas));
        assertTrue(pinezki((MapView) aktywnosc.findViewById(R.id.map_Szczegol)).isEmpty());
        assertEquals(0, aktywnosc.findViewById(R.id.wykres).getLayoutParams().height);
    }

    @Test
    public void zmianyNazwyINotatekZapisujaSiePoWyjsciu() {
        otworz(0);
        ((TextView) aktywnosc.findViewById(R.id.pole_szczegoly_Nazwa)).setText("Park");
        ((TextView) aktywnosc.findViewById(R.id.pole_szczegoly_notatki)).setText("Głośno");
        // The edits reach the database only when the details screen is left.
        aktywnosc.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Row 1 is A, opened at position 0.
        assertEquals("Park", wiersz(1)[0]);
        assertEquals("Głośno", wiersz(1)[1]);
    }

    @Test
    public void usuwaniePoPytaniu() {
        otworz(1);
        shadowOf(aktywnosc).clickMenuItem(R.id.usun_szczegoly);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(ekran() instanceof SzczegolyWyniku);
        // Cancelling keeps all three rows.
        assertEquals("3", wiersz(2)[2]);

        shadowOf(aktywnosc).clickMenuItem(R.id.usun_szczegoly);
        AlertDialog pytanie = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Czy na pewno usunąć ten wynik?", shadowOf(pytanie).getMessage().toString());
        pytanie.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes row 2 and returns to Pomiar.
        assertTrue(ekran() instanceof Pomiar);
        // Następny wiersz dostaje zwolniony rowid i zachowuje swoją nazwę i notatki
        assertEquals("2", wiersz(2)[2]);
        assertEquals("C", wiersz(2)[0]);
        assertEquals("notatka C", wiersz(2)[1]);
    }

    @Test
    public void homeWracaZeSzczegolow() {
        otworz(0);
        // Home, enabled as Up in onCreate, leaves the details for Pomiar.
        shadowOf(aktywnosc).clickMenuItem(android.R.id.home);
        assertTrue(ekran() instanceof Pomiar);
    }

    @Test
    public void mapaMaPinezkeDlaKazdegoWierszaZGps() {
        shadowOf(aktywnosc).clickMenuItem(R.id.mapa);
        List<Marker> pinezki = pinezki(((mapa) ekran()).mapaFull);
        // B is pinned here despite latitude 0, unlike on the details map; only C, with NULL
        // coordinates, has no pin.
        assertEquals(2, pinezki.size());
        assertEquals("A", pinezki.get(0).getTitle());
        assertEquals("B", pinezki.get(1).getTitle());
    }
}
