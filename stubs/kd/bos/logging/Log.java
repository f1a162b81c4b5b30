// Stand-in for the kd.bos platform: a log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(Throwable error);
}
