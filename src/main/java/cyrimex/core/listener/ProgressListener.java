/*
 * Receives percentage progress updates and a final success flag.
 */
package cyrimex.core.listener;

/**
 * 用于多线程环境，通知执行结果
 */
public interface ProgressListener {

    public void progress(int percent);

    public void done(boolean success);
}
