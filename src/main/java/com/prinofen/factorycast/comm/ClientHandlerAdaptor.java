/*
 * Base for protocol-specific client handlers that talk to a controller. It owns the socket and its
 * streams, the name space used for symbol lookup, an update queue that feeds the server-side
 * client, and a subscription list that delivers its updates through that queue. Subclasses supply
 * the port, protocol id, version read and request/response calls. connect opens the socket, reads
 * the device version, can load and check the symbol table, then starts the queue and subscription
 * processing; disconnect stops them in reverse order before closing the socket. connect,
 * disconnect and reset all lock the instance, so socket state changes one call at a time.
 */
package com.prinofen.factorycast.comm;

import com.prinofen.namespace.NameSpace;
import com.prinofen.namespace.VarLookupInterface;
import com.prinofen.namespace.VerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

abstract public class ClientHandlerAdaptor implements ClientHandlerInterface, CommUpdateInterface
{

/**
** PUBLIC KEYS.
**/

public static final byte MODBUS = 0;
public static final byte UNITE  = 1;

/**
** ATTRIBUTES.
**/

private InetAddress host;
/**
 * Set by connect from the access level of the loaded symbol table, or by setSymbolsOK; each public
 * connect resets it to false first.
 */
private boolean fSymbolsOK;
/**
 * True only at access level 2 when the symbol version differs from the device version; the symbols
 * are still counted as usable then.
 */
private boolean fDebugMode;
/**
 * Version read from the device during connect; null before that, or after a connect whose version
 * read failed.
 */
private VerInfo verInfo;

/**
 * Non-null while connected; connect returns at once while it is set, so a second connect does
 * nothing until disconnect clears it.
 */
protected Socket socket;
protected InputStream input;
protected OutputStream output;

protected ServerHandlerInterface client;
protected NameSpace varLookup;

/**
 * Built with the server-side client and handed to the subscription list, so subscription updates
 * reach that client through this queue.
 */
protected UpdateQueue queue;
protected SubscriptionList subscriptions;


/**
** COMPONENT CONSTRUCTOR.
**/

protected ClientHandlerAdaptor(ServerHandlerInterface client,VarLookupInterface vli)
{
 this.client = client;
 // The lookup starts empty; connect fills it with init, or setSymbolsOK replaces it.
 this.varLookup = new NameSpace();
 this.queue = new UpdateQueue(client);
 // The subscription list is built after the queue because it takes that queue.
 this.subscriptions = new SubscriptionList(this,queue);
}


/**
** ABSTRACT PROTECTED METHODS.
**/

	protected abstract int getPort();
	protected abstract int getProtocolId();
	protected abstract Object readVerInfo() throws Exception;

	/**
	 * Call-back to map an xway address between internal and external, to be overridden in subclass.
	 * @param p - packet.
	 * @param intToExt - mapping direction.
	 * @return
	 */
	protected int mapXWAY(byte p[],int intToExt) { return(0); }

	/**
	 * Call-back to unmap an xway address between internal and external, to be overridden in subclass.
	 * @param p - packet.
	 * @param intToExt - mapping direction.
	 * @throws FCIOException
	 */
	protected int unmapXWAY(byte p[],int intToExt) throws FCIOException { return(intToExt); }

/**
** ABSTRACT PUBLIC METHODS.
**/

public abstract Vector createRequests(GetRefRequest requests[])
 throws Exception;

public abstract GetRefResponse[] getRefs(UpdateRequest req)
 throws Exception;

public abstract SetRefResponse setRef(SetRefRequest request)
 throws Exception;

public abstract GetRefResponse getRef(GetRefRequest request)
 throws Exception;

/**
** PUBLIC "STUB" METHODS.
**/

public abstract UtilInterface getUtil()
 throws Exception;

public VarLookupInterface getVarLookup()
{
 return(varLookup);
}

public Object getExtension(Class c)
{
 return(null);
}

public boolean isUMASSupported()
{
 return(false);
}

/**
** PUBLIC METHODS.
**/

public void setPollingDelay(int delay) {subscriptions.setPollingDelay(delay);}
public int getPollingDelay() {return(subscriptions.getPollingDelay());}

public boolean isSymbolTableOK()
{
 return(this.fSymbolsOK);
}

public boolean isDebugModeEnabled()
{
 return(this.fDebugMode);
}

public VerInfo getProgramInfo()
{
 return(this.getVerInfo());
}

/**
** PUBLIC METHODS ASSOCIATED WITH CONNECTING.
**/

public void connect(String host,boolean fGetSymbols)
 throws Exception
{
 // The whole connect runs under the instance lock, so disconnect and reset wait until it finishes.
 synchronized(this)
 {
  // Already connected: return without resetting the version, symbol flags or threads.
  if (socket != null) return;
  VerInfo symbolsVerInfo = null;
  // Results of any earlier session are cleared, so a failure below leaves them null or false.
  this.verInfo = null;
  this.fSymbolsOK = false;
  this.fDebugMode = false;
  try {
   //
   // Open the connection to the PLC.
   //
   System.out.println("Connecting to '"+host+"'");
   // setSocket applies the socket options and fetches both streams before it stores the socket.
   this.setSocket(new Socket(host,this.getPort()));
   this.host = socket.getInetAddress();

   //
   // Check if this is a compatible device.
   //
   this.verInfo = (VerInfo)this.readVerInfo();

   //
   // Get the symbol table (optional).
   //
   if (fGetSymbols)
   try {
    System.out.println("Reading Symbol Table from "+this.host.getHostAddress());
    // Any failure while loading symbols reaches the inner catch and is only logged, so the
    // connection still succeeds with fSymbolsOK false.
    varLookup.init(this.host);
    symbolsVerInfo = varLookup.getVerInfo();
    // The access level decides what counts as consistent: 0 needs the full versions equal, 1 needs
    // only the symbol versions to match, 2 accepts the symbols and turns on debug mode if the
    // symbol version differs. Any other level, or a null device version at 0 or 1, leaves
    // fSymbolsOK false.
    switch(varLookup.getAccessLevel())
    {
     case 0:
      if (verInfo != null)
       this.fSymbolsOK = verInfo.equals(symbolsVerInfo);
      break;
     case 1:
      if (verInfo != null)
       this.fSymbolsOK = verInfo.symbolVerSame(symbolsVerInfo);
      break;
     case 2:
      this.fSymbolsOK = true;
      if (verInfo != null)
       this.fDebugMode = !verInfo.symbolVerSame(symbolsVerInfo);
      break;
    } // End switch
   } catch (Exception e) {
    System.out.println("Unable to read Symbol Table: "+e.getMessage());
   } // End if/try/catch.
  } catch (Exception e) {
   // A failure opening the socket or reading the version closes any partial socket and clears the
   // streams so a later connect can try again, then rethrows.
   if (socket  != null) try {socket.close();} catch (IOException f) {}
   this.input  = null;
   this.output = null;
   this.socket = null;
   System.out.println("Unable to connect to '"+host+"': "+e.getMessage());
   throw e;
  } // End try/catch.

  //
  // Start the processing threads.
  //
  System.out.println("Successfully connected to '"+""+"' <"+this.host.getHostAddress()+">");
  // The threads start only after a successful open; a rethrow above skips this.
  this.queue.start();
  this.subscriptions.startProcessing();

  //
  // Print some information.
  //
  if (this.fSymbolsOK)
   if (this.fDebugMode)
    System.out.println("Symbol Table is inconsistent with program.  Debug Access Mode enabled.");
   else
    System.out.println("Symbol Table is available and consistent with program.");
  else
   if (fGetSymbols)
    System.out.println("Symbol Table is unavailable or inconsistent with program.");
  if (symbolsVerInfo != null)
   System.out.println("Symbol Table is for program: "+symbolsVerInfo.toDisplayString());
  if (verInfo != null)
   System.out.println("Program is: "+verInfo.toDisplayString());
 } // End synchronized
}

/**
 * Same socket setup as the public connect, but with no version read and no symbol table; the
 * version and both flags are cleared and stay cleared.
 */
protected synchronized void connect(String host)
 throws Exception
{
 if (this.socket != null) return;
 this.verInfo = null;
 this.fSymbolsOK = false;
 this.fDebugMode = false;
 try {

   // Open the connection to the PLC.
   //
   System.out.println("Connecting to '"+host+"'");
   this.setSocket(new Socket(host,this.getPort()));
   this.host = socket.getInetAddress();
   //
   } catch (Exception e) {
     if (socket  != null) try {socket.close();} catch (IOException f) {}
     this.input  = null;
     this.output = null;
     this.socket  = null;
   throw e;
   } // End try/catch.
  // Start the processing threads.
  //
  System.out.println("Successfully connected to '"+""+"' <"+this.host.getHostAddress()+">");
  this.queue.start();
  this.subscriptions.startProcessing();
}  

public void disconnect()
{
 synchronized(this)
 {
  // Only a connected handler stops anything: subscriptions stop before the queue that carries
  // their updates, then the socket closes.
  if (this.socket != null)
  {
   this.subscriptions.stopProcessing(true);
   this.queue.stop();
   try
   {
    this.socket.close();
    System.out.println("Disconnected from '"+this.host.getHostAddress()+"'");
   }
   catch(IOException e)
   {
    System.out.println("Disconnect Exception: "+e.getMessage());
   }
   // Fields are cleared even if close threw, so the next connect opens a fresh socket.
   this.socket = null;
   this.input = null;
   this.output = null;
  }
 }
}

/**
** PUBLIC METHODS ASSOCIATED WITH SUBSCRIPTIONS.
**/

public GetRefResponse[] subscribeList(GetRefRequest[] requests)
 throws Exception
{
 return(this.subscriptions.addList(requests));
}

public GetRefResponse subscribe(GetRefRequest request)
 throws Exception
{
 return(this.subscriptions.add(request));
}

public boolean unsubscribe(int id)
{
 return(this.subscriptions.remove(id));
}

public void suspend() {this.subscriptions.suspendProcessing();}
public void resume() {this.subscriptions.resumeProcessing();}

/**
 * Marks the symbols as usable and removes every subscription before the new name space replaces
 * the old one.
 */
public void setSymbolsOK(NameSpace varLookup) {
	fSymbolsOK = true;
	subscriptions.removeAll();
	this.varLookup = varLookup;
}

/**
** PRIVATE METHODS & PROTECTED ACCESSORS.
**/

protected final VerInfo getVerInfo() {return(verInfo);}

/**
** PROTECTED UTILITY METHODS.
**/

protected synchronized void reset()
{

 // Closes and reopens the socket to the same resolved address and port; the queue and subscription
 // threads are left running. A failed reopen is only logged, and the socket field then keeps the
 // closed socket.
 try {socket.close();} catch (IOException e) {}

 // Waits 200 ms before reopening; an interrupt only cuts the wait short.
 try {Thread.sleep(200);} catch (InterruptedException e) {}

 try {setSocket(new Socket(this.host,this.getPort()));} catch (IOException e) {System.out.println("IOException opening socket: "+e.getMessage());}
}
private void setSocket(Socket par_socket) throws IOException
{
	try
	{
		// Options are applied best-effort: a SocketException is logged and the streams are still
		// fetched.
		par_socket.setSoLinger(false, 0);	// do not linger after close
		// 1000*30 = 30 000 ms, so a read on input blocks at most 30 s before a
		// SocketTimeoutException.
		par_socket.setSoTimeout(1000*30);	// 30 second read timeout
		par_socket.setTcpNoDelay(true);	// send this packet now
	} catch (SocketException e) {System.out.println("SocketException initializing socket: "+e.getMessage());}

	// get the input and output streams.
	InputStream  in  = par_socket.getInputStream();
	// Both streams are fetched before any field is set, so an IOException here leaves socket,
	// input and output unchanged.
	OutputStream out = par_socket.getOutputStream();

	// assign them to the instance variables.
	this.socket = par_socket;
	this.input = in;
	this.output = out;
}

public boolean isDataDictionaryEnabled() {
	return false;
}

}
