/*
 * Holds one EPC rewrite request: the tag's current EPC, the EPC to write and an access password,
 * plus IsWrite, which Reader.writeEpc sets from the wrapper's result.
 */
package reader;

public class EpcWrite {

    public String CurrentEpc;

    public String NewEpc;

    public String AccessPassword;

    public boolean IsWrite;

    public EpcWrite(String currentEpc, String newEpc, String accesspassword) {
        this.CurrentEpc = currentEpc;
        this.NewEpc = newEpc;
        this.AccessPassword = accesspassword;
        this.IsWrite = false;
    }

    public EpcWrite(String currentEpc, String newEpc) {
        this.CurrentEpc = currentEpc;
        this.NewEpc = newEpc;
        this.AccessPassword = "00000000";
        this.IsWrite = false;
    }
}
