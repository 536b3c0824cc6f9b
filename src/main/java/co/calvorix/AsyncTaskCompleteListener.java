/*
 * Receives a request's reply body with its caller-chosen code, or a failure.
 */
package co.calvorix;

public interface AsyncTaskCompleteListener {
    void onTaskCompleted(String response, int code);

    void onTimeOut();
}
