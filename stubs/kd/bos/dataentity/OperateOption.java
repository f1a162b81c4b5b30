// Stand-in for the kd.bos platform: the options of a save operation; the stand-in reads none.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
