/*
 * Callback for every report string the wrapper emits, from status lines to tag lines.
 */
package reader;

public interface OnTagReport {
    void onReport(String data);
}
