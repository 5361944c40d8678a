/*
 * Part of the billing stand-in (see IabHelper): a failed store call.
 */
package tw.ralvaza.iab;

public class IabException extends Exception {
}
