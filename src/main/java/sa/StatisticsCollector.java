package sa;

/**
 * Counts the backend's successful answers, and keeps the device time of the last one.
 */
public class StatisticsCollector {

    private static StatisticsCollector instance;

    private long successfulResponses;
    private long lastSuccessfulResponseTime;

    private StatisticsCollector() {
    }

    public static synchronized StatisticsCollector getInstance() {
        if (instance == null) {
            instance = new StatisticsCollector();
        }
        return instance;
    }

    /**
     * Called once for every answer with a 2xx status and a body.
     */
    public synchronized void onSuccessfulResponse() {
        successfulResponses++;
        lastSuccessfulResponseTime = System.currentTimeMillis();
    }

    public synchronized long getSuccessfulResponses() {
        return successfulResponses;
    }

    /**
     * Epoch milliseconds, 0 before the first successful answer.
     */
    public synchronized long getLastSuccessfulResponseTime() {
        return lastSuccessfulResponseTime;
    }
}
