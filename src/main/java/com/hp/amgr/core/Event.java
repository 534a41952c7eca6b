/*
 * Creates events through static create methods, which first check that the event type and, where
 * one is given, the eventer should be detected, and then call a private constructor. Each
 * constructor copies the type's default severity and calls finishConstruct. That method registers
 * the event with the shared Data model and, for types marked for SIM, posts it through the
 * SimCommunicator when one exists. Eventer and location are held as keys and resolved to entities
 * through Data whenever names or strings are needed. Keys are built lazily from the creation time
 * plus a shared counter.
 */
package com.hp.amgr.core;

import com.hp.amgr.util.Ukey;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * An event raised against an eventable entity, optionally with a location
 * and an info text. Events are added to the data model when created and
 * may be forwarded to SIM.
 */
public class Event extends Entity  
	implements 	
	Remotable
{
	/**
	 * Every event key starts with this prefix, and belongs relies on it to recognise event keys.
	 */
	private static final String UKEYPREFIX = "e:";
	static Logger logger =
	    Logger.getLogger("am.event");

	/**
	 * Lifecycle states of an event; label is a one-letter code and simState is the text that
	 * getSimState hands to SIM.
	 */
	public enum State {
		ACTIVE("A", "ACTIVE"), 
		CLEARED("C", "CLEARED"), 
		INPROGRESS("I", "INPROGRESS");
		private final String label;
		private final String simState;
		/**
		 * @param label2
		 */
		private State(String label2, String simState) {
			this.label = label2;
			this.simState = simState;
			
		}
		/**
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}
		/**
		 * @return the simState
		 */
		public String getSimState() {
			return simState;
		}
	}; 

	
	/**
	 * Separate from the ukey inherited from Entity; getUkey fills and returns only this field, so
	 * Entity.setUkey and trash leave it unchanged.
	 */
	Ukey ukey = null;
	Ukey eventer = null;
	Ukey location = null;
	String info = null;
	EventType eventType = null;
	State state = State.ACTIVE;
	String owner = null;
	String comment = null;
    EventType.Severity severity;
	boolean sentToSim = false;
	
	/**
	 * Shared sequence guarded by lockObj, so events created in the same millisecond still get
	 * distinct keys.
	 */
	private static long counter = 0;
	private static final Object lockObj = new Object();

	/**
	 * Does this Event match the eventable object?
	 */
	public boolean matches(Eventable eventer) {
		if (this.eventer != null && this.eventer.sameAs(eventer.getUkey()))
			return true;
		return false;
	}
	
	/**
	 * Return Ukey of this Event
	 */
	public Ukey getUkey() {
		// Built on first call: with ctime 5000 and counter 0 the key is e:5000:0 and counter
		// becomes 1, so the next new key in that millisecond is e:5000:1.
		if (ukey == null) {
			synchronized (lockObj) {
				ukey = new Ukey(UKEYPREFIX + ctime + ":" + counter);
				counter++;
			}
		} 
		return ukey;
	}
	
	/**
	 * Does the Ukey belong to the Event class?
	 */
	public boolean belongs(Ukey ukey) {
		return ukey.startsWith(UKEYPREFIX);
	}

	public String toString()
	{
		// Eventer and location names are looked up through Data, so both keys must still resolve
		// to entities there.
		String s = "event";
		if (eventer != null)
			s += " eventer=" + Data.getData().getEventable(eventer).getName();
		if (location != null)
			s += " location=" + Data.getData().getEventable(location).getName();
		if (info != null)
			s += " info=\"" + info + "\"";
		if (eventType != null)
			s += " eventType=" + eventType.getName();
		s += " state=" + state;
		s += " severity=" + severity;
		return s;
	}
	
	/**
	 * Unlike the private constructors, this one skips finishConstruct, so the event is neither
	 * added to Data nor posted to SIM.
	 */
	protected Event() {}
	
	private Event(EventType.Type type)
	{
		sentToSim = false;
		eventType = EventType.get(type);
		severity = eventType.getSeverity();
		finishConstruct(this);
	}

	private Event(EventType.Type type, String info)
	{
		sentToSim = false;
		eventType = EventType.get(type);
		this.info = info;
		severity = eventType.getSeverity();
		finishConstruct(this);
	}

	private Event(EventType.Type type, Ukey eventer)	
	{
		sentToSim = false;
		eventType = EventType.get(type);
		this.eventer = eventer;
		severity = eventType.getSeverity();
		finishConstruct(this);
	}

	private Event(EventType.Type type, Ukey eventer, Ukey location)	
	{
		sentToSim = false;
		eventType = EventType.get(type);
		this.eventer = eventer;
		this.location = location;
		severity = eventType.getSeverity();
		finishConstruct(this);
	}

	private Event(EventType.Type type, Ukey eventer, String info)	
	{
		sentToSim = false;
		eventType = EventType.get(type);
		this.eventer = eventer;
		this.info = info;
		severity = eventType.getSeverity();
		finishConstruct(this);
	}

	private Event(EventType.Type type, String info, Ukey location)
	{
		sentToSim = false;
		eventType = EventType.get(type);
		this.location = location;
		this.info = info;
		severity = eventType.getSeverity();
		finishConstruct(this);
	}

	/**
	 * Called last in every private constructor, so all fields are set before Data stores the event
	 * and SIM receives it; the early return keeps logging to one line, tagged tosim only when the
	 * event was posted.
	 */
	private void finishConstruct(Event e) {
		// add object to the data model
		Data.getData().addEvent(e);
		if (eventType.sendToSIM()) {
			SimCommunicator simComInstance = SimCommunicator.getSimCommunicator();
			if (simComInstance != null) {
				simComInstance.postSimEvent(this);
				logger.fine("new event time=" + ctime + " location=" + location + " eventtype=" +
						eventType.getName() + " tosim");
				return;
			}
		}
		logger.fine("new event time=" + ctime + " location=" + location + " eventtype=" +
				eventType.getName());
	}

	public EventType getEventType() { return eventType; }
	
	/**
	 * Fills the array in the hashtable's enumeration order, which need not match creation order.
	 */
	public static Event[] toArray(Hashtable<Ukey, Event> h) {
		Event[] array = new Event[h.size()];
		int i = 0;
		for (Enumeration e = h.elements(); e.hasMoreElements(); )
			array[i++] = (Event)e.nextElement();
		return array;
	}

	public static Event[] toArray(Vector<Event> v) {
		Event[] array = new Event[v.size()];
		for (int i = 0; i < v.size(); i++)
			array[i] = v.get(i);
		return array;
	}

	public State getState() { return state; }
	
	public boolean isSim() { return eventType.isSim(); }
	
	public boolean wasSentToSim() { return sentToSim; }
	
	public void setSentToSim(boolean b) { sentToSim = b; }

	public EventType.Severity getSeverity() {
		return severity;
	}
	
	public Eventable getEventable()
	{ 
		if (eventer == null)
			return null;
		return Data.getData().getEventable(eventer);
	}
	
	public Ukey getEventableKey()
	{ 
		return eventer;
	}
	
	/**
	 * Returns false when either key is null; otherwise the comparison goes through Ukey.sameAs.
	 */
	public boolean hasEventable(Ukey eventable)
	{
		if (eventer == null)
			return false;
		if (eventable == null)
			return false;
		return (eventable.sameAs(eventer));
	}
	
	public long getCreateTime() { return ctime; }
	
	/**
	 * Prefers the eventer's name; with no eventer it falls back to info, which may itself be null.
	 */
	public String getGenerator() {
		if (eventer != null) {
			Eventable e = Data.getData().getEventable(eventer);
			return e.getName();
		} else {
			if (info != null)
				return info;
			else
				return null;
		}
	}
	
	public String getEventableName() {
		if (eventer == null)
			return null;
		Eventable e = Data.getData().getEventable(eventer);
		return e.getName();
	}

	public Ukey getLocationKey() { return location; }
	
	public String getLocationName() {
		if (location == null)
			return null;
		else {
			Eventable e = Data.getData().getEventable(location);
			return e.getName();
		}
	}

	public boolean hasLocation() { return location != null; }
	
	public boolean hasSameLocation(Ukey ukey) {
		if ((location != null) && location.sameAs(ukey)) // already have a match
			return true;
		return false;
	}
		
	public String getInfo() { return info; }
	
	public String getOwner() { return owner; }
	
	public String getComment() { return comment; }
	
	public void setState(State s) { state = s; }
	
	public void setOwner(String o) { owner = o; }
	
	public void setComment(String c) { comment = c; }
	
	public void dump() { }

	private void setEventable(Ukey eventer) { this.eventer = eventer; }
	
	private void setLocation(Ukey location) { this.location = location; }
	
	/**
	 * Returns the event type's name rather than the inherited name field, which these constructors
	 * never set.
	 */
	public String getName() {
		return eventType.getName();
	}
	
	public String getSimType() {
		return eventType.getSimType();
	}
	
	public String getSimSeverity() {
		return severity.getSimSeverity();
	}

	public String getSimState() { return state.getSimState(); }

	/**
	 * Nothing is created unless both the type and this eventer pass detect; the new event is not
	 * returned because its constructor has already registered it.
	 */
	public static void create(EventType.Type type, 
			Eventable eventer)
	{
		if (!EventType.detect(type)) // this tells me what events it's okay to create
			return;
		if (!eventer.detect())
			return;
		new Event(type, eventer.getUkey());
	}
	
	/**
	 * eventer and location must be non-null because their keys are read; only the eventer's detect
	 * is checked, not the location's.
	 */
	public static void create(EventType.Type type, Eventable eventer, Eventable location) 
	{
		if (!EventType.detect(type)) // this tells me what events it's okay to create
			return;
		if (!eventer.detect())
			return;
		new Event(type, eventer.getUkey(), location.getUkey());
	}
	
	public static void create(EventType.Type type) 
	{
		if (!EventType.detect(type))
			return;
		new Event(type);
	}
	
	public static void create(EventType.Type type, String info) 
	{
		if (!EventType.detect(type))
			return;
		new Event(type, info);
	}
	
	public static void create(EventType.Type type, Eventable eventer, String info) 
	{
		if (!EventType.detect(type))
			return;
		if (!eventer.detect())
			return;
		new Event(type, eventer.getUkey(), info);
	}
	
	/**
	 * Only the type is checked, since there is no eventer; location must be non-null because its
	 * key is read.
	 */
	public static void create(EventType.Type type, String info, Eventable location) 
	{
		if (!EventType.detect(type))
			return;		
		new Event(type, info, location.getUkey());
	}
}
