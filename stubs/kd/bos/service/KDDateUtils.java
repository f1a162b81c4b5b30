// Stand-in for the kd.bos platform: the time now, this machine's.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {

    public static Date now() {
        return new Date();
    }
}
