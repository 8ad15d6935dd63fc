/*
 * Outcome codes of a request, each able to carry a response body.
 */
package ru.rennezo.beat24.api;

public enum Result_old {
    OK, SERVER_ERROR, CONNECTION_ERROR, FAILURE;
    public String responseEntity;
}
