/*
 * Checks connectivity and measures round-trip time off the caller's thread, with each callback
 * invoked on the worker thread. checkNetworkStatus starts a one-shot thread that makes an HTTP
 * request and reports whether the status was 200 or 302. checkNetworkRtt starts a looping thread
 * that runs the system ping command, parses the average from its summary line and reports it about
 * every five seconds. The static mThreadRtt is shared by checkNetworkRtt and stopCheckRtt, so
 * starting a new loop first interrupts the previous one.
 */
package ai.ixtetix.hyk.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    private static final String LOG_TAG = "NetworkUtil";

    /**
     * Probe target for the HTTP check; any reply with status 200 or 302 counts as connected.
     */
    private static final String TARGET_URL = "http://www.baidu.com";
    /**
     * Host pinged by the RTT loop; if ping prints no statistics line for it, getAvgRtt returns an
     * empty string and the loop stops.
     */
    private static final String TARGET_URL_RTT = "www.rtt-host.example";

    /**
     * Holds the running RTT thread; each checkNetworkRtt call stops the one before it, so
     * stopCheckRtt ends the only loop that runs.
     */
    private static Thread mThreadRtt;

    public interface CheckNetworkCallback {
        void onCheckResult(boolean connected);
    }

    /**
     * Runs one HTTP probe and hands the result to the callback, which is called without a null
     * check, so it must be non-null.
     */
    private static class CheckNetworkRunnable implements Runnable {
        private CheckNetworkCallback mCallback;

        CheckNetworkRunnable(CheckNetworkCallback callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "Checking network... >tid:" + android.os.Process.myTid());
            boolean result = doCheckNetByHttp();
            mCallback.onCheckResult(result);
        }
    }

    /**
     * Returns true only when a 200 or 302 status arrives; any exception, such as a timeout or no
     * route, is swallowed and leaves the result false.
     */
    private static boolean doCheckNetByHttp() {
        boolean isConnect = false;
         try {
            URL url = new URL(TARGET_URL);
            // Open a connection to that URL
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Connecting and waiting on the response are each bounded to 5 s.
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            connection.connect();
            int status = connection.getResponseCode();
            // Get a 200(OK) or 302(redirect) response
            if (status == 200 || status == 302) {
                isConnect = true;
            }
            Log.d(LOG_TAG, "Check network status code:" + status);
            connection.disconnect();
        } catch (Exception ex) {
            // Print stack trace.
           ex.printStackTrace();
        }

        Log.d(LOG_TAG, "doCheckNetByHttp - " + isConnect);
        return isConnect;
    }

    /**
     * Three pings whose exit code is 0 count as connected; if the process cannot be started,
     * result stays -1 and the method returns false.
     */
    private static boolean doCheckNetByPing() {
        Runtime runtime = Runtime.getRuntime();
        // ping 3 times.
        final String ping = "ping -c 3 www.baidu.com";
        int result = -1;
        try {
            Process process = runtime.exec(ping);
            // Blocks until ping exits, so this must not run on the UI thread.
            result = process.waitFor();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(LOG_TAG, "doCheckNetByPing - " + (result == 0));
        return result == 0;
    }

    /**
     * Each call starts a new, uncancellable thread that fires the callback exactly once.
     */
    public static void checkNetworkStatus(CheckNetworkCallback listener) {
        new Thread(new CheckNetworkRunnable(listener)).start();
    }

    private static class GetNetworkRttRunnable implements Runnable {
        private NetworkRttListener mCallback;

        public GetNetworkRttRunnable(NetworkRttListener callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            // The loop ends when a ping gives no parsable average, when the interrupt flag is seen
            // between pings, or when an interrupt lands during the sleep; InterruptedException
            // clears the flag, so in that case the catch is what stops it.
            while(true) {
                String strRtt = getAvgRtt(TARGET_URL_RTT);
                if (strRtt.isEmpty())
                    break;

                mCallback.onNetworkRtt(strRtt);
                Log.d(LOG_TAG, "Get network RTT " + strRtt);

                Log.d(LOG_TAG, "isInterrupted " + Thread.currentThread().isInterrupted());
                if (Thread.currentThread().isInterrupted())
                    break;

                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "GetNetworkRttRunnable thread exception", e);
                    break;
                }
            }
        }
    }

    /**
     * Pings with three packets and a five-second deadline, keeps only the last output line, and
     * returns its average field plus "ms". It returns "" when there is no output, no statistics
     * line or an exception, including an interrupt during waitFor.
     */
    private static String getAvgRtt(String address) {
        Process process = null;
        BufferedReader bufReader = null;
        String strAvgNetworkRtt = "";

        try {
            String strPing = "ping -c 3 -w 5 " + address;
            process = Runtime.getRuntime().exec(strPing);
            // Output is read only after ping exits, so the last line read is its summary line.
            process.waitFor();
            //read the results
            InputStream input = process.getInputStream();
            bufReader = new BufferedReader(new InputStreamReader(input));

            String line;
            String lineResult = null;

            while ((line = bufReader.readLine()) != null) {
                lineResult = line;
            }

            // No output was read.
            if (lineResult == null) {
                return strAvgNetworkRtt;
            }

            // Successful ping result example:rtt min/avg/max/mdev = 17.565/20.950/27.472/4.226 ms
            // Dns resolve failed example:ping: unknown host www.rtt-host.example
            String strWord = "min/avg/max/mdev";
            int posStart = lineResult.indexOf(strWord);
            if (posStart != -1) {
                // Adding 3 skips the " = " separator: for "rtt min/avg/max/mdev =
                // 17.565/20.950/27.472/4.226 ms" the substring starts at "17.565".
                posStart = posStart + strWord.length() + 3;
                // 17.565/20.950/27.472/4.226 ms
                lineResult = lineResult.substring(posStart);
                // keep 20.950
                lineResult = lineResult.split("/")[1];
                strAvgNetworkRtt = lineResult + "ms";
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                // Destroyed in every path, including after an interrupted wait, so no ping process
                // outlives the call.
                process.destroy();
            }
        }

        return strAvgNetworkRtt;
    }

    public interface NetworkRttListener {
        void onNetworkRtt(String rtt);
    }

    /**
     * Stopping first keeps at most one loop referenced by mThreadRtt.
     */
    public static void checkNetworkRtt(NetworkRttListener listener) {
        stopCheckRtt();
        mThreadRtt = new Thread(new GetNetworkRttRunnable(listener));
        mThreadRtt.start();
    }

    /**
     * Only sets the interrupt flag; the thread exits at its next check, during the sleep, or when
     * an interrupted ping wait yields an empty result. Clearing the reference makes a repeated
     * call do nothing.
     */
    public static void stopCheckRtt() {
        if (mThreadRtt != null) {
            mThreadRtt.interrupt();
            mThreadRtt = null;
        }
    }
}
