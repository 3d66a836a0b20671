package reader;

import java.util.Date;

public final class Util {

    /**
     * Returns the time between start and end in milliseconds.
     */
    public static double calcDiffTime(Date start, Date end) {
        // Negative when end is before start; the result is always a whole number.
        return end.getTime() - start.getTime();
    }

}
