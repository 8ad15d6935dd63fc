/*
 * Checked exception type constructed from an error message text string.
 */
package ru.rennezo.beat24.api.errors;

public class InternalServerError extends Exception {

	public InternalServerError(String errorMessage) {

	}
}
