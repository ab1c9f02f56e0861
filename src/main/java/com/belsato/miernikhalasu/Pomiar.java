package com.belsato.miernikhalasu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Pomiar#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Pomiar extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The default is 3:00, the same values the pickers are given in onCreateView and onCreate
     * resets to.
     */
    public int czas_minuty = 3;
    /**
     * The pickers are static, so syncCzas and the listeners act on whichever layout was inflated
     * last.
     */
    static NumberPicker minuty;
    static NumberPicker sekundy;
    public int czas_sekundy = 0;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public Pomiar() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Pomiar.
     */
    public static Pomiar newInstance(String param1, String param2) {
        Pomiar fragment = new Pomiar();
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
        czas_minuty = 3;
        czas_sekundy = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_pomiar, container, false);
        minuty = (NumberPicker) v.findViewById(R.id.pobieraczMinut);
        // The minutes minimum starts at 1 because seconds start at 0. This keeps 0:00 out of reach
        // until the seconds listener relaxes it.
        minuty.setMaxValue(59);
        minuty.setMinValue(1);
        minuty.setValue(3);

        sekundy = (NumberPicker) v.findViewById(R.id.pobieraczSekund);
        sekundy.setMaxValue(59);
        sekundy.setMinValue(0);
        sekundy.setValue(0);
// This must run after both pickers are found and given their values. It reads them directly.
syncCzas();

final Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        sekundy.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Przy zerowych sekundach minuty nie mogą spaść do zera
                if(newVal==0){
                    minuty.setMinValue(1);
                }
                // Leaving 0 seconds lets minutes drop to 0, so a time like 0:30 can be picked
                // while 0:00 cannot.
                if(oldVal==0){
                    minuty.setMinValue(0);
                }

                //wibruj przy każdej zmianie wartości
                vibrator.vibrate(10);

            }

        });

        minuty.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                vibrator.vibrate(10);

            }

        });

        return v;
    }

    /**
     * Wyślij komunikat do funkcji onFragmentInteractionListener
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

@Override
public void onAttach(Context context) {
    super.onAttach(context);
    // The listener stays null unless the host activity implements the interface, and
    // onButtonPressed then does nothing.
    if (context instanceof OnFragmentInteractionListener) {
        mListener = (OnFragmentInteractionListener) context;
    }
}

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
    * Zsynchronizacuj czas z NumberPickerem
     */
    public void syncCzas(){
    // Copies the current picker values into the public fields. The change listeners don't do this,
    // so callers must call it again after the user edits the pickers.
    czas_minuty=minuty.getValue();
    czas_sekundy=sekundy.getValue();
}

/**
 * Interface for passing interaction events from this fragment
 * to the hosting activity.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
}
