/*
 * Pairs an Object with the TicketState values it applies under; compatible accepts any context
 * when that array is null or empty, otherwise it needs at least one match.
 */
package net.dalvebex.checkPPML;

public class Occurrence {
	
	TicketState[] states;
	Object object;
	
	public Occurrence(Object object, TicketState[] states) {
		this.object = object;
		this.states = states;
	}
	
	public Object getObject() {
		return object;
	}
	
	public boolean compatible(TicketState context){
		if (states == null || states.length == 0) {
			return true;
		} else {
			for (int i = 0; i < states.length; i++) {
				if (context.compatible(states[i])) {
					return true;
				}
			}
			return false;
		}
	}
}
