package reader;

/**
 * Selects how tag lines are reported: as they come, each EPC once per round, or by POS detection.
 */
public enum ReportMode {
    Normal,
    Barcode,
    POS
}
