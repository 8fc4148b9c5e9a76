/*
 * Mutable holder for one event type: a display name, an integer type code and an integer order.
 * TbEventType.getAll fills it from the id, name and order columns.
 */
package com.zalreria.antterminal.communication.results;

public class EventType {
	private String EventName;
	private int EventType;
	private int Order;

	public String getEventName() {
		return EventName;
	}

	public void setEventName(String eventName) {
		EventName = eventName;
	}

	public int getEventType() {
		return EventType;
	}

	public void setEventType(int eventType) {
		EventType = eventType;
	}

	public int getOrder() {
		return Order;
	}

	public void setOrder(int order) {
		Order = order;
	}

}
