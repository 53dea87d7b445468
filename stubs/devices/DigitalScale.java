// Plain device stand-in for a digital scale: a TCP server that sends each client the weights given
// at start, one line each ("12.340 kg", 300 ms apart), then keeps the line open; send() pushes one
// more weight to every connected client. Usage: java stubs.devices.DigitalScale <port> <kg>...
package stubs.devices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DigitalScale extends TcpDevice {
    private final List<Double> weights;

    public DigitalScale(int port, List<Double> weights) {
        super(port);
        this.weights = new ArrayList<>(weights);
    }

    static byte[] line(double kg) {
        return String.format(Locale.ROOT, "%.3f kg\r\n", kg).getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    protected void serve(Socket client) throws IOException {
        OutputStream out = client.getOutputStream();
        try {
            for (double w : weights) {
                Thread.sleep(300);
                synchronized (client) {
                    out.write(line(w));
                    out.flush();
                }
            }
        } catch (InterruptedException e) {
            return;
        }
        // stay connected until the client leaves
        while (client.getInputStream().read() >= 0) { }
    }

    public void send(double kg) {
        for (Socket c : clients) {
            synchronized (c) {
                try {
                    c.getOutputStream().write(line(kg));
                    c.getOutputStream().flush();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        List<Double> w = new ArrayList<>();
        for (int i = 1; i < args.length; i++) w.add(Double.parseDouble(args[i]));
        DigitalScale scale = new DigitalScale(Integer.parseInt(args[0]), w);
        scale.start();
        System.out.println("DigitalScale on 127.0.0.1:" + scale.getPort() + " weights " + w);
        block();
    }
}
