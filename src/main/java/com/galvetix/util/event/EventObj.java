package com.galvetix.util.event;

/** An event with a numeric type and an attached object. */
public class EventObj {
	public int type;
	public Object obj;

	public EventObj(int type, Object obj) {
		this.type = type;
		this.obj = obj;
	}

	/**
	 * obj is printed through its own toString(). A null obj prints as "null".
	 */
	public String toString() {
		return getClass().getSimpleName() + "[type=" + type + ", obj=" + obj + "]";
	}
}
