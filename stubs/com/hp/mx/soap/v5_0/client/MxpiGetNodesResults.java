package com.hp.mx.soap.v5_0.client;

/*
 * Stand-in for HP SIM's com.hp.mx.soap.v5_0.client.MxpiGetNodesResults: the nodes getNodes found.
 */
public class MxpiGetNodesResults {
	private final MxpiEZNode[]	nodes;

	MxpiGetNodesResults(MxpiEZNode[] nodes) {
		this.nodes = nodes;
	}

	public MxpiEZNode[] getNodes() {
		return	nodes;
	}
}
