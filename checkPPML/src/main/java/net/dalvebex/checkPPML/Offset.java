/*
 * Mutable int cursor that the expression parser passes between calls, so each call advances one
 * shared position.
 */
package net.dalvebex.checkPPML;

class Offset {
	private int value;
	
	public Offset(int value) {
		set(value);
	}
	
	public final void set(int value) {
		this.value = value;
	}
	
	public final void inc() {
		value++;
	}
	
	public final int value() {
		return value;
	}
}
