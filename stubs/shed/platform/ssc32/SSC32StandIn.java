package shed.platform.ssc32;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A plain stand-in for an SSC-32 servo controller, for tests. It serves one end of a pty pair
 * (made by socat), reads the carriage-return-ended lines the controller takes, keeps each
 * channel's pulse width and output level, answers the queries and records every line in
 * {@link #lines}. The levels of the inputs A to D are set by the test.
 */
public class SSC32StandIn {
    public final int[] pulseWidths = new int[32];
    public final boolean[] outputsHigh = new boolean[32];
    public final boolean[] digitalInputs = new boolean[4];
    public final boolean[] latchedInputs = new boolean[4];
    public final int[] analogInputs = new int[4];
    /** Every line received, without its carriage return. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    private final InputStream in;
    private final OutputStream out;
    // when the last timed move ends
    private volatile long movingUntil;

    public SSC32StandIn(String path) throws IOException {
        in = new FileInputStream(path);
        out = new FileOutputStream(path);
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    private void serve(){
        try{
            StringBuilder line = new StringBuilder();
            for(int c = in.read(); c >= 0; c = in.read()){
                if(c != '\r'){
                    line.append((char) c);
                    continue;
                }
                String received = line.toString();
                line.setLength(0);
                if(received.startsWith("Q") || received.startsWith("V") || received.matches("[A-D]L?")){
                    out.write(answer(received));
                    out.flush();
                }else if(received.startsWith("#") || received.startsWith("S#")){
                    carryOut(received.substring(received.indexOf('#')));
                }
                lines.add(received);
            }
        } catch (IOException ex) {
            // the line is gone
        }
    }

    private int answer(String query){
        if(query.equals("Q")){
            return System.currentTimeMillis() < movingUntil ? '+' : '.';
        }else if(query.startsWith("QP")){
            return pulseWidths[Integer.parseInt(query.substring(2).trim())] / 10;
        }else if(query.startsWith("V")){
            return analogInputs[query.charAt(1) - 'A'];
        }
        boolean[] levels = query.endsWith("L") ? latchedInputs : digitalInputs;
        return levels[query.charAt(0) - 'A'] ? '1' : '0';
    }

    // moves and outputs: "#<channel> P<pulse> S<speed> T<time>", "#<channel> H", ...
    private void carryOut(String command){
        int channel = -1;
        for(String word : command.trim().split("\\s+")){
            char type = word.charAt(0);
            if(type == '#'){
                channel = Integer.parseInt(word.substring(1));
            }else if(type == 'P'){
                pulseWidths[channel] = Integer.parseInt(word.substring(1));
            }else if(type == 'H' || type == 'L'){
                outputsHigh[channel] = type == 'H';
            }else if(type == 'T'){
                movingUntil = System.currentTimeMillis() + Integer.parseInt(word.substring(1));
            }
        }
    }
}
