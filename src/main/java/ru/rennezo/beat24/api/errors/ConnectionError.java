/*
 * Checked exception type with no fields, message or extra behavior.
 */
package ru.rennezo.beat24.api.errors;

public class ConnectionError extends Exception {
}
