/*
 * Listens for SMS text messages on push-registry connections and parses fields marked ';A', ';H',
 * ';C', ';T' and ';N'. It either drives a SceneRunner directly or, when the application was
 * started by push, records state for later. start opens each registered connection with this
 * object as its listener. notifyIncomingMessage stores the payload and runs handleMessage, which
 * handles the action, hiding and muting, and navigation. stop then applies the ';T' text
 * assignments and ';N' node starts through applyPending. pushLaunched and firstRun are set in the
 * constructor from whether any push connection has input waiting.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

//------------------------------------------------------------------------------------------
// SmsHandler
//------------------------------------------------------------------------------------------
public final class SmsHandler implements MessageListener
{
//------------------------------------------------------------------------------------------
public boolean hidden = true;
/**
 * Set instead of dispatching quit when push-launched and a quit is requested.
 */
public boolean quitPending = false;
public String resourceUrl = null;
public boolean muted = false;
public boolean pushLaunched = false;
public SceneRunner sceneRunner;
private RichMedia midlet;
private boolean	firstRun = true;
private MessageConnection[]connections;
private String payload = null;

//------------------------------------------------------------------------------------------
public SmsHandler()
	{
	String[] conns;
	// if has any, set state false.
	if( (conns = PushRegistry.listConnections(true)).length>0 )
		{
		// Input waiting on a push connection at construction means the push registry started the
		// application.
		this.pushLaunched = true;
		firstRun = false;
		}
	}


//------------------------------------------------------------------------------------------
public final void closeConnections()
	{
	// connections exists only after start. Close failures are ignored so every connection still
	// gets a close attempt.
	for(int i=connections.length-1;i>=0;i--)
		{
		if(connections[i]==null)continue;
		try{
		   connections[i].close();
		}catch(Exception e)
		{
		}
		}
	}

//------------------------------------------------------------------------------------------
public final void start( RichMedia r )
	{
	this.midlet = r;
	// create a MessageConnection object for each SMS connection that has registered (SmsRegister). Register to listen for messages.
	// get an array of all the registered connections
	String[] conns = null;
	// listConnections(false) returns every registered connection, with or without pending input;
	// an open that fails leaves its slot null, which closeConnections skips.
	if( (conns = PushRegistry.listConnections(false)) != null )
		{
		// loop...one connection for each connection registered for comm.
		connections = new MessageConnection[conns.length];
		for(int i=conns.length-1; i>=0;i--)
			{
			try{
			   MessageConnection conn = (MessageConnection)Connector.open(conns[i]);
			   conn.setMessageListener(this);
			   connections[i] = conn;
			}catch(Exception e)
			{
			conns = null;
			}
			}
		}
	}

//------------------------------------------------------------------------------------------
public final void stop()
	{
	// Stopping applies any stored payload and leaves connections open.
	applyPending();
	}

//------------------------------------------------------------------------------------------
// messageListener m, sniffer of incoming sms'ses
//------------------------------------------------------------------------------------------
public final void notifyIncomingMessage( MessageConnection conn )
	{
	// First retrieve the message from the connection with receive(). Then cast the message to TextMessage and retrieve the payload data.
	// the receive() method of an MessageConnection object will retrieve a Message object.
	try{
		Message msg = null;
	   // Non-text messages are received and dropped; any exception clears the stored payload.
	   if(( msg = conn.receive() ) instanceof TextMessage )
		{
		payload = ((TextMessage)msg).getPayloadText();
		if( payload != null )
			{
			handleMessage( payload );
			}
		}
	}catch(Exception ce)
	{
	payload = null;
	}
	}

//------------------------------------------------------------------------------------------
private boolean applyPending()
	{
	// Needs sceneRunner. Any failure returns false before payload is cleared, so the payload stays
	// stored.
	if( payload!=null )
		{
		Vector parts;
		if( (parts = splitTokens( payload, ";T") )!=null )
			{
			try{
			 for( int i = 0; i < parts.size(); i++)
				{
				int index = 0;
				String nv = (String)parts.elementAt(i);
				// Each ';T' field splits at its first '='; for example 'x;Ttitle=Hi;Nmain' sets
				// title to Hi and then starts node main. A field with no '=' throws and makes the
				// method return false.
				String name = nv.substring(0,(index=nv.indexOf("=")));
				String value = nv.substring(index+1);
				sceneRunner.setTextContent( name, value );
				}
			}catch(Exception ce){return false;}
			}
		if( (parts = splitTokens( payload, ";N") )!=null )
			{
			try{
			for( int i = 0; i < parts.size(); i++)
				{
				sceneRunner.startNode( (String)parts.elementAt(i) );
				}
			}catch(Exception ce){return false;}
			}
		// A successful apply sets firstRun back to true.
		firstRun = true;
		payload = null;
		return true;
		}
	return false;
	}

//------------------------------------------------------------------------------------------
private boolean handleMessage( String aPayload )
	{
Vector comp;
	// Without a scene runner, only push-launched handling goes on.
	if(sceneRunner==null&&!pushLaunched)return false;
	hidden = false;
	// The payload is stored before any early return, so a later stop can still apply its ';T' and
	// ';N' parts.
	payload = aPayload;

	// An 'i' action is dropped on a first run that was not push-launched. An 'a' action requests
	// quit unless this is the first run. 'y' always proceeds, and any other value or a missing
	// ';A' behaves like 'i'.
	if( (comp = splitTokens( payload, ";A" ))!=null )
		{
		if( comp.elementAt(0).equals("i") )
			{
			if(firstRun&&!pushLaunched)return false;
			}
		else
			{
			if( comp.elementAt(0).equals("a") )
				{
				if(!this.firstRun)
					{
					if(!pushLaunched)
						{
						sceneRunner.dispatchCommand("cmd://quit");
						}
					else
						{
						quitPending = true;
						}
					}
				}
			else
				{
				if( !comp.elementAt(0).equals("y") )
					{
					if(firstRun&&!pushLaunched)return false;
					}
				}
			}
		}
	else
		{
		if(firstRun&&!pushLaunched)return false;
		}

	// 'on' hides and mutes and 'off' shows and unmutes; any other value, or no ';H' field, hides
	// and mutes. When push-launched, the mute is only recorded in muted, because sceneRunner may
	// be null then.
	if( (comp = splitTokens( payload, ";H"))!=null )
		{
		if( comp.elementAt(0).equals("on") )
			{
			hidden = true;
			if( pushLaunched ) muted = true;
			else sceneRunner.setMuted(true);
			}
		else
			{
			if( comp.elementAt(0).equals("off") )
				{
				hidden = false;
				if( pushLaunched );
				else sceneRunner.setMuted(false);
				}
			else
				{
				hidden = true;
				if( pushLaunched ) muted = true;
				else sceneRunner.setMuted(true);
				}
			}
		}
	else
		{
		hidden = true;
		if( pushLaunched ) muted = true;
		else sceneRunner.setMuted(true);
		}

	// Without ';C', a normal launch stops here, while a push launch marks quit pending and
	// continues.
	if( (comp = splitTokens( payload, ";C"))==null )
		{
		if(!pushLaunched)return false;
		else quitPending = true;
		}

	if( comp!=null )
		{
		if( this.pushLaunched )
			{
			resourceUrl = "lres://"+comp.elementAt(0)+".stz";
			}
	    else
			{
			sceneRunner.navigate("lres://"+comp.elementAt(0)+".stz");
			}
		}
	else
		{
		if(!pushLaunched)return false;
		}

	if( pushLaunched )
		{
		// A push launch shows the canvas once the message is handled.
		midlet.showCanvas();
		}
	return true;
	}

//------------------------------------------------------------------------------------------
private Vector splitTokens( String aPayload, String token )
	{
	int index;
	Vector array = new Vector();

	// An absent token gives null rather than an empty list.
	if( (index=aPayload.indexOf(token))==-1 ) return null;
	if(	!token.equals(";C")&&
		   !token.equals(";A")&&
		   !token.equals(";H") )
		{
		// Unknown tokens give an empty list. ';C', ';A' and ';H' take only their first occurrence,
		// while ';T' and ';N' collect every occurrence.
		if(!(token.equals(";T")||token.equals(";N")))return array;
		}
	else
		{
		// single-value token
		index += 2;
		array.addElement( extractField(aPayload, index));
		return array;
		}
	// run-on
	do{
		// Adding 2 skips the two-character token; the next search starts one past this field's
		// start.
		index += 2;
		array.addElement( extractField(aPayload, index));
		} while( (index=aPayload.indexOf(token, index+1) ) != -1 );
	return array;
	}

//---------------------------------------------------------------------------------------------------
private static String extractField( String src, int index )
	{
	int prev;
	// A field runs to the next ';' or to the end; for example 'x;Hon;Cm' read from index 3 gives
	// 'on'.
	return (((prev=src.indexOf(";", index)))==-1)?
			src.substring( index ):
			src.substring( index, prev );
	}

	}
