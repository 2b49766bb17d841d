import java.util.Vector;

import javax.microedition.io.Connection;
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
public boolean isReady = true;
public boolean pending = false;
public String resourceUrl = null;
public boolean replyFlag = false;
public boolean isRunning = false;
public SceneRunner sceneRunner;
private RichMedia RichMedia;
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
		this.isRunning = true;
		firstRun = false;
		}
	}


//------------------------------------------------------------------------------------------
public final void closeConnections()
	{
	Connection conn;
	for(int i=connections.length-1;i>=0;i--)
		{
		if(connections[i]==null)continue;
		try{
		   conn = connections[i];
		   conn.close();
		}catch(Exception e)
		{
		}
		}
	}

//------------------------------------------------------------------------------------------
public final void start( RichMedia r )
	{
	this.RichMedia = r;
	// create a MessageConnection object for each SMS connection that has registered (SmsRegister). Register to listen for messages.
	// get an array of all the registered connections
	String[] conns = null;
	if( (conns = PushRegistry.listConnections(false)) != null )
		{
		// loop...one connection for each connection registered for comm.
		connections = new MessageConnection[conns.length];
		for(int i=conns.length-1; i>=0;i--)
			{
			try{
				MessageConnection conn = null;
			   conn = (MessageConnection)Connector.open(conns[i]);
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
	   if(( msg = conn.receive() ) instanceof TextMessage )
		{
		payload = ((TextMessage)msg).getPayloadText();
		if( payload != null )
			{
			handleCommand( payload );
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
		firstRun = true;
		payload = null;
		return true;
		}
	return false;
	}

//------------------------------------------------------------------------------------------
private boolean handleCommand( String aPayload )
	{
Vector comp;
	if(sceneRunner==null&&!isRunning)return false;
	isReady = false;
	payload = aPayload;

	if( (comp = splitTokens( payload, ";A" ))!=null )
		{
		if( comp.elementAt(0).equals("i") )
			{
			if(firstRun&&!isRunning)return false;
			}
		else
			{
			if( comp.elementAt(0).equals("a") )
				{
				if(!this.firstRun)
					{
					if(!isRunning)
						{
						sceneRunner.dispatchCommand("cmd://quit");
						}
					else
						{
						pending = true;
						}
					}
				}
			else
				{
				if( !comp.elementAt(0).equals("y") )
					{
					if(firstRun&&!isRunning)return false;
					}
				}
			}
		}
	else
		{
		if(firstRun&&!isRunning)return false;
		}

	if( (comp = splitTokens( payload, ";H"))!=null )
		{
		if( comp.elementAt(0).equals("on") )
			{
			isReady = true;
			if( isRunning ) replyFlag = true;
			else sceneRunner.setMuted(true);
			}
		else
			{
			if( comp.elementAt(0).equals("off") )
				{
				isReady = false;
				if( isRunning );
				else sceneRunner.setMuted(false);
				}
			else
				{
				isReady = true;
				if( isRunning ) replyFlag = true;
				else sceneRunner.setMuted(true);
				}
			}
		}
	else
		{
		isReady = true;
		if( isRunning ) replyFlag = true;
		else sceneRunner.setMuted(true);
		}

	if( (comp = splitTokens( payload, ";C"))==null )
		{
		if(!isRunning)return false;
		else pending = true;
		}

	if( comp!=null )
		{
		if( this.isRunning )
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
		if(!isRunning)return false;
		}

	if( isRunning )
		{
		RichMedia.showCanvas();
		}
	return true;
	}

//------------------------------------------------------------------------------------------
private Vector splitTokens( String aPayload, String token )
	{
	int index;
	Vector array = new Vector();

	if( (index=aPayload.indexOf(token))==-1 ) return null;
	if(	!token.equals(";C")&&
		   !token.equals(";A")&&
		   !token.equals(";H") )
		{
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
		index += 2;
		array.addElement( extractField(aPayload, index));
		} while( (index=aPayload.indexOf(token, index+1) ) != -1 );
	return array;
	}

//---------------------------------------------------------------------------------------------------
private static String extractField( String src, int index )
	{
	int prev;
	String part = (((prev=src.indexOf(";", index)))==-1)?
			(String)src.substring( index ):
			(String)src.substring( index, prev );
	return part;
	}

	}
