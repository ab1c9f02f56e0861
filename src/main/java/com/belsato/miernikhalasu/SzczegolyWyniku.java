package com.belsato.miernikhalasu;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SzczegolyWyniku#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SzczegolyWyniku extends Fragment {
    // Najwazniejsza globalna zmienna z ID rekordu (rowid)
    int ID;
    public boolean tak = false;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    //Globalna zmienna view
    View v;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    public SzczegolyWyniku() {
        // Required empty public constructor
    }

    /**
     * Użyj tej metody factory aby utworzyć nową instancję tego fragmentu
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SzczegolyWyniku.
     */
    public static SzczegolyWyniku newInstance(String param1, String param2) {
        SzczegolyWyniku fragment = new SzczegolyWyniku();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Przekaż indeks wyniku (rowid = indeks + 1)
     */
    public void przekazIndeks(int indeks){
        // ID is a SQLite rowid, derived from a zero-based list index by adding 1.
        ID=indeks+1;
    }

    /**
     * Wczytaj i zainicjalizuj TextView okna Szczegóły Wyniku
     */

    public void SzczegolyWynikuWczytaj(){


        TextView pole_Czas = (TextView) v.findViewById(R.id.pole_szczegoly_Czas);
        TextView Data = (TextView) v.findViewById(R.id.pole_szczegoly_Data);
        TextView pole_Nazwa = (TextView) v.findViewById(R.id.pole_szczegoly_Nazwa);
        TextView pole_Wyniki = (TextView) v.findViewById(R.id.pole_szczegoly_Wyniki);
        TextView pole_Notatki = (TextView) v.findViewById(R.id.pole_szczegoly_notatki);

        SQLiteDatabase myDB = SQLiteDatabase.openDatabase("/data/data/com.belsato.miernikhalasu/databases/dane.db", null, SQLiteDatabase.OPEN_READWRITE);
        //Pobierz rekord z wyznaczonym ID
        String zapytanie = ("SELECT * FROM pomiar where rowid = " + "" + ID + " ");
        Cursor kursor = myDB.rawQuery(zapytanie, null);
        // If no row matches, moveToFirst returns false and the first getter below throws. The
        // catch logs it and leaves the fields as they were.
        kursor.moveToFirst();

try {
    // Columns are read by position: 0 name, 1 minimum, 2 maximum, 3 average, 4 duration in
    // seconds, 5 date, 6 comma-separated samples, 7 notes, 8 latitude, 9 longitude.
    pole_Nazwa.setText(kursor.getString(0));
    // Durations above 60 s are split into minutes and seconds: 185 gives "3min 5s". Exactly 60 is
    // still shown as "60s".
    if(kursor.getInt(4)>60){
        int pelne_minuty=kursor.getInt(4)/60;
        int sekundy=kursor.getInt(4)-pelne_minuty*60;

        pole_Czas.setText(getString(R.string.time)+": "+pelne_minuty+"min "+sekundy+"s");
    }else
    pole_Czas.setText(getString(R.string.time)+": "+kursor.getInt(4) + "s");

    Data.setText(kursor.getString(5));

    // Utwórz tekst z poszczególnymi wynikami, które chcemy zawrzeć w kolumnach
    pole_Wyniki.setText(Html.fromHtml(
            "<b>" + getString(R.string.maximum) + ": </b>" +
                    kursor.getInt(2) + "<small> dB</small>" +
                    "<br>" +
                    "<b>" + getString(R.string.average) + ": </b>" +
                    kursor.getInt(3) + "<small> dB</small>" +
                    "<br>" +
                    "<b>"+ getString(R.string.minimum) + ": </b>" +
                    kursor.getInt(1) + "<small> dB</small>"));




    final MapView mapaWynik = (MapView) v.findViewById(R.id.map_Szczegol);
    // Set before the tile source is assigned further down, because osmdroid sends this value with
    // tile downloads.
    Configuration.getInstance().setUserAgentValue("github-demouser-map/0.1");
    mapaWynik.setTilesScaledToDpi(true);
    final double szerokosc = kursor.getDouble(8), dlugosc=kursor.getDouble(9);
    final GeoPoint punkt = new GeoPoint(szerokosc, dlugosc); //To punkt na który zostanie wymierzona mapa

    // A latitude of exactly 0 counts as "no location". The map then gets no marker, zoom, centre
    // or tile source.
    if (punkt.getLatitude() != 0) {
        // Szerokość jest znana dopiero po rozłożeniu widoku, więc kwadrat ustaw po nim
        mapaWynik.post(new Runnable() {
            @Override
            public void run() {
                mapaWynik.setMinimumHeight(mapaWynik.getWidth());
            }
        });
        mapaWynik.setMultiTouchControls(true);
        mapaWynik.setBuiltInZoomControls(false);

        IMapController mapController = mapaWynik.getController();
        mapaWynik.setMinZoomLevel(7.0);
        mapaWynik.setMaxZoomLevel(20.0);
        mapController.setZoom(15);
        mapaWynik.setVisibility(View.VISIBLE);


        Marker markerWynik = new Marker(mapaWynik);

        markerWynik.setPosition(punkt);
        markerWynik.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        Drawable d = getResources().getDrawable(R.drawable.ic_location_on_black_24dp);
// The marker tint follows the average level (column 3) in 5 dB bands, from below 40 up to 80 and
// above. The same bands are used on the full map.
int kolor=Color.CYAN;
        if (kursor.getInt(3) < 40)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_less40);

        else if (kursor.getInt(3) >=40 && kursor.getInt(3) <45)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_40_44);

        else if (kursor.getInt(3) >=45 && kursor.getInt(3) <50)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_45_49);

        else if (kursor.getInt(3) >=50 && kursor.getInt(3) <55)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_50_54);

        else if (kursor.getInt(3) >=55 && kursor.getInt(3) <60)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_55_59);

        else if (kursor.getInt(3) >=60 && kursor.getInt(3) <65)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_60_64);

        else if (kursor.getInt(3) >=65 && kursor.getInt(3) <70)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_65_69);

        else if (kursor.getInt(3) >=70 && kursor.getInt(3) <75)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_70_74);

        else if (kursor.getInt(3) >=75 && kursor.getInt(3) <80)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_75_79);

        else if (kursor.getInt(3) >=80)
            kolor=ContextCompat.getColor(getContext(),R.color.skala_more80);

        // mutate() gives this Drawable its own state, so the tint does not carry over to other
        // uses of the same icon resource.
        d.mutate().setColorFilter(kolor, PorterDuff.Mode.SRC_IN);

        markerWynik.setIcon(d);
        markerWynik.setTitle(kursor.getString(0));
        // The text is joined with <br>, so the bubble treats it as HTML.
        markerWynik.setSubDescription(kursor.getString(5)
        + "<br>"+ getString(R.string.average)+": "
        +kursor.getInt(3)+" dB");
        mapaWynik.getOverlays().add(markerWynik);

        //Ustaw środek mapy na punkt pomiarowy
        mapController.setCenter(punkt);

mapaWynik.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

    }



    pole_Notatki.setText(kursor.getString(7));

    // Konwersja String kontra wektor
    int ilosc_wynikow, nr_wyniku=0, wektorowa[];
    String char_of_string;
    String tabela = kursor.getString(6);
    // Ten samples per second of duration. Example: a 30 s record gets 300 slots, and slot i is
    // plotted at 0.1*i s.
    ilosc_wynikow=10*kursor.getInt(4);
    wektorowa=new int[ilosc_wynikow];

   //Zainicjalizuj wykres
    if(tabela==null) {
        GraphView wykres = (GraphView) v.findViewById(R.id.wykres);
        ViewGroup.LayoutParams params = wykres.getLayoutParams();
        params.height=0;
        wykres.setLayoutParams(params);
    }else {
        char_of_string = "";
        wektorowa[0] = 0;
        // A number is stored only when a comma follows it, so the text is expected in the form
        // "52,53,". More numbers than slots throws, and the method ends in the catch below.
        for (int i = 0; i < tabela.length(); i++) {
            if (tabela.charAt(i) != ',')
                char_of_string = char_of_string + tabela.charAt(i);
            else {
                wektorowa[nr_wyniku] = Integer.parseInt(char_of_string);
                nr_wyniku++;
                char_of_string = "";
            }
        }


        // Ustawienia wykresu
        GraphView wykres = (GraphView) v.findViewById(R.id.wykres);
        LineGraphSeries<DataPoint> seria = new LineGraphSeries<>();
        seria.setColor(Color.parseColor("#8bc34a"));

        // Slots holding 0 are skipped, which covers both unfilled slots and readings of 0 dB.
        // Example: "52,53," in a 1 s record plots (0, 52) and (0.1, 53).
        for (int i = 0; i < wektorowa.length; i++)
            if (wektorowa[i] != 0)
                seria.appendData(new DataPoint(0.1 * i, wektorowa[i]), true, wektorowa.length);

        wykres.addSeries(seria);
        wykres.getViewport().setScalable(true);
        wykres.getViewport().setMinX(0);
        wykres.getViewport().setYAxisBoundsManual(true);
        wykres.getViewport().setXAxisBoundsManual(true);


    }


}catch(Exception wyjatek) {
    // Any failure above lands here. Views filled before it keep their values, and the rest stay as
    // inflated.
    Log.d(getString(R.string.name)+": ", pole_Nazwa + ";  " + wyjatek);
}
        kursor.close();
        myDB.close();



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onPause() {
        // Runs on every pause. It writes the current name and notes back to the same rowid, so
        // edits made on this screen are stored when the user leaves; not after a confirmed delete
        // (tak), when VACUUM may have given this rowid to the next row.
        SQLiteDatabase myDB = SQLiteDatabase.openDatabase("/data/data/com.belsato.miernikhalasu/databases/dane.db", null, SQLiteDatabase.OPEN_READWRITE);
        super.onPause();
        TextView pole_Nazwa = (TextView) v.findViewById(R.id.pole_szczegoly_Nazwa);
        TextView pole_Notatki = (TextView) v.findViewById(R.id.pole_szczegoly_notatki);

        //Zmień wartości komórki nazwa i notatki swojego rekordu
            ContentValues values = new ContentValues();
            String nowaNazwa = pole_Nazwa.getText().toString();
            values.put("nazwa", nowaNazwa);
            String nowaNotatki = pole_Notatki.getText().toString();
            values.put("notatki", nowaNotatki);
            String warunek = ("rowid=" + "" + ID + " ");
            if (!tak)
                myDB.update("pomiar", values, warunek, null);
            myDB.close();
        }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_szczegoly_wyniku, container, false);
setHasOptionsMenu(true);

        SzczegolyWynikuWczytaj();

        return v;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar, menu); // Pliki action_bar w katalogu menu

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Takes over myDB: both buttons, and cancelling the question, close it. "Yes" deletes row ID
     * and returns to the previous screen.
     */
    public  void pokazPytanie(String naglowek, String komunikat, final SQLiteDatabase myDB){
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
        alertbox.setTitle(naglowek);
        alertbox.setMessage(komunikat);
        alertbox.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                myDB.delete("pomiar","rowid="+""+ID+" ",null);
                //Wykonaj optymalizację bazy
                myDB.execSQL("VACUUM");
                myDB.close();
                tak = true;
                dialog.dismiss();
                getFragmentManager().popBackStack();




            }
        });
        // wykonaj jeśli wybrano Nie
        alertbox.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                myDB.close();
                dialog.dismiss();
            }
        });
        // Zamknięcie pytania wstecz albo dotknięciem obok też zamyka bazę
        alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                myDB.close();
            }
        });
        alertbox.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A connection is opened for every menu item. Only the delete item passes it on, to
        // pokazPytanie; the others close it.
        SQLiteDatabase myDB = SQLiteDatabase.openDatabase("/data/data/com.belsato.miernikhalasu/databases/dane.db", null, SQLiteDatabase.OPEN_READWRITE);

        // Nadpisz wybór ActionBar, czyli jak kliknięto w daną pozycję paska
        switch (item.getItemId()) {
            // Kod Home
            case android.R.id.home:
                myDB.close();
                // Home pops this fragment off the back stack instead of finishing the activity.
                this.getActivity().getSupportFragmentManager().popBackStack();
                return true;

            case R.id.usun_szczegoly:
                pokazPytanie(getString(R.string.confirm), getString(R.string.confirm_quest_del), myDB);

                return true;

            default:

                // Tutaj ustawienia dla innych elementów menu, gdyby było ich więcej
                myDB.close();

                return true;


        }

    }

    /**
     * Interface for passing interaction events from this fragment
     * to the hosting activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
