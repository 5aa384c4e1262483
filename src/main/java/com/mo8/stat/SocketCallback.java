/*
 * Passed to StasticManager.refreshToken. socketConnected fires only after a connect succeeds, and
 * socketDisconnect fires last whether or not an answer came.
 */
package com.mo8.stat;

import java.util.Map;

/**
 * Hears one exchange with the statistics server; called on StasticManager's background thread.
 */
public interface SocketCallback {

	/**
	 * The server's answer: "Command" and the answer's fields.
	 */
	void socketReceive(Map<String, Object> map);

	void socketConnected();

	/**
	 * The exchange is over, answered or failed.
	 */
	void socketDisconnect();
}
