/*
 * Checks that Util.calcDiffTime returns end minus start in milliseconds as a double, negative when
 * end precedes start.
 */
package reader;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class UtilTest {

    @Test
    public void calcDiffTimeGivesMillisecondsNegativeWhenEndIsBeforeStart() {
        assertEquals(1500.0, Util.calcDiffTime(new Date(1000), new Date(2500)), 0);
        assertEquals(-1500.0, Util.calcDiffTime(new Date(2500), new Date(1000)), 0);
    }
}
