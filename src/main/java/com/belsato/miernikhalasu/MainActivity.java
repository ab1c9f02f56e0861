/*
 * Sets up the SQLite table of measurements, shows the Pomiar fragment, and on Start samples
 * loudness from MierzenieDB ten times a second for the chosen duration, then stores one row and
 * opens its details. The activity and its menu share one database file at BAZA and one fragment
 * container, R.id.kontener, whose screens replace each other on the back stack. A measurement runs
 * through startPomiaru and then zapiszPomiar. zapiszPomiar stops the recorder before renaming its
 * file and inserting the row. The trwa flag keeps a second Start from overlapping a running
 * measurement.
 */
package com.belsato.miernikhalasu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ekran startowy: zakłada bazę, pokazuje Pomiar, prowadzi pomiar, otwiera wyniki i mapę
 */
public class MainActivity extends FragmentActivity {

    /**
     * Every method opens its own connection to this file and closes it before returning, so no
     * handle is held between calls.
     */
    static final String BAZA = "/data/data/com.belsato.miernikhalasu/databases/dane.db";

    // Miernik, którego mHandler odmierza odczyty
    final MierzenieDB miernik = new MierzenieDB();
    boolean trwa = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Utwórz bazę; kolumny w kolejności, w jakiej czytają je SzczegolyWyniku i mapa
        new File(BAZA).getParentFile().mkdirs();
        // mkdirs comes first because openOrCreateDatabase makes the file but not a missing
        // databases folder.
        SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(BAZA, null);
        myDB.execSQL("CREATE TABLE IF NOT EXISTS pomiar (nazwa TEXT, minimum INTEGER, maksimum INTEGER, srednia INTEGER,"
                + " czas INTEGER, data TEXT, wyniki TEXT, notatki TEXT, GPS_X REAL, GPS_Y REAL)");
        myDB.close();

        // Refusals are handled further on: without a recorder Start ends with a toast, and without
        // location permission the row gets no coordinates.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start, because after recreation the fragment manager restores the screen
        // itself and a second add would stack another Pomiar.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.kontener, new Pomiar()).commit();
    }

    /**
     * Przycisk Start z fragment_pomiar: 10 odczytów głośności na sekundę przez wybrany czas
     */
    public void startPomiaru(View przycisk) {
        if (trwa)
            return;
        trwa = true;
        Pomiar pomiar = (Pomiar) getSupportFragmentManager().findFragmentById(R.id.kontener);
        pomiar.syncCzas();
        // Duration in seconds, e.g. 3 min 5 s gives 185 and so 1850 readings.
        final int czas = pomiar.czas_minuty * 60 + pomiar.czas_sekundy;
        final boolean nagraj = ((CheckBox) findViewById(R.id.nagraj)).isChecked();

        miernik.start(nagraj);
        // Bez mikrofonu albo pamięci nagrywarka nie powstaje i nie ma czego mierzyć
        if (miernik.nagrywarka == null) {
            trwa = false;
            Toast.makeText(this, R.string.blad_nagrywarki, Toast.LENGTH_LONG).show();
            return;
        }
        // The Runnable reschedules itself every 100 ms, so its fields carry the counters from one
        // reading to the next; the first reading comes 100 ms after Start.
        miernik.mHandler.postDelayed(new Runnable() {
            int odczyty = 0, ile = 0, suma = 0, minimum = 0, maksimum = 0;
            final StringBuilder wyniki = new StringBuilder();

            @Override
            public void run() {
                int db = miernik.glosnosc();
                wyniki.append(db).append(',');
                // Zera (brak amplitudy) pomijamy, tak jak wykres
                if (db != 0) {
                    // ile == 0 seeds both extremes from the first non-zero reading, so the initial
                    // zeros of minimum and maksimum never count.
                    if (ile == 0 || db < minimum) minimum = db;
                    if (ile == 0 || db > maksimum) maksimum = db;
                    suma += db;
                    ile++;
                }
                // Stops after exactly 10 * czas readings, e.g. the 20th for 2 s; the average
                // divides as integers (52 and 53 give 52), and a run of only zeros stores 0.
                if (++odczyty < 10 * czas)
                    miernik.mHandler.postDelayed(this, 100);
                else
                    zapiszPomiar(czas, nagraj, minimum, maksimum, ile == 0 ? 0 : suma / ile, wyniki.toString());
            }
        }, 100);
    }

    /**
     * Zatrzymaj nagrywanie, zapisz wiersz pomiaru i pokaż jego szczegóły
     */
    void zapiszPomiar(int czas, boolean nagraj, int minimum, int maksimum, int srednia, String wyniki) {
        // The recorder stops before zmiennazwe so its file is complete when renamed.
        miernik.stop();
        trwa = false;
        Date teraz = new Date();
        // No colons or slashes, so the same text names both the row and the recording file.
        String nazwa = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(teraz);
        if (nagraj) {
            String plik = miernik.zmiennazwe(nazwa);
            Toast.makeText(this, plik != null ? plik : getString(R.string.blad_nagrywarki), Toast.LENGTH_LONG).show();
        }

        ContentValues values = new ContentValues();
        values.put("nazwa", nazwa);
        values.put("minimum", minimum);
        values.put("maksimum", maksimum);
        values.put("srednia", srednia);
        values.put("czas", czas);
        values.put("data", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(teraz));
        values.put("wyniki", wyniki);
        values.put("notatki", "");
        // Only the last known fix is read, so it may be stale or null; with no fix or no
        // permission GPS_X and GPS_Y stay NULL.
        Location miejsce = null;
        try {
            miejsce = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException brakZgody) {
            // Bez zgody na lokalizację wynik nie ma pinezki
        }
        if (miejsce != null) {
            values.put("GPS_X", miejsce.getLatitude());
            values.put("GPS_Y", miejsce.getLongitude());
        }
        SQLiteDatabase myDB = SQLiteDatabase.openDatabase(BAZA, null, SQLiteDatabase.OPEN_READWRITE);
        long rowid = myDB.insert("pomiar", null, values);
        myDB.close();
        // The new rowid minus 1 is the list index used by the Wyniki dialog.
        pokazWynik((int) rowid - 1);
    }

    /**
     * Pokaż szczegóły wyniku o indeksie listy (rowid = indeks + 1)
     */
    void pokazWynik(int indeks) {
        SzczegolyWyniku szczegoly = new SzczegolyWyniku();
        szczegoly.przekazIndeks(indeks);
        pokazEkran(szczegoly);
    }

    void pokazEkran(Fragment ekran) {
        // addToBackStack lets Back return to the previous screen, e.g. from details to Pomiar.
        getSupportFragmentManager().beginTransaction().replace(R.id.kontener, ekran).addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.glowne, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wyniki:
                // Nazwy w kolejności rowid, więc pozycja i na liście to rowid i+1
                SQLiteDatabase myDB = SQLiteDatabase.openDatabase(BAZA, null, SQLiteDatabase.OPEN_READONLY);
                Cursor kursor = myDB.rawQuery("SELECT nazwa FROM pomiar ORDER BY rowid", null);
                // Filled by cursor position; an empty table gives an empty list in the dialog.
                String[] nazwy = new String[kursor.getCount()];
                while (kursor.moveToNext())
                    nazwy[kursor.getPosition()] = kursor.getString(0);
                kursor.close();
                myDB.close();
                new AlertDialog.Builder(this).setTitle(R.string.wyniki).setItems(nazwy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        pokazWynik(i);
                    }
                }).show();
                return true;

            case R.id.mapa:
                pokazEkran(new mapa());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
