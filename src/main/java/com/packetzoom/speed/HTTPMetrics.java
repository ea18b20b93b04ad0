/*
 * Holds the timing and outcome of one HTTP request and hands them to the engine as a metric. The
 * constructor stamps the start time, sets the method to GET and the status to kPZEnded.
 * firstByteReceived keeps only the first arrival time. end and cancel both mark the request
 * COMPLETE, and cancel also records kPZCanceled. sendNonPZMetric reports the collected fields in a
 * flattened form.
 */
package com.packetzoom.speed;

public class HTTPMetrics {
        public String url;
        public long startTimeInMillisec;
        public long firstByteTimeInMillisec;
        public PZRequestStatus statusCode;
        public long bytesReceived;
        public int conditions;
        public int httpStatusCode;
        public byte pzflags;
        public int linkedIndex;
        public String method;
        private RequestState state;
        public boolean isWhiteListed;
        public boolean isFromCache;

        private enum RequestState {
            READY,
            COMPLETE
        }

        public enum PZFailureReason {
            kPZUnknown,
            kPZErrorConnect,
            kPZErrorStatusCode,
            kPZErrorInputStream,
            kPZErrorInputStreamProgress,
        };

        public enum PZCancelReason {
            kPZUnknown,
            kPZCloseStream,
            kPZDisconnect,
        };

        /**
         * The engine receives these values as ordinals in sendNonPZMetric, so reordering or
         * inserting constants changes the numbers it gets.
         */
        public enum PZRequestStatus {
            kPZEnded,
            kPZTimedOut,
            kPZRemoved,
            kPZCanceled,
            kPZFailed,
            kPZAbandoned,
        };

        public HTTPMetrics(String url) {
            this.url = url;
            this.method = "GET";
            this.state = RequestState.READY;
            this.startTimeInMillisec = System.currentTimeMillis();
            // A request that is never cancelled or given another status reports as ended.
            this.statusCode = PZRequestStatus.kPZEnded;
        }

        /**
         * Zero means not yet recorded, so only the first call stamps the time and later calls
         * leave it alone.
         */
        public void firstByteReceived() {
            if (this.firstByteTimeInMillisec == 0) {
               this.firstByteTimeInMillisec = System.currentTimeMillis();
            }
        }

        public void end() {
            this.state = RequestState.COMPLETE;
        }

        public void setRequestMethod(String method) {
            this.method = method;
        }

        public boolean isGetRequest() {
            return this.method.equalsIgnoreCase("GET");
        }

        public boolean isComplete() {
            boolean complete = this.state == RequestState.COMPLETE ? true : false;
            return complete;
        }

        /**
         * Unlike end, this also overwrites statusCode, so a cancelled request reports kPZCanceled.
         */
        public void cancel() {
            statusCode = PZRequestStatus.kPZCanceled;
            state = RequestState.COMPLETE;
        }

        public void resetStartTime() {
            startTimeInMillisec = System.currentTimeMillis();
        }

        /**
         * The status is sent as its ordinal, bytesReceived is narrowed to int and conditions to
         * byte, so larger values wrap in the metric.
         */
        public void sendNonPZMetric(PacketZoomClient client) {
            PacketZoomClient.engine.sendMetric(this.statusCode.ordinal(), httpStatusCode, url,
                    pzflags,
                    (int) bytesReceived, (byte) conditions, linkedIndex,
                    startTimeInMillisec, firstByteTimeInMillisec, false);
        }
    }
