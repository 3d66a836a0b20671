/*
 * Prints each serial port name that Reader reports, one per line; building the Reader first
 * locates the executable.
 */
package examples;

import reader.Reader;

public class GetPorts {

    public static void main(String[] args) throws Exception {
        Reader r = new Reader();
        String[] ports = r.getAvaiablePorts();
        for (String port: ports) {
            System.out.println(port);
        }
    }
}
