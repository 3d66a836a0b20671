/*
 * Sleeps 1.5 seconds between two Date readings and prints their difference from Util.calcDiffTime,
 * about 1500 milliseconds; any exception is ignored.
 */
package examples;

import java.util.Date;

import reader.Util;

public class ElapsedTime {

    public static void main(String[] args) {
        try {
            Date start = new Date();
            Thread.sleep(1500);
            Date end = new Date();

            System.out.println("Elapsed time: " + Util.calcDiffTime(start, end));
        } catch (Exception ignored) { }
    }

}
