package com.pelviza.dimensions.enterprise.http.processor;

import android.os.SystemClock;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.cookie.CookieStore;
import com.pelviza.dimensions.enterprise.security.DateFormatter;
import com.pelviza.dimensions.enterprise.security.SecureHeaderGenerator;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * An extension of {@link StringRequestProcessor} that processes 503 responses carrying a Retry-After header
 * and retries the request.
 *
 */

public class RetryRequestProcessor extends StringRequestProcessor {

    // Http header used to send retry information
    protected static final String RETRY_AFTER_HEADER = "Retry-After";
    // StatusCode indicating that server is busy.
    protected static final int RETRY_STATUS_CODE = 503;
    // Configurable option indicating whether the retry-after header has to be considered or not
    protected boolean useRetryAfterHeader;
    // Calculated retry time
    private double retryAfterSeconds;
    // Random number generator
    private final Random random = new Random();
    // Response headers
    private Headers responseHeaders;

    /**
     * useRetryAfterHeader decides whether a parsed Retry-After value replaces the random backoff.
     */
    public RetryRequestProcessor(OkHttpClient okClient, CookieStore cookieStore, SecureHeaderGenerator secureHeaderGenerator, boolean useRetryAfterHeader) {
        super(okClient, cookieStore, secureHeaderGenerator);
        this.useRetryAfterHeader = useRetryAfterHeader;
        LOG_TAG = "HttpRetryRequestProcessor::";
    }

    /**
     * Checks if the response requires retrying the HTTP request.
     *
     * @return true if response requires retry of HTTP request
     */
    private boolean shouldRetry() {
        // Reads the headers stored by onResponseHeaders. A 503 without Retry-After is never
        // retried.
        return ((this.statusCode == RETRY_STATUS_CODE) && (this.responseHeaders.get(RETRY_AFTER_HEADER) != null));
    }

    /**
     * Returns milliseconds to delay retry. Check if we should use the 'Retry-After' header. If true
     * and the retry time is >= 0, use this value. Otherwise, wait a random backoff delay that grows with the
     * retry number.
     *
     * @return milliseconds to delay retry
     */
    private long computeRetryDelay(int retryNumber) {
        String logPrefix = LOG_TAG + Thread.currentThread().getName() + "::";
        long retryTimeMilliseconds;
        // retryAfterSeconds is -1 when no usable value was parsed, which sends the delay to the
        // backoff branch. A negative or NaN parse also lands there.
        if (this.useRetryAfterHeader && this.retryAfterSeconds >= 0) {
            LogFacade.verbose(logPrefix + "Using Retry-After header value for delay");
            // Sub-millisecond parts are truncated. For example, 1.5 seconds gives 1500 ms.
            retryTimeMilliseconds = (long) (this.retryAfterSeconds * 1000);
        } else {
            LogFacade.verbose(logPrefix + "Using exponential backoff for delay");
            int minTime = 1000;
            int maxTime;
            // Delay ranges per attempt: attempt 1 gives 1000 to 2000 ms, attempt 2 gives 1000 to
            // 4000 ms, attempt 3 gives 1000 to 8000 ms.
            switch (retryNumber) {
                case 2:
                    maxTime = 4000;
                    break;
                case 3:
                    maxTime = 8000;
                    break;
                default:
                    maxTime = 2000;
            }
            retryTimeMilliseconds = nextBackoffDelay(minTime, maxTime);
        }
        return retryTimeMilliseconds;
    }

    /**
     * Pause the thread for a delay gt/eq to zero.
     *
     * @param millis delay in milliseconds
     */
    protected void pause(long millis) {
        // SystemClock.sleep blocks the executor thread and does not stop early when interrupted.
        SystemClock.sleep(millis);
    }

    /**
     * Get exponential backoff delay with minimum and maximum
     *
     * @return value between min and max
     */
    protected long nextBackoffDelay(int min, int max) {
        // Both bounds are inclusive and max must be at least min. For example, min 1000 and max
        // 2000 gives 1000 + 0..1000.
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Handler for response headers
     *
     * @param response response headers
     */
    @Override
    protected void onResponseHeaders(Headers response) {
        super.onResponseHeaders(response);
        String logPrefix = LOG_TAG + Thread.currentThread().getName() + "::";
        this.responseHeaders = response;
        // Reset for every response so that a value from an earlier attempt is never reused.
        this.retryAfterSeconds = -1;

        // If we have the retry-after header...
        if (response.get(RETRY_AFTER_HEADER) != null) {
            // Now we need to parse it
            LogFacade.verbose(logPrefix + "Retry-After header found in response headers");
            // getDate returns null when the header is not an HTTP date, for example a plain "120".
            Date retryDate = response.getDate(RETRY_AFTER_HEADER);
            // We couldn't parse the retry-after header as an HTTP date, so try parsing it as a number of seconds
            if (retryDate == null) {
                LogFacade.verbose(logPrefix + "Retry-After header not an HTTP date, try to parse seconds");
                String secondsString = response.get(RETRY_AFTER_HEADER);
                if (secondsString != null) {
                    try {
                        // Accepts fractional values such as "1.5".
                        double seconds = Double.parseDouble(secondsString);
                        this.retryAfterSeconds = seconds;
                        LogFacade.verbose(logPrefix + "Retry-After " + seconds + " seconds");
                    } catch (NumberFormatException e) {
                        // Can't parse as seconds, so just continue with default value of -1
                        this.retryAfterSeconds = -1;
                        LogFacade.verbose(logPrefix + "Failed to parse seconds, should fallback to exponential backoff now");
                    }
                }
            } else {
                LogFacade.verbose(logPrefix + "Retry-After header is an HTTP date: " + (new DateFormatter()).formatUtcTime(retryDate.getTime(), true));
                // Retry date is in the future
                long nowTicks = System.currentTimeMillis();
                if (retryDate.compareTo(new Date(nowTicks)) > 0) {
                    LogFacade.verbose(logPrefix + "Date is in future, calculating delay time");
                    // Dividing by 1000.0 keeps fractions of a second. For example, 2500 ms ahead
                    // gives 2.5 seconds.
                    this.retryAfterSeconds = (retryDate.getTime() - nowTicks) / 1000.0;
                } else {
                    // Retry date is in the past, so don't wait at all
                    this.retryAfterSeconds = 0;
                    LogFacade.verbose(logPrefix + "Date is in the past, delay will be 0 seconds");
                }
            }
        }
    }

    /**
     * Add request information (retry logic)
     *
     * @param request request to retry
     * @throws IOException
     */
    @Override
    protected void onRequest(Request request) throws IOException {
        super.onRequest(request);
        String logPrefix = LOG_TAG + Thread.currentThread().getName() + "::";
        LogFacade.verbose(logPrefix + "Response code: " + statusCode + ", Retry-After header: " + this.responseHeaders.get(RETRY_AFTER_HEADER));

        // Check if we should retry
        if (shouldRetry()) {
            // There are at most three retries. The loop stops once retryNumber reaches 4, even if
            // the response is still a retryable 503.
            int retryNumber = 1;
            do {
                // Wait to send retry request
                long retryAfterMilliseconds = computeRetryDelay(retryNumber);
                LogFacade.verbose(logPrefix + "Retry number: " + retryNumber + ", delay: " + retryAfterMilliseconds + " ms");
                long startTimeMilliseconds = System.currentTimeMillis();
                this.pause(retryAfterMilliseconds);
                LogFacade.verbose(logPrefix + "Waited " + (System.currentTimeMillis() - startTimeMilliseconds) + " ms");

                // Execute retry request
                executeRequest(request);

                retryNumber += 1;
            } while (this.shouldRetry() && retryNumber < 4);
        }
    }
}
