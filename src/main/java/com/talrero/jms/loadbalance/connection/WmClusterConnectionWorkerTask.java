/*
 * Carries a task code, meant to be one of the TASK_ constants, and a vector of string parameters
 * for a cluster connection worker.
 */
package com.talrero.jms.loadbalance.connection;

import java.util.Vector;

public class WmClusterConnectionWorkerTask  
{

	protected static final int TASK_START			=	1;
	protected static final int TASK_RECONNECT		=	2;
	protected static final int TASK_STOP			=	3;
	protected static final int TASK_CLOSE			=	4;
	protected static final int TASK_PUBLISH			=	5;
	protected static final int TASK_TERMINATE		=	6;
	
	
	/**
	 * The constructor does not check it against the TASK_ constants.
	 */
	int				taskCode;
	Vector<String>			parameters;


	// TASK TYPE = one of the TASK_ constants
	WmClusterConnectionWorkerTask(int task, Vector<String> parameters) 
	{
		taskCode				= task;
		// Keeps the caller's Vector itself, not a copy.
		this.parameters			= parameters;
	}

}
