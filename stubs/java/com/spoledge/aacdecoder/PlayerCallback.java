/*
 * Stand-in for the AAC decoder library's PlayerCallback (com.spoledge.aacdecoder), which no
 * registry serves. Only the members that MultiPlayer calls.
 */
package com.spoledge.aacdecoder;

public interface PlayerCallback {
	void playerStarted();

	void playerStopped(int perf);

	void playerException(Throwable t);
}
