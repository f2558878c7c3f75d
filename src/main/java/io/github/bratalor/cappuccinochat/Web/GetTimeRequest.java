/*
 * Empty body for the getTime POST; it serializes to an empty JSON object.
 */
package io.github.bratalor.cappuccinochat.Web;

public class GetTimeRequest {

    public GetTimeRequest() {
    }
}
