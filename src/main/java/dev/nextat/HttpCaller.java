/*
 * Sends one task as a JSON POST to the URI in its endpoint and turns a 2xx JSON answer into a
 * TaskResponse. The constructor fixes the timeout, schema, worker id and extra headers once, and
 * call applies them to every request. The one timeout bounds both connecting and waiting for the
 * whole answer. Every outcome other than a non-null parsed answer ends in a NextAtException whose
 * message names the endpoint.
 */
package dev.nextat;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * POSTs a polled task as JSON to its endpoint and reads the answer as a TaskResponse. Every
 * failure becomes a NextAtException, so SchemaWorker.execute can reschedule or fail the task.
 */
class HttpCaller {

    /**
     * Both header names are package-visible so the tests can read them back from the requests they
     * receive.
     */
    static final String SCHEMA_HEADER = "X-NextAt-Schema";
    static final String WORKER_HEADER = "X-NextAt-Worker-Id";

    /**
     * One static mapper both writes outgoing tasks and reads answers for every instance.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpClient client;
    private final Duration timeout;
    private final String schema;
    private final String workerId;
    private final Map<String, String> headers;

    HttpCaller(long httpTimeoutMs, String schema, String workerId, Map<String, String> headers) {
        this.timeout = Duration.ofMillis(httpTimeoutMs);
        // connectTimeout only limits setting up the connection; the same value set on each request
        // in call limits waiting for the response.
        this.client = HttpClient.newBuilder().connectTimeout(timeout).build();
        this.schema = schema;
        this.workerId = workerId;
        // The map is stored as passed, so later changes to it by its owner show up in later
        // requests.
        this.headers = headers;
    }

    TaskResponse call(Task task) {
        HttpResponse<String> response;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(task.getEndpoint()))
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .header(SCHEMA_HEADER, schema)
                    .header(WORKER_HEADER, workerId)
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(task)));
            // The extra headers come after the fixed ones, and header adds a value rather than
            // replacing one, so a key such as Content-Type would be sent twice. A restricted
            // header name makes the builder throw, which the RuntimeException branch below
            // reports.
            headers.forEach(request::header);
            // send blocks this thread until the answer arrives or the timeout fires.
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException e) {
            // HttpTimeoutException is a subclass of IOException, so it must be caught before the
            // broader branch to get its own message.
            throw new NextAtException("Timed out after " + timeout.toMillis() + " ms calling "
                    + task.getEndpoint(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // the thread can still see it.
            Thread.currentThread().interrupt();
            throw new NextAtException("Interrupted calling " + task.getEndpoint(), e);
        } catch (IOException | RuntimeException e) {
            // For example a refused connection, or an endpoint that is no valid http URI.
            throw new NextAtException("Call to " + task.getEndpoint() + " failed: " + e, e);
        }

        String body = response.body();
        // Integer division groups statuses by hundreds: 204 / 100 = 2 passes, while 301 gives 3
        // and 404 gives 4, and both throw.
        if (response.statusCode() / 100 != 2) {
            // Only the first 200 characters of the body go into the message, so a 1000-character
            // error page adds at most 200.
            throw new NextAtException("Endpoint " + task.getEndpoint() + " answered status "
                    + response.statusCode() + ": " + body.substring(0, Math.min(body.length(), 200)));
        }
        TaskResponse answer;
        try {
            answer = mapper.readValue(body, TaskResponse.class);
        } catch (IOException | RuntimeException e) {
            throw new NextAtException("Unreadable answer from " + task.getEndpoint() + ": " + e.getMessage(), e);
        }
        // The JSON literal null reads as no object at all.
        if (answer == null) {
            throw new NextAtException("Unreadable answer from " + task.getEndpoint() + ": " + body);
        }
        return answer;
    }
}
