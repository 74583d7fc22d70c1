// Stand-in for the platform (kd.bos): a logger.
package kd.bos.logging;

public class Log {
}
