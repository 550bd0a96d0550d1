/*
 * Checked exception that declares nothing beyond what Exception provides.
 */
package d.b.a;

public class NoPaperDetectedException extends Exception {
}
