/*
 * Declares an empty class with no fields or methods.
 */
package mx.talviren.tamps.crypto;

public class Certificates {
}
