/*
 * Receives progress messages as plain text for the implementer to show.
 */
package elbelor.etc;

public interface ProgressListener {
	void information(String msg);
}
