/*
 * Holds the time string that the getTime response carries under its time key.
 */
package io.github.bratalor.cappuccinochat.Web;

public class GetTimeResponse {

    private String time;

    public String getTime() {
        return time;
    }

    public GetTimeResponse(String time) {
        this.time = time;
    }
}
