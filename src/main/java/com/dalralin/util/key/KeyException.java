/*
 * A checked exception with no message, declared by the Activation methods.
 */
package com.dalralin.util.key;

public class KeyException extends Exception {
}
