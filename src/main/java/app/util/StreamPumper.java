package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Reads a stream line by line on its own thread and hands each line on until the stream ends.
public class StreamPumper extends Thread {
    public interface LineListener {
        void onLine(String line);
    }

    private final InputStream input;
    private final LineListener listener;

    public StreamPumper(InputStream input, LineListener listener) {
        this.input = input;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line;
            while (!isInterrupted() && (line = reader.readLine()) != null) listener.onLine(line);
        } catch (IOException ignored) {
            // the process is gone
        }
    }
}
