package com.belsato.miernikhalasu;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link mapa#newInstance} factory method to
 * create an instance of this fragment.
 */
public class mapa extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    MapView mapaFull;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public mapa() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment mapa.
     */
    public static mapa newInstance(String param1, String param2) {
        mapa fragment = new mapa();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

       View v= inflater.inflate(R.layout.fragment_mapa, container, false);
        wyznaczPunkty(v);

        return v;
    }

    /**
     * Wyślij komunikat do onFragmentInteractionListener
     * @param uri
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

@Override
public void onAttach(Context context) {
    super.onAttach(context);
}

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Nanieś pinezki na pustą mapę na podstawie bazy danych
     * @param rootMapy zainicjalowany obiekt view ze strony mapy
     */
    public void wyznaczPunkty(View rootMapy){
        mapaFull = (MapView) rootMapy.findViewById(R.id.mapaFull);
        mapaFull.setMultiTouchControls(true);
        mapaFull.setBuiltInZoomControls(false);// Zapewnia Działanie mapy za pomocą gestów, bez buttonów na dole
        IMapController mapController = mapaFull.getController();
        // Zoom is limited to 3–20 and starts at 6.5 around the centre set below.
        mapaFull.setMinZoomLevel(3.0);
        mapaFull.setMaxZoomLevel(20.0);
        mapController.setZoom(6.5);
        mapaFull.setVisibility(View.VISIBLE);
        mapController.setCenter(new GeoPoint(52.069353, 19.480240)); //To Polska
        // osmdroid sends this value with tile downloads, so it is set before the map requests any
        // tiles.
        Configuration.getInstance().setUserAgentValue("github-demouser-map/0.1");

        mapaFull.setTilesScaledToDpi(true);
        // Everything from opening the database onward sits in a try whose catch logs every
        // exception. A missing database or a bad row leaves the map with only the pins added
        // before the failure.
        try {
            SQLiteDatabase myDB = SQLiteDatabase.openDatabase("/data/data/com.belsato.miernikhalasu/databases/dane.db", null, SQLiteDatabase.OPEN_READWRITE);

            // Only rows with GPS_X get a pin. Columns 8 and 9 are read as latitude and longitude,
            // and columns 1–4 as minimum, maximum, average and duration.
            String kwerenda="SELECT * FROM pomiar where GPS_X is NOT NULL";
            Cursor kursor = myDB.rawQuery(kwerenda, null);

            // One slot per row. Cursor positions run from 0 to count-1 while moveToNext walks
            // them, so the position indexes the array directly.
            Marker[] pinezki=new Marker[kursor.getCount()];
            while(kursor.moveToNext()){

                //Utworz markery
                pinezki[kursor.getPosition()] = new Marker(mapaFull);
                GeoPoint punkt = new GeoPoint(kursor.getDouble(8), kursor.getDouble(9));
                pinezki[kursor.getPosition()].setPosition(punkt);

// The same 5 dB bands on the average level as the details screen, so a pin has the same colour in
// both places.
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


                //Utworzenie i ustawienie markera
                Drawable d = getResources().getDrawable(R.drawable.ic_location_on_black_24dp);
                // mutate() gives each pin its own Drawable state. Without it, tinting one pin
                // could recolour others built from the same resource.
                d.mutate().setColorFilter(kolor, PorterDuff.Mode.SRC_IN);
                pinezki[kursor.getPosition()].setIcon(d);
                pinezki[kursor.getPosition()].setTitle(kursor.getString(0));
                // Joined with <br> for the HTML bubble. It lists average, maximum and minimum,
                // then the duration in raw seconds.
                pinezki[kursor.getPosition()].setSubDescription(
                 kursor.getString(5)
                        +"<br>"+getResources().getString(R.string.average)
                        + ": " + kursor.getInt(3)+" dB"
                        + "<br>"+getResources().getString(R.string.maximum)
                        + ": " + kursor.getInt(2)+" db"
                        + "<br>"+ getResources().getString(R.string.minimum)
                        + ": " + kursor.getInt(1)+" db"
                        + "<br>"+ getResources().getString(R.string.time)
                        + ": " + kursor.getInt(4)+" s");

                //Niech pinezka pojawi się na mapie
                mapaFull.getOverlays().add(pinezki[kursor.getPosition()]);
            }
            kursor.close();
            myDB.close();

        }catch(Exception wyjatek){
            Log.d(getString(R.string.name)+": ", "mapa;  " + wyjatek);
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
