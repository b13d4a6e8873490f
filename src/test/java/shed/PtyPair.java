/*
 * Starts one socat process that joins two raw, non-echoing pseudo-terminals and hands out their
 * link paths, and close stops that process and waits for it. The constructor checks for both links
 * every 50 ms for at most 100 rounds, about five seconds, and returns even if they never appear.
 */
package shed;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** Two linked pseudo-terminals under target/, made by socat: one for the library, one for a stand-in device. */
public class PtyPair implements AutoCloseable {
    /**
     * Keeps names unique within one millisecond.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    public final String library;
    public final String device;
    private final Process socat;

    public PtyPair() throws IOException, InterruptedException {
        String name = new File("target", "pty" + System.currentTimeMillis() + "-" + COUNT.incrementAndGet()).getAbsolutePath();
        library = name + "-library";
        device = name + "-device";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + library, "pty,raw,echo=0,link=" + device)
                .inheritIO().start();
        for (int i = 0; i < 100 && !(new File(library).exists() && new File(device).exists()); i++) {
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        socat.waitFor();
    }
}
