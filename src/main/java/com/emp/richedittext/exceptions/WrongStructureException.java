/*
 * A checked exception type with no fields or constructors of its own.
 */
package com.emp.richedittext.exceptions;

public class WrongStructureException extends Exception {
}
