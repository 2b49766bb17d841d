import java.util.Hashtable;
import java.util.Vector;

public final class PipeEventManager
{

public SceneRunner pipeListener;
private Hashtable handlersByKey;
private boolean hasPendingRead;
private Vector pendingKeys;
private Vector pendingValues;
private EventRegistration queuedEvents[][] = null;
private Vector deferredOps;
private static PipeEventManager instance = null;

public PipeEventManager()
{
	pipeListener = null;
	handlersByKey = null;
	hasPendingRead = false;
	pendingKeys = null;
	pendingValues = null;
	queuedEvents = null;
	deferredOps = null;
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
	if(queuedEvents != null)
		queuedEvents = new EventRegistration[32][];
}

public static boolean isTextDirectionEvent(String s)
{
	return s.equals("text.direction.right_off") || s.equals("text.direction.right_on") || s.equals("text.direction.left_off") || s.equals("text.direction.left_on") || s.equals("text.direction.top_off") || s.equals("text.direction.top_on") || s.equals("text.direction.bottom_off") || s.equals("text.direction.bottom_on");
}

public static boolean isPipeEvent(String s)
{
	return s.equals("pipe.requestReadContent") || s.equals("pipe.beginReadContent") || s.equals("pipe.endReadContent") || s.equals("pipe.stopReadContent") || s.equals("pipe.beginProcessContent") || s.equals("pipe.endProcessContent") || s.equals("pipe.stopProcessContent") || s.equals("pipe.HTTP.lowNetworkPerformance") || s.equals("pipe.cache.hit") || s.equals("pipe.cache.miss") || s.equals("pipe.network.active") || s.equals("pipe.network.inactive");
}

public void addEvent(EventRegistration eventregistration)
{
	if(eventregistration.kind == 0)
	{
		String s;
		Vector vector;

		if(handlersByKey == null)
			handlersByKey = new Hashtable(20);
		s = eventregistration.key;
		if((vector = (Vector)handlersByKey.get(s)) == null)
			vector = new Vector();
		if(!hasHandler(eventregistration))
		{
			vector.addElement(eventregistration);
			handlersByKey.put(s, vector);
			try
			{
				pipeListener.setRepeatBBEvent2(eventregistration.key);
				if(pipeListener.setRepeatEvent2(eventregistration.key))
				{
					pendingKeys.addElement(s);
					pendingValues.addElement(eventregistration.handler);
					hasPendingRead = true;
				}
			}
			catch(Exception exception) { }
		}
		return;
	}
	if(eventregistration.kind == 1)
		synchronized(queuedEvents)
		{
			// Types 11 to 14 share the queue of type 7.
			if(eventregistration.type == 11 || eventregistration.type == 12 || eventregistration.type == 13 || eventregistration.type == 14)
				eventregistration.type = 7;
			if(queuedEvents[eventregistration.type] == null)
			{
				queuedEvents[eventregistration.type] = new EventRegistration[1];
				queuedEvents[eventregistration.type][0] = eventregistration;
			} else
			{
				EventRegistration registrations[] = queuedEvents[eventregistration.type];
				queuedEvents[eventregistration.type] = new EventRegistration[registrations.length + 1];
				System.arraycopy(registrations, 0, queuedEvents[eventregistration.type], 0, registrations.length);
				queuedEvents[eventregistration.type][registrations.length] = eventregistration;
			}
		}
}

public void removeHandler(EventRegistration eventregistration)
{
	if(eventregistration.kind != 0 || handlersByKey == null)
		return;
	Vector vector;
	if((vector = (Vector)handlersByKey.get(eventregistration.key)) != null)
	{
		for(int i = 0; i < vector.size(); i++)
		{
			EventRegistration eventregistration1;

			if((eventregistration1 = (EventRegistration)vector.elementAt(i)).handler.equals(eventregistration.handler) && eventregistration1.eventName.equals(eventregistration.eventName))
			{
				vector.removeElementAt(i);
				handlersByKey.put(eventregistration.key, vector);
				return;
			}
		}

	}
	if(vector == null)
		handlersByKey.remove(eventregistration.key);
}

public void removeHandlers(String s, String as[])
{
	if(handlersByKey == null)
		return;
	Vector vector;

	if((vector = (Vector)handlersByKey.get(s)) == null)
		return;
	EventRegistration registrations[] = new EventRegistration[vector.size()];
	vector.copyInto(registrations);
	for(int j = 0; j < registrations.length; j++)
	{

		String s1 = registrations[j].eventName;
		for(int i = as.length - 1; i >= 0; i--)
		{
			String s2 = as[i];
			removeHandler(new EventRegistration(s1, s, s2));
		}

	}
}

public void clearHandlers()
{
	if(handlersByKey != null)
		handlersByKey.clear();
}

private boolean hasHandler(EventRegistration eventregistration)
{
	if(eventregistration.kind != 0 || handlersByKey == null)
		return false;
	Vector vector;
	if((vector = (Vector)handlersByKey.get(eventregistration.key)) != null)
	{
		for(int i = 0; i < vector.size(); i++)
		{
			EventRegistration eventregistration1;

			if((eventregistration1 = (EventRegistration)vector.elementAt(i)).eventName.equals(eventregistration.eventName) && (eventregistration1.handler.equals(eventregistration.handler) || eventregistration.handler == null))
				return true;
		}

		return false;
	} else
	{
		return false;
	}
}

private Vector findHandlers(String s, String s1)
{
	if(handlersByKey != null)
	{
		Vector vector = new Vector();
		Vector vector1;
		if((vector1 = (Vector)handlersByKey.get(s)) != null)
		{
			for(int i = 0; i < vector1.size(); i++)
			{
				EventRegistration eventregistration;

				if((eventregistration = (EventRegistration)vector1.elementAt(i)).eventName.equals(s1))
					vector.addElement(eventregistration);
			}

			return vector;
		} else
		{
			return null;
		}
	} else
	{
		return null;
	}
}

private void fireHandlers(String s, String s1)
{
	Vector vector;
	if((vector = findHandlers(s, s1)) != null)
	{
		for(int i = 0; i < vector.size(); i++)
		{
			try
			{
                if(hasPendingRead)
                {
                    for(int j = 0; j < pendingKeys.size(); j++)
                    {
                        if(((EventRegistration)vector.elementAt(i)).key.equals(pendingKeys.elementAt(j)) && ((EventRegistration)vector.elementAt(i)).handler.equals(pendingValues.elementAt(j)))
                            pipeListener.startNode2(((EventRegistration)vector.elementAt(i)).handler);
                    }

                } else
                {
                    pipeListener.startNode2(((EventRegistration)vector.elementAt(i)).handler);
                }
            }
			catch(Exception exception) { }
		}

	}
	hasPendingRead = false;
	pendingKeys = new Vector();
	pendingValues = new Vector();
}

private void applyToQueued(byte byte0, TypedValue typedvalue)
{
    if(queuedEvents != null)
    {
        synchronized(queuedEvents)
        {
            EventRegistration registrations[];
            if((registrations = queuedEvents[byte0]) != null)
                for(int i = 0; i < registrations.length; i++)
                    if(typedvalue.toString().equals(registrations[i].subject.toString()))
                    {
                        TypedValue typedvalue1;
                        if((typedvalue1 = registrations[i].listener).bound != null && (typedvalue1.bound instanceof Node))
                        {
                            Node node;
                            if((node = (Node)typedvalue1.bound) != null && node.enabled)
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

public boolean deferRegistration(String s, String s1)
{
	if(hasHandler(new EventRegistration(s, s1, null)))
	{
		deferredOps.addElement(new EventRegistration(s, s1, null));
		return true;
	} else
	{
		return false;
	}
}

public void fireEvent(byte byte0, TypedValue typedvalue)
{
    pipeListener.setQuality(byte0);
    synchronized(queuedEvents)
    {
        EventRegistration registrations[];
        if((registrations = queuedEvents[byte0]) != null)
            for(int i = 0; i < registrations.length; i++)
            {
                TypedValue typedvalue1;
                if((typedvalue1 = registrations[i].subject) != null)
                {
                    if(typedvalue1.bound instanceof ObjectPlacement)
                    {
                        ObjectPlacement objectplacement = (ObjectPlacement)typedvalue1.bound;
                        Node node = objectplacement;
                        if(objectplacement.source.equals(typedvalue))
                        {
                            TypedValue typedvalue3;
                            typedvalue3 = node.getData();
                            deferredOps.addElement(new EventRegistration(byte0, typedvalue3, null));
                        }
                    }
                    else if(typedvalue1.bound instanceof TimedNode)
                    {
                        TimedNode timednode = (TimedNode)typedvalue1.bound;
                        Node node1 = timednode;
                        if(timednode.target.equals(typedvalue))
                        {
                            TypedValue typedvalue4;
                            typedvalue4 = node1.getData();
                            deferredOps.addElement(new EventRegistration(byte0, typedvalue4, null));
                        }
                    }
                    else if(typedvalue1.bound instanceof SpriteObject)
                    {
                        SpriteObject spriteobject = (SpriteObject)typedvalue1.bound;
                        Node node2 = spriteobject;
                        if(spriteobject.target.equals(typedvalue))
                        {
                            TypedValue typedvalue5;
                            typedvalue5 = node2.getData();
                            deferredOps.addElement(new EventRegistration(byte0, typedvalue5, null));
                        }
                    }
                }

            }

    }
}

public void flushDeferred()
{
	for(int i = 0; i < deferredOps.size(); i++)
	{
		EventRegistration eventregistration;
		if((eventregistration = (EventRegistration)deferredOps.elementAt(i)).kind == 0)
			fireHandlers(eventregistration.key, eventregistration.eventName);
		else
		if(eventregistration.kind == 1)
			applyToQueued(eventregistration.type, eventregistration.subject);

	}

	deferredOps.removeAllElements();
}
}
