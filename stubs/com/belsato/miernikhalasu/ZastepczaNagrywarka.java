package com.belsato.miernikhalasu;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Zastępczy mikrofon (stand-in urządzenia) dla Robolectric, rejestrowany w robolectric.properties.
 * Zwraca po kolei amplitudy podane przez podajAmplitudy() (0, gdy się skończą), a przy stop()
 * zapisuje plik wyjściowy z amplitudami, które oddał.
 */
@Implements(MediaRecorder.class)
public class ZastepczaNagrywarka extends ShadowMediaRecorder {

    private static final ArrayDeque<Integer> amplitudy = new ArrayDeque<>();
    private final StringBuilder oddane = new StringBuilder();

    public static void podajAmplitudy(int... nowe) {
        for (int a : nowe)
            amplitudy.add(a);
    }

    @Implementation
    protected int getMaxAmplitude() {
        int a = amplitudy.isEmpty() ? 0 : amplitudy.poll();
        oddane.append(a).append('\n');
        return a;
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        if (getOutputPath() != null && !getOutputPath().equals("/dev/null")) {
            try (FileWriter plik = new FileWriter(getOutputPath())) {
                plik.write(oddane.toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
