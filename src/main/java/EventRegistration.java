/**
 * One event registration of PipeEventManager: a named handler (kind 0: event name,
 * source key, handler node id) or a queued media/bitmap event (kind 1: event type,
 * the subject value and the listener value).
 */
public final class EventRegistration
{
public int kind;
public String eventName;
public String key;
public String handler;
public byte type;
public TypedValue subject;
public TypedValue listener;

public EventRegistration(String eventName, String key, String handler)
	{
	this.kind = 0;
	this.eventName = eventName;
	this.key = key;
	this.handler = handler;
	}

public EventRegistration(byte type, TypedValue subject, TypedValue listener)
	{
	this.kind = 1;
	this.type = type;
	this.subject = subject;
	this.listener = listener;
	}
}
