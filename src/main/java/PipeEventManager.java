/*
 * Routes script and pipe events to listeners in two forms. Kind-0 registrations are handlers
 * grouped per key in a table, and kind-1 registrations are appended to per-type arrays. postEvent
 * and fireEvent only queue work in deferredOps, and flushDeferred later runs it: kind-0 entries
 * start matching handler nodes through pipeListener, kind-1 entries set start times on enabled
 * nodes whose subject matches. pipeListener must be assigned before events are added or fired.
 * When setRepeatEvent reports a key, the next handler firing starts only the recorded key and
 * handler pairs and then clears them.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class PipeEventManager
{

public SceneRunner pipeListener;
private Hashtable handlersByKey;
private boolean hasPendingRead;
private Vector pendingKeys;
private Vector pendingValues;
/**
 * One slot per event type, each holding a growing array of kind-1 registrations; the 32 slots
 * require types below 32.
 */
private EventRegistration queuedEvents[][] = null;
private Vector deferredOps;
private static PipeEventManager instance = null;

public PipeEventManager()
{
	pipeListener = null;
	handlersByKey = null;
	hasPendingRead = false;
	deferredOps = new Vector();
	queuedEvents = new EventRegistration[32][];
	pendingKeys = new Vector();
	pendingValues = new Vector();
}

public static PipeEventManager getInstance()
{
	if(instance == null)
		instance = new PipeEventManager();
	return instance;
}

public void clearAll()
{
	if(handlersByKey != null)
		handlersByKey.clear();
	// Only the handler table and the queued registrations are cleared; deferred operations and
	// pending pairs are kept.
	if(queuedEvents != null)
		queuedEvents = new EventRegistration[32][];
}

public static boolean isTextDirectionEvent(String name)
{
	return name.equals("text.direction.right_off") || name.equals("text.direction.right_on") || name.equals("text.direction.left_off") || name.equals("text.direction.left_on") || name.equals("text.direction.top_off") || name.equals("text.direction.top_on") || name.equals("text.direction.bottom_off") || name.equals("text.direction.bottom_on");
}

public static boolean isPipeEvent(String name)
{
	return name.equals("pipe.requestReadContent") || name.equals("pipe.beginReadContent") || name.equals("pipe.endReadContent") || name.equals("pipe.stopReadContent") || name.equals("pipe.beginProcessContent") || name.equals("pipe.endProcessContent") || name.equals("pipe.stopProcessContent") || name.equals("pipe.HTTP.lowNetworkPerformance") || name.equals("pipe.cache.hit") || name.equals("pipe.cache.miss") || name.equals("pipe.network.active") || name.equals("pipe.network.inactive");
}

public void addEvent(EventRegistration registration)
{
	if(registration.kind == 0)
	{
		String key;
		Vector handlers;

		// The handler table is created on the first kind-0 registration.
		if(handlersByKey == null)
			handlersByKey = new Hashtable(20);
		key = registration.key;
		if((handlers = (Vector)handlersByKey.get(key)) == null)
			handlers = new Vector();
		// A registration with the same event name and handler as one already stored is ignored,
		// and pipeListener is not called for it.
		if(!hasHandler(registration))
		{
			handlers.addElement(registration);
			handlersByKey.put(key, handlers);
			// Errors from pipeListener, including when it is unset, are swallowed; the
			// registration stays stored either way.
			try
			{
				pipeListener.setRepeatBBEvent(registration.key);
				// When setRepeatEvent returns true, the key and handler are recorded so the next
				// fireHandlers call starts only these pairs.
				if(pipeListener.setRepeatEvent(registration.key))
				{
					pendingKeys.addElement(key);
					pendingValues.addElement(registration.handler);
					hasPendingRead = true;
				}
			}
			catch(Exception exception) { }
		}
		return;
	}
	if(registration.kind == 1)
		synchronized(queuedEvents)
		{
			// Types 11 to 14 share the queue of type 7.
			if(registration.type == 11 || registration.type == 12 || registration.type == 13 || registration.type == 14)
				registration.type = 7;
			// Each addition replaces the slot with an array one longer; a slot of 2 registrations
			// is copied into a new array of 3.
			if(queuedEvents[registration.type] == null)
			{
				queuedEvents[registration.type] = new EventRegistration[1];
				queuedEvents[registration.type][0] = registration;
			} else
			{
				EventRegistration registrations[] = queuedEvents[registration.type];
				queuedEvents[registration.type] = new EventRegistration[registrations.length + 1];
				System.arraycopy(registrations, 0, queuedEvents[registration.type], 0, registrations.length);
				queuedEvents[registration.type][registrations.length] = registration;
			}
		}
}

public void removeHandler(EventRegistration registration)
{
	if(registration.kind != 0 || handlersByKey == null)
		return;
	Vector handlers;
	if((handlers = (Vector)handlersByKey.get(registration.key)) != null)
	{
		for(int i = 0; i < handlers.size(); i++)
		{
			EventRegistration registered;

			// Only the first registration matching both handler and event name is removed.
			if((registered = (EventRegistration)handlers.elementAt(i)).handler.equals(registration.handler) && registered.eventName.equals(registration.eventName))
			{
				handlers.removeElementAt(i);
				handlersByKey.put(registration.key, handlers);
				return;
			}
		}

	}
	if(handlers == null)
		handlersByKey.remove(registration.key);
}

public void removeHandlers(String key, String handlerIds[])
{
	if(handlersByKey == null)
		return;
	Vector handlers;

	if((handlers = (Vector)handlersByKey.get(key)) == null)
		return;
	EventRegistration registrations[] = new EventRegistration[handlers.size()];
	// A snapshot is iterated because removeHandler shrinks the live Vector, which would shift
	// later elements under a live index.
	handlers.copyInto(registrations);
	for(int j = 0; j < registrations.length; j++)
	{

		String eventName = registrations[j].eventName;
		// Every handler id is tried against each stored event name of the key; attempts that find
		// no match do nothing.
		for(int i = handlerIds.length - 1; i >= 0; i--)
		{
			removeHandler(new EventRegistration(eventName, key, handlerIds[i]));
		}

	}
}

public void clearHandlers()
{
	if(handlersByKey != null)
		handlersByKey.clear();
}

private boolean hasHandler(EventRegistration registration)
{
	if(registration.kind != 0 || handlersByKey == null)
		return false;
	Vector handlers;
	if((handlers = (Vector)handlersByKey.get(registration.key)) != null)
	{
		for(int i = 0; i < handlers.size(); i++)
		{
			EventRegistration registered;

			// A null handler in the query acts as a wildcard, so any handler registered under that
			// event name and key counts.
			if((registered = (EventRegistration)handlers.elementAt(i)).eventName.equals(registration.eventName) && (registered.handler.equals(registration.handler) || registration.handler == null))
				return true;
		}

		return false;
	} else
	{
		return false;
	}
}

/**
 * Returns the registrations of the key with the given event name, an empty Vector when none match,
 * or null when the key or the table is absent.
 */
private Vector findHandlers(String key, String eventName)
{
	if(handlersByKey != null)
	{
		Vector found = new Vector();
		Vector handlers;
		if((handlers = (Vector)handlersByKey.get(key)) != null)
		{
			for(int i = 0; i < handlers.size(); i++)
			{
				EventRegistration registration;

				if((registration = (EventRegistration)handlers.elementAt(i)).eventName.equals(eventName))
					found.addElement(registration);
			}

			return found;
		} else
		{
			return null;
		}
	} else
	{
		return null;
	}
}

private void fireHandlers(String key, String eventName)
{
	Vector handlers;
	if((handlers = findHandlers(key, eventName)) != null)
	{
		for(int i = 0; i < handlers.size(); i++)
		{
			try
			{
                // While pairs are pending, only handlers whose key and handler equal a recorded
                // pair are started; other handlers are skipped.
                if(hasPendingRead)
                {
                    for(int j = 0; j < pendingKeys.size(); j++)
                    {
                        if(((EventRegistration)handlers.elementAt(i)).key.equals(pendingKeys.elementAt(j)) && ((EventRegistration)handlers.elementAt(i)).handler.equals(pendingValues.elementAt(j)))
                            pipeListener.startNode(((EventRegistration)handlers.elementAt(i)).handler);
                    }

                } else
                {
                    pipeListener.startNode(((EventRegistration)handlers.elementAt(i)).handler);
                }
            }
			catch(Exception exception) { }
		}

	}
	// Pending pairs are cleared after every call, even when no handler was found, so they affect
	// only one firing.
	hasPendingRead = false;
	pendingKeys = new Vector();
	pendingValues = new Vector();
}

private void startQueuedListeners(byte type, TypedValue subject)
{
    if(queuedEvents != null)
    {
        synchronized(queuedEvents)
        {
            EventRegistration registrations[];
            if((registrations = queuedEvents[type]) != null)
                for(int i = 0; i < registrations.length; i++)
                    if(subject.toString().equals(registrations[i].subject.toString()))
                    {
                        TypedValue listener;
                        if((listener = registrations[i].listener).bound != null && (listener.bound instanceof Node))
                        {
                            Node node;
                            if((node = (Node)listener.bound) != null && node.enabled)
                                node.setStartTime(-17);
                        }
                    }

        }
        return;
    } else
    {
        return;
    }
}

public boolean postEvent(String eventName, String key)
{
	// Work is queued only when some handler exists for the event name and key; the return value
	// tells the caller whether it was queued.
	if(hasHandler(new EventRegistration(eventName, key, null)))
	{
		deferredOps.addElement(new EventRegistration(eventName, key, null));
		return true;
	} else
	{
		return false;
	}
}

public void fireEvent(byte type, TypedValue source)
{
    // The last event type is reported before the queue is scanned.
    pipeListener.setLastEvent(type);
    synchronized(queuedEvents)
    {
        EventRegistration registrations[];
        if((registrations = queuedEvents[type]) != null)
            for(int i = 0; i < registrations.length; i++)
            {
                TypedValue subject;
                if((subject = registrations[i].subject) != null)
                {
                    // Placements, timed nodes and sprites match when their source or target equals
                    // the fired source; each match queues an operation carrying the type and that
                    // object's data.
                    if(subject.bound instanceof ObjectPlacement)
                    {
                        ObjectPlacement placement = (ObjectPlacement)subject.bound;
                        if(placement.source.equals(source))
                        {
                            deferredOps.addElement(new EventRegistration(type, placement.getData(), null));
                        }
                    }
                    else if(subject.bound instanceof TimedNode)
                    {
                        TimedNode timedNode = (TimedNode)subject.bound;
                        if(timedNode.target.equals(source))
                        {
                            deferredOps.addElement(new EventRegistration(type, timedNode.getData(), null));
                        }
                    }
                    else if(subject.bound instanceof SpriteObject)
                    {
                        SpriteObject sprite = (SpriteObject)subject.bound;
                        if(sprite.target.equals(source))
                        {
                            deferredOps.addElement(new EventRegistration(type, sprite.getData(), null));
                        }
                    }
                }

            }

    }
}

public void flushDeferred()
{
	// The size is re-read on every pass, so operations appended during the flush are also run
	// before the list is emptied.
	for(int i = 0; i < deferredOps.size(); i++)
	{
		EventRegistration registration;
		if((registration = (EventRegistration)deferredOps.elementAt(i)).kind == 0)
			fireHandlers(registration.key, registration.eventName);
		else
		if(registration.kind == 1)
			startQueuedListeners(registration.type, registration.subject);

	}

	deferredOps.removeAllElements();
}
}
