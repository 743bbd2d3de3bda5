/*
 * Client handler that reaches controller data through a transparent-factory client process rather
 * than the inherited socket. connect starts that process through the inner ConnectionManager,
 * which subscribes to a connection topic, starts subscription processing, and passes the local
 * PLC's topic and protocol to Util; the symbol name space is then loaded with the FTP user and
 * password from GlobalConfig if requested. Reads and writes split an address into an instance name
 * and an object address, find the instance through the process finder, and release the proxy
 * afterwards. A DISCONNECTED message on the connection topic tears the process down and starts a
 * thread that retries the connection every five seconds.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.dt.DT;
import com.prinofen.factorycast.comm.ClientHandlerAdaptor;
import com.prinofen.factorycast.comm.ClientHandlerInterface;
import com.prinofen.factorycast.comm.CommUpdateInterface;
import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.ServerHandlerInterface;
import com.prinofen.factorycast.comm.SetRefRequest;
import com.prinofen.factorycast.comm.SetRefResponse;
import com.prinofen.factorycast.comm.UpdateRequest;
import com.prinofen.factorycast.comm.UtilInterface;
import com.prinofen.misc.GlobalConfig;
import com.prinofen.namespace.NameSpace;
import com.prinofen.namespace.VarLookupInterface;
import com.prinofen.namespace.VerInfo;
import com.transparentfactory.data.Data;
import com.transparentfactory.data.IData;
import com.transparentfactory.data.IMultiData;
import com.transparentfactory.framework.IHandler;
import com.transparentfactory.framework.IService;
import com.transparentfactory.framework.TechnicalException;
import com.transparentfactory.framework.client.AppletProcess;
import com.transparentfactory.framework.client.ClientProcess;
import com.transparentfactory.orb.BaseProxy;
import com.transparentfactory.orb.space.AbstractListener;
import com.transparentfactory.orb.space.ISubscriber;

import java.io.IOException;
import java.util.Vector;

public class ClientHandler extends ClientHandlerAdaptor implements ClientHandlerInterface, CommUpdateInterface
{


/**
 * Printed at the start of each connect.
 */
protected final String Version = "SACommHMI V1.3.0 - Validation";

/**
 * These fields hide the inherited client, varLookup and subscriptions; every method in this class
 * uses these, not the base ones.
 */
protected ServerHandlerInterface client;
protected VarLookupInterface varLookup;
private ConnectionManager connectionManager;
/**
 * The subscription list of this package, attached to the client process channel on each connect.
 */
private SubscriptionList subscriptions;
private Util util = new Util();
private boolean isSymbolOk = false;
/**
 * Set by ConnectionManager.connect and set to null by its disconnect; reads and writes go through
 * its finder.
 */
private ClientProcess clientProcess;
/**
 * Static, so one setting covers all handlers: when true, a new standalone ClientProcess is built
 * for the host on each connect.
 */
private static boolean applicationMode = false;
private String hostname;
/**
 * Topic of the plc.localhost object, passed to Util on each connect.
 */
private String localhostName = null;

protected int getProtocolId() { return 2; }
	
/**
 * 502 is the well-known Modbus TCP port.
 */
protected int getPort() {return 502;}

public static void setApplicationMode(boolean a){
	applicationMode = a;
}
	
public ClientHandler(ServerHandlerInterface client, VarLookupInterface varLookup) {
	super( client, varLookup);
	this.client = client;
	// Only this class's field gets the replacement for a null lookup; the base constructor has
	// already made its own, separate name space.
	if(varLookup == null) varLookup = new NameSpace();
	this.varLookup = varLookup;
	this.subscriptions = new SubscriptionList(this,client);
	connectionManager = new ConnectionManager();
}

/**
 * Picks the process: a new ClientProcess on hostname in application mode, else the existing
 * process if one exists, else an AppletProcess on hostname and port 80. hostname must already be
 * set, which connect does first; an InstantiationException is printed and null is returned.
 */
private ClientProcess createClientProcess() throws TechnicalException {

	try
	{
		ClientProcess clientProcess;
		if(applicationMode ){
			clientProcess = new ClientProcess(hostname);
		}else if(ClientProcess.getProcess() != null){
			clientProcess = (ClientProcess) ClientProcess.getProcess();
		}else{
			clientProcess = new AppletProcess(hostname, new Integer(80));
		}
		return clientProcess;

	}catch (InstantiationException e)	{
		e.printStackTrace(System.err);
		return null;
	}
}


/**
 * Any connection failure disposes the partial process and is rethrown as an HMIException with a
 * fixed message, so the cause appears only in the printed stack trace.
 */
public void connect(String host,boolean withSymbol)
	throws Exception
{
	try{
		System.out.println(this.Version);
		System.out.println("SACommHMI Connecting to "+host+"...");
		long before_con = System.currentTimeMillis();
		this.hostname = host;

		connectionManager.connect();
		long con_time = System.currentTimeMillis() - before_con;
		System.out.println("Connection done in " + con_time);
	}
	catch(Exception e){
		String message = "SACommHMI Connection failed!";
		System.err.println(message);
		e.printStackTrace(System.err);
		// disconnect(true) also ends any running reconnect loop before the failure is reported.
		connectionManager.disconnect(true);
		throw new HMIException(message);
	}
	long before_vl = System.currentTimeMillis();
	
	try
	{
		// A symbol table failure is logged and does not fail connect. isSymbolOk is set only when
		// this connect's init returns normally.
		isSymbolOk = false;
		if( withSymbol ){
			if(varLookup != null)
				((NameSpace ) varLookup).init(host, GlobalConfig.getFtpUser(), GlobalConfig.getFtpPassword());
			isSymbolOk = true;
			long vl_time = System.currentTimeMillis() - before_vl;
			System.out.println("Varlookup done in " + vl_time);
		}
		
	}catch(Exception e){
		System.err.println("Symbol table not found on " + host);
		e.printStackTrace();
	}

}


/**
 * Stops subscription processing, shuts the client process and ends any reconnect loop; the socket
 * branch only acts on a socket set through inherited methods.
 */
public void disconnect()
{
	connectionManager.disconnect(true);
	if (socket != null)
		try
	{
		socket.close();
	}
		catch(IOException e)
		{
			System.out.println("SACommHMI Disconnect Exception: "+e.getMessage());
		}
	socket = null;
}

public SetRefResponse setRef(SetRefRequest request) throws Exception
{
	// The response carries the request's transaction id; the error code is 0 on success and 2 when
	// the instance is not found or the call throws a TechnicalException.
	SetRefResponse res = new SetRefResponse(request.getXactID());
	short format;
	
	Object value = request.getValues();
	format = request.getDatatype();
	// The address is expanded with the datatype's name, then split into the owning instance and
	// the address within it.
	String hmi_add = util.getLongAddress(request.getAddress(),DT.toName(request.getDatatype()));
	String instance = util.getInstance(hmi_add);
	String address = util.getObject(hmi_add);
	
	IService s = null;
	try{
		s = clientProcess.getFinder().getObject(instance);
		if(s == null){
			res.setErrorCode(2);
			return(res);
		}
		Data data = new Data();
		// The value is converted by its datatype into a Data and sent in its string form.
		util.DTToData(value, format, data);
		s.setStringValue(address,data.getString());
		res.setErrorCode(0);
		return(res);
		
	}catch	(TechnicalException e) {
		e.printStackTrace();
		res.setErrorCode(2);
		return (res);
	}
	finally{
		// Once a proxy is obtained, it is released on every way out, including the early returns.
		if(s!=null){
			((BaseProxy) s)._release();
		}
	}
}

public GetRefResponse getRef(GetRefRequest request) throws Exception
{
	// A single read goes through getRefs in a one-element request, so it gives the same error
	// codes as a batch read.
	return(getRefs(new HMIUpdateRequest(new GetRefRequest[] { request }))[0]);
}

public GetRefResponse subscribe(GetRefRequest request) throws Exception
{
	 return(subscriptions.add(request));
}

public GetRefResponse[] subscribeList(GetRefRequest[] request) throws Exception
{
	return (subscriptions.addList(request));
}

public boolean unsubscribe(int ref)
{
	return (subscriptions.remove(ref));
}

public void	resume()
{
	subscriptions.resumeProcessing();
}

public void	suspend()
{
	subscriptions.suspendProcessing();
}

public void setPollingDelay(int ms)
{

}

public Object getExtension(Class c)
{
	return(super.getExtension(c));
}

public boolean isUMASSupported()
{
	return(false);
}

public VarLookupInterface getVarLookup(){
	return(this.varLookup);
}


public UtilInterface getUtil()
{
	return(this.util);
}


public boolean isSymbolTableOK()
{
	return (isSymbolOk);
}

public boolean isDebugModeEnabled() {return(false);}

/**
 * Reads the version from the name space; any failure is printed and becomes an unchecked
 * RuntimeException.
 */
public VerInfo getProgramInfo()
{
	try {
		return(this.varLookup.getVerInfo());
	}
	catch(Exception e)
	{
		e.printStackTrace();
		throw new RuntimeException("Could not read VerInfo");
	}
}

/**
 * All requests go into one HMIUpdateRequest, so the vector always holds exactly one element.
 */
public Vector createRequests(GetRefRequest requests[]) throws Exception {
	Vector v = new Vector();
	v.addElement(new HMIUpdateRequest(requests));
	return(v);
}

/**
 * Each request gets its response at the same index; a failure on one sets only that entry's error
 * code and the loop goes on.
 */
public GetRefResponse[] getRefs(UpdateRequest req) throws Exception {
	GetRefResponse res[];
	GetRefRequest reqs[] = req.getRequests();
	res = new GetRefResponse[reqs.length];
	for (int k = 0; k < res.length; ++k) {
		String normalizedAddress = util.normalizeAddress(reqs[k].getAddress());
		
		IHandler s = null;
		try{
			String address = null;

			// Direct addresses are read from the plc.localhost object after expansion by datatype;
			// symbolic addresses name their own instance.
			if (util.isDirectAddress(normalizedAddress)){
				s = clientProcess.getFinder().getObject("plc.localhost");
				address = util.getObject(util.getLongAddress(normalizedAddress,DT.toName(reqs[k].getDatatype())));
			}else{
				address = util.getObject(normalizedAddress);
				String instance = util.getInstance(normalizedAddress);
				s = clientProcess.getFinder().getObject(instance);
			}
			if(s == null){
				// Error codes used here: 104 when the instance is not found or the lookup throws,
				// 4 when the variable is missing, 109 for bad quality, 0 on success.
				res[k] = util.buildBadResponse(reqs[k], 104);
				continue;
			}
			IData d = s.getDataValue(address);
			if(d == null){		// variable does not exist
				System.out.println(address);
				res[k] = util.buildBadResponse(reqs[k], 4);
			}else if(d.getQuality() != 1){	// if response is not valid, exit.
				res[k] = util.buildBadResponse(reqs[k], 109); 
			}else{
				res[k] = util.buildResponse(reqs[k], d);
				res[k].setErrorCode(0);	// always return a "0" in the error code.
			}
		} catch(TechnicalException e) {
				res[k] = util.buildBadResponse(reqs[k], 104);

		}
		finally{
			// Released in finally, so the proxy is freed after the continue as well.
			if(s != null){
				((BaseProxy) s)._release();
			}
		}
	}
	return(res);
}
/**
 * A fixed version; nothing is read from a device.
 */
protected Object readVerInfo() throws Exception{
	return new VerInfo("HMI", "1.0");

}

/**
 * Owns the client process life cycle and listens on the connection topic for disconnects.
 */
private class ConnectionManager implements AbstractListener{
	private String topicConnection = "channel.channel";
	private ISubscriber subscriber;
	/**
	 * volatile because the reconnect thread checks it while other threads set it; a loop keeps
	 * running only while it is the thread stored here.
	 */
	private volatile Thread connectorThread;

	/**
	 * Order matters: the process must start before its channel is subscribed and before
	 * subscription processing gets that channel; refreshSubscriptions runs only once processing
	 * has the channel.
	 */
	void connect() throws TechnicalException {
		long before_cp = System.currentTimeMillis();
		clientProcess = createClientProcess();
		System.out.println("SACommHMI clientProcess starting......");
		clientProcess.start();
		System.out.println("SACommHMI clientProcess started");
		/* Subscribe to connection topic */
		System.out.println("SACommHMI subscribing to " + topicConnection);
		subscriber = clientProcess.getChannel().subscribe(topicConnection, this);
		subscriptions.startProcessing(clientProcess.getChannel());
		subscriptions.refreshSubscriptions();
		long cp_time = System.currentTimeMillis() - before_cp;
		System.out.println("SACommHMI connected time = "+cp_time);		

		IHandler plc = null;
		long before_lh = System.currentTimeMillis();

		// The local PLC object supplies both its topic and the PROTOCOL string from its Device
		// data.
		plc = clientProcess.getFinder().getObject("plc.localhost");
		if (plc != null){
			localhostName = plc.getTopic();
		}
		String pc_protocol = ((IMultiData) plc.getData("Device")).getData("PROTOCOL").getString();
		((BaseProxy) plc)._release();

		util.setlocalhostName(localhostName);
		util.setProtocol(pc_protocol);

		// Util is handed to subscriptions only after it holds the new localhost name and protocol.
		subscriptions.setUtil(util);
		
		long time_sub = System.currentTimeMillis() - before_lh;
		System.out.println("SACommHMI end connection = "+time_sub);

}

	/*
	 * ---------------------------------------------------------------------------
	 *  Actions when a data is received by the subscriber.
	 *
	 *  @param data, the data which is received.
	 *  @param topic, the topic associated with the data received.
	 * ---------------------------------------------------------------------------
	 */
	public void notify(Object data, String topic){
		// Only a Data reading DISCONNECTED on the connection topic triggers a reconnect; other
		// messages are ignored.
		if  (topicConnection.equals(topic) && data instanceof Data && ((Data)  data).getString().equals("DISCONNECTED")) {
			reconnect();
		}
	}

	/*
	 * ---------------------------------------------------------------------------
	 * 	Stop or invalidate the subscriptions and shut down the client process.
	 * ---------------------------------------------------------------------------
	 */
	void disconnect(boolean stopProcess) {
		System.err.println("Disconnection");
		// The caller's disconnect ends a running reconnect loop.
		if(stopProcess) connectorThread = null;
		try {
			// true stops subscription processing; false only invalidates the subscriptions.
			if(stopProcess) subscriptions.stopProcessing(false);
			else subscriptions.invalidateSubscriptions();
			// If stop or dispose throws, the error is logged and clientProcess is not set to null.
			clientProcess.stop();
			clientProcess.dispose();
			clientProcess = null;
		}
		catch (Exception e) {	
			System.out.println("SACommHMI Unable to disconnect");
			e.printStackTrace(); 
		}
	}

	private void reconnect(){
		System.err.println("Disconnection detected");
		try{
			subscriptions.invalidateSubscriptions();
			disconnect(false);

			// Starting reconnection thread
			connectorThread = new Thread(connector);
			// The new thread is stored in connectorThread before it starts, so an older loop sees
			// it is no longer current and exits after its sleep.
			connectorThread.start();
		}
		catch (Exception e) {	
			System.out.println("SACommHMI Unable to disconnect");
			e.printStackTrace(); 
		}
	}

	private Runnable connector = new Runnable(){
		public void run(){
			boolean isConnected = false;
			// Retries every 5 s until connected, until the caller disconnects or until a newer
			// reconnect takes over. Each failed attempt disposes the partial process, and an
			// interrupt does not end the loop.
			while(!isConnected && connectorThread == Thread.currentThread()){
				try
				{
					System.out.println("Trying to reconnect...");
					// This calls ConnectionManager's connect, not the handler's, so symbols are
					// not reloaded and the stored hostname is reused.
					connect();
					isConnected = true;
				}
				catch(Exception e)
				{
				}
				
				
				if(!isConnected){
					// The partial process is disposed before the wait and the next attempt.
					disconnect(false);
					try {
						Thread.sleep(5000);// wait 5 sec before new try
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// try to reconnect at interval until a connection is made
				}
			}
		}};

	}
}
