package oracle.dbtools.raptor.controls;

/**
 * Receives the progress text of a long-running task.
 */
public interface IProgressFeedback {
	void feedback(String text);
}
