package com.ebay.kernel.calwrapper;

/**
 * Stand-in for the heartbeat client, which no registry serves: it holds only what
 * HcCalHeartbeatReporter calls, and sending a heartbeat writes one line to standard output.
 */
public final class CalHeartbeatFactory {

    private CalHeartbeatFactory() {
    }

    public static CalHeartbeat create(String type, String name, String status, String data) {
        return new CalHeartbeat(type, name, status, data);
    }

    /**
     * One heartbeat, sent when it is completed.
     */
    public static final class CalHeartbeat {
        private final String type;
        private final String name;
        private final String status;
        private final String data;

        private CalHeartbeat(String type, String name, String status, String data) {
            this.type = type;
            this.name = name;
            this.status = status;
            this.data = data;
        }

        public void completed() {
            System.out.println("heartbeat type=" + type + " name=" + name + " status=" + status + " data=" + data);
        }
    }
}
