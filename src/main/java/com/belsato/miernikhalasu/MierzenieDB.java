package com.belsato.miernikhalasu;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class MierzenieDB extends Activity {

    int wdecybelach;

    static private double finalna;

    private static final double filtr = 0.6;

    MediaRecorder nagrywarka;
    final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nie robi nic poza super.onCreate()
    }

    /**
     * Start nagrywania
     * @param wstawPlik Czy ma wstawić plik nagrania?
     */
    public void start(boolean wstawPlik) {
        // Calling start while a recorder already exists does nothing, so stop() has to null the
        // field before a new recording can be built.
        if (nagrywarka == null) {

            nagrywarka = new MediaRecorder();
            // MediaRecorder needs the audio source, then the output format, then the encoder, in
            // that order; reordering these calls throws IllegalStateException.
            nagrywarka.setAudioSource(MediaRecorder.AudioSource.MIC);
            nagrywarka.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            nagrywarka.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Czy utworzyć plik?
            if (wstawPlik) {
                // Twórz foldery pomiarowe
                File miejsce = (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pomiary/"));
                // Ewentualnie tworz folder pomiarowy, jeśli go nie ma
                miejsce.mkdirs();
                // Wskaż plik do zapisu
                nagrywarka.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pomiary/temp.3gp");
            }else{
                // Ewentualnie (tryb mierzenia) wyślij nagranie do /dev/null
                nagrywarka.setOutputFile("/dev/null");
            }

            try {
                nagrywarka.prepare();
            } catch (IOException E) {
                Log.e("[Monkey]", "IOException: " + Log.getStackTraceString(E));
                // Bez prepare() start() rzuciłby wyjątek: zwolnij nagrywarkę, żeby kolejny start zbudował nową
                nagrywarka.release();
                nagrywarka = null;
                return;
            }

         nagrywarka.start(); // Rozpoczęcie nagrywania
        }}

    /**
     * Zatrzymanie nagrywania
     */
    public void stop() {
        if (nagrywarka != null) {
            // stop() tuż po starcie (bez danych) rzuca RuntimeException; nagrywarkę zwolnij i tak
            try {
                nagrywarka.stop();
            } catch (RuntimeException E) {
                Log.e("[Monkey]", "RuntimeException: " + Log.getStackTraceString(E));
            }
            nagrywarka.release();
            // Setting the field to null lets start() create a fresh recorder and makes glosnosc()
            // read an amplitude of 0.
            nagrywarka = null;

        }}

    /**
     * Zwraca wartość głośności w decybelach
     */
    public int glosnosc() {
int wskaznik=0;
        if (nagrywarka != null)
            wskaznik = (nagrywarka.getMaxAmplitude()); // Pobierz dane z mikrofonu
        // Smoothing: 60% of the new peak plus 40% of the previous value. finalna is static, so all
        // instances share it. Example: previous 0 and peak 16384 give 9830.4.
        finalna = (filtr * wskaznik) + ((1.0 - filtr) * finalna);  //filtrowanie cyfrowe
        // Decibels relative to the full-scale value 32768, so results are 0 or below. Example:
        // 9830.4 gives 20*log10(0.3) ≈ -10.46, which is truncated to -10.
        wdecybelach = (int) (20 * Math.log10(finalna / 0x8000));
        // A smoothed value of 0 makes log10 return -Infinity, and the int cast turns that into
        // Integer.MIN_VALUE.
        if (wdecybelach > Integer.MIN_VALUE)
            return wdecybelach;//Poprawka, żeby nie podawała -∞ dB przy zerowej amplitudzie
        else

            return  0;
    }

    public String zmiennazwe(String nazwa){
        File skad=  (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pomiary", "temp.3gp"));
        File dokad =  (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pomiary", nazwa+".3gp"));
int i=1;
// Takes the first free name. If "park.3gp" exists, it tries "park (1).3gp", then "park (2).3gp",
// and so on.
while(dokad.exists()){
    dokad=  (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pomiary", nazwa+" ("+i+")"+".3gp"));
            i++;
}
        // Gdy nie da się przenieść temp.3gp (brak pliku albo pamięci), zwróć null zamiast ścieżki pliku, którego nie ma
        if (!skad.renameTo(dokad))
            return null;
        return dokad.getPath();
    }

}
