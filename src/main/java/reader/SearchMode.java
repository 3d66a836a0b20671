package reader;

/**
 * Sent to the executable by ordinal as --m, so the order of the constants matters.
 */
public enum SearchMode {
    AutoSeach,
    DualTarget,
    SingleTarget,
    SingleTargetBToA
}
