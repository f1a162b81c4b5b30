// Stand-in for the kd.bos platform: transactions on the stand-in's RecordStore.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String tag) {
        return new TXHandle();
    }
}
