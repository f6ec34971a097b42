/*
 * Progress listener that can also be asked to pause.
 */
package cyrimex.core.listener;

public interface PauseableProgressListener extends ProgressListener {

    public void pause();
}
