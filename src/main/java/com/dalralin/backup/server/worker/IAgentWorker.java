/*
 * Lets a caller ask which of four lifecycle states a worker is in.
 */
package com.dalralin.backup.server.worker;

public interface IAgentWorker {
	enum WorkerState {
		READY, RUNNING, SUCCESS, FAILED
	}

	WorkerState getWorkerState();
}
