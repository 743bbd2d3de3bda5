/*
 * Tests ClientHandlerAdaptor through WordHandler, which connects by TCP to a local listener that
 * sends "Line1 1.3" as the program and serves reads from a map. The test first checks that a
 * connect to a closed port is refused. It then checks how the access level and version of an
 * FTP-served symbol table decide isSymbolTableOK and isDebugModeEnabled. Finally it checks
 * polling: the first value is returned but not delivered, a change is delivered once, and changes
 * are held back while suspended.
 */
package com.prinofen.factorycast.comm;

import com.prinofen.namespace.NameSpace;
import com.prinofen.namespace.VerInfo;
import org.junit.jupiter.api.Test;
import standin.Device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

class ClientHandlerAdaptorTest
{
	/**
	 * A caller's protocol handler: its device sends the program's version on connect, and its
	 * words are the map's.
	 */
	static class WordHandler extends ClientHandlerAdaptor
	{
		/**
		 * Concurrent because the test thread writes while the polling thread reads.
		 */
		final Map<String, Short>	words	= new ConcurrentHashMap<>();
		int							port;

		WordHandler(ServerHandlerInterface server)
		{
			super(server, null);
		}

		protected int getPort() { return port; }
		protected int getProtocolId() { return 0; }

		/**
		 * Reads one line from the connection and splits it at the space: "Line1 1.3" gives name
		 * Line1 and version 1.3, which getProgramInfo then reports.
		 */
		protected Object readVerInfo() throws Exception
		{
			String[] version = new BufferedReader(new InputStreamReader(input)).readLine().split(" ");
			return new VerInfo(version[0], version[1]);
		}

		public Vector createRequests(GetRefRequest[] requests)
		{
			Vector v = new Vector();
			// All requests go in one group; the lambda works because UpdateRequest has a single
			// method.
			v.addElement((UpdateRequest) () -> requests);
			return v;
		}

		public GetRefResponse[] getRefs(UpdateRequest req)
		{
			GetRefRequest[] requests = req.getRequests();
			GetRefResponse[] res = new GetRefResponse[requests.length];
			for (int i = 0; i < res.length; i++)
			{
				// Every response is one INT (DT 4), a short[1], whatever type was asked for.
				res[i] = new GetRefResponse(requests[i].getXactID(), (short) 1, (short) 4);
				((short[]) res[i].getValues())[0] = words.get(requests[i].getAddress());
			}
			return res;
		}

		public SetRefResponse setRef(SetRefRequest request) { return null; }
		public GetRefResponse getRef(GetRefRequest request) { return null; }
		public UtilInterface getUtil() { return null; }
	}

	@Test
	void connectsOverTcpJudgesTheSymbolTableAndPollsChanges() throws Exception
	{
		ServerSocket plc = new ServerSocket(0);
		Thread accept = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket device = plc.accept();
					device.getOutputStream().write("Line1 1.3\n".getBytes());
				}
			}
			catch (Exception e)
			{}
		});
		accept.setDaemon(true);
		accept.start();
		// A port freed at once, so nothing listens there and connect fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();

		Responses server = new Responses();
		WordHandler handler = new WordHandler(server);
		handler.port = closed.getLocalPort();
		assertThrows(java.net.ConnectException.class, () -> handler.connect("localhost", false));
		handler.port = plc.getLocalPort();

		// Access level, symbol table version (the program is 1.3), then isSymbolTableOK and isDebugModeEnabled.
		System.setProperty("comm.ftp.user", "device");
		System.setProperty("comm.ftp.password", "plc-ftp");
		Path symbols = Files.createTempFile("symbols", ".properties");
		symbols.toFile().deleteOnExit();
		// The program is always Line1 1.3, so only the second row's table matches it; the third
		// row is expected OK despite the mismatch.
		Object[][] cases = { { 0, "1.2", false, false }, { 1, "1.3", true, false }, { 2, "1.2", true, true } };
		for (Object[] c : cases)
		{
			Files.writeString(symbols, "program=Line1\nversion=" + c[1] + "\naccessLevel=" + c[0] + "\n");
			Device device = new Device("localhost", "stubs/device.properties", symbols.toString());
			device.start();
			handler.connect("localhost", true);
			// Stopping the device before the checks works because the table is fetched during
			// connect.
			device.stop();
			assertEquals(new VerInfo("Line1", "1.3"), handler.getProgramInfo());
			assertEquals(c[2], handler.isSymbolTableOK(), "level " + c[0]);
			assertEquals(c[3], handler.isDebugModeEnabled(), "level " + c[0]);
			handler.disconnect();
		}

		handler.connect("localhost", false);
		// At 20 ms the poller runs several times within each 200 ms sleep.
		handler.setPollingDelay(20);
		assertEquals(20, handler.getPollingDelay());
		handler.words.put("%MW1", (short) 5);
		assertEquals(5, ((short[]) handler.subscribe(new GetRefRequest(1, "%MW1", (short) 4, (short) 1)).getValues())[0]);
		Thread.sleep(200);
		// Subscribing returned 5 but delivered nothing, since that first read became the baseline.
		assertTrue(server.seen.isEmpty());
		handler.words.put("%MW1", (short) 6);
		server.await(1, 0, (short) 6);
		Thread.sleep(200);
		assertEquals(1, server.seen.size());

		handler.suspend();
		handler.words.put("%MW1", (short) 7);
		Thread.sleep(200);
		assertEquals(1, server.seen.size());
		handler.resume();
		// The first poll after resume compares 7 with the baseline 6 and delivers it.
		server.await(1, 0, (short) 7);

		handler.setSymbolsOK(new NameSpace());
		assertTrue(handler.isSymbolTableOK());
		assertFalse(handler.unsubscribe(1));
		handler.disconnect();
		plc.close();
	}
}
