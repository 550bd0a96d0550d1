/*
 * Checked exception with no members of its own beyond Exception.
 */
package d.b.a;

public class InsufficientScannedQuestionsException extends Exception {
}
