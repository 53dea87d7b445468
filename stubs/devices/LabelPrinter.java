// Plain device stand-in for a label printer: a TCP server that takes the printer's command text and
// appends each line to a log kept in memory (lines()) and, if a file is given, in that file.
// Usage: java stubs.devices.LabelPrinter <port> [logFile]
package stubs.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class LabelPrinter extends TcpDevice {
    private final List<String> log = new ArrayList<>();
    private final Path file;

    public LabelPrinter(int port, Path file) {
        super(port);
        this.file = file;
    }

    @Override
    protected void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            synchronized (log) {
                log.add(line);
                if (file != null) {
                    Files.write(file, (line + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
        }
    }

    /** Every command line received so far, oldest first. */
    public List<String> lines() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void clear() {
        synchronized (log) {
            log.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        LabelPrinter p = new LabelPrinter(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        p.start();
        System.out.println("LabelPrinter on 127.0.0.1:" + p.getPort());
        block();
    }
}
