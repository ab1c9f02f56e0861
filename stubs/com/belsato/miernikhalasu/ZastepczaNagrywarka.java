package com.belsato.miernikhalasu;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;

/**
 * Zastępczy mikrofon (stand-in urządzenia) dla Robolectric, rejestrowany w robolectric.properties.
 * Zwraca po kolei amplitudy podane przez podajAmplitudy() (0, gdy się skończą), a przy stop()
 * zapisuje plik wyjściowy z amplitudami, które oddał. Jak na urządzeniu: prepare() otwiera plik
 * wyjściowy (IOException, gdy się nie da), start() wymaga udanego prepare(), a stop() bez nagrywania
 * albo przed pierwszą ramką AMR (20 ms) rzuca RuntimeException.
 */
@Implements(MediaRecorder.class)
public class ZastepczaNagrywarka extends ShadowMediaRecorder {

    private static final ArrayDeque<Integer> amplitudy = new ArrayDeque<>();
    private final StringBuilder oddane = new StringBuilder();
    private long poczatek;

    public static void podajAmplitudy(int... nowe) {
        for (int a : nowe)
            amplitudy.add(a);
    }

    @Implementation
    protected int getMaxAmplitude() {
        // Returns the next queued value, or 0 once the queue is empty, unlike Android's
        // MediaRecorder, which reports the highest amplitude sampled since the previous call.
        int a = amplitudy.isEmpty() ? 0 : amplitudy.poll();
        oddane.append(a).append('\n');
        return a;
    }

    @Override
    @Implementation
    protected void prepare() {
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            ZastepczaNagrywarka.<RuntimeException>zglos(e);
        }
        super.prepare();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void zglos(Throwable t) throws T {
        throw (T) t; // IOException, której nie zna sygnatura prepare() z ShadowMediaRecorder
    }

    @Override
    @Implementation
    protected void start() {
        if (getState() != STATE_PREPARED)
            throw new IllegalStateException("start bez prepare");
        poczatek = SystemClock.uptimeMillis();
        super.start();
    }

    @Override
    @Implementation
    protected void stop() {
        if (getState() != STATE_RECORDING || SystemClock.uptimeMillis() - poczatek < 20)
            throw new RuntimeException("stop failed.");
        super.stop();
        if (getOutputPath() != null && !getOutputPath().equals("/dev/null")) {
            // Writes the returned amplitudes as text lines into the output file, where Android's
            // MediaRecorder leaves encoded audio.
            try (FileWriter plik = new FileWriter(getOutputPath())) {
                plik.write(oddane.toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
