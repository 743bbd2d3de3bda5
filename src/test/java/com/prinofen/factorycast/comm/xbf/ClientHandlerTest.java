/*
 * Tests ClientHandler against a local Device that is started from device.properties and
 * symbols.properties before each test and stopped after it. Each test gets a new instance, and so
 * a new handler whose Responses server records every delivered response for await and got. The
 * tests cover both connect modes, the symbol table over FTP, reads and writes with their error
 * codes, and subscriptions. They also cover suspension, disconnect, automatic reconnect and the
 * address utilities.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.Responses;
import com.prinofen.factorycast.comm.SetRefRequest;
import com.prinofen.factorycast.comm.UpdateRequest;
import com.prinofen.factorycast.comm.UtilInterface;
import com.prinofen.namespace.VerInfo;
import com.transparentfactory.framework.client.AppletProcess;
import com.transparentfactory.framework.client.ClientProcess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Device;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class ClientHandlerTest
{
	static final short	INT		= 4;
	static final short	REAL	= 8;

	Device			device;
	Responses		server		= new Responses();
	ClientHandler	handler		= new ClientHandler(server, null);

	@BeforeEach
	void startDevice() throws Exception
	{
		device = new Device("localhost", "stubs/device.properties", "stubs/symbols.properties");
		device.start();
	}

	@AfterEach
	void stop() throws Exception
	{
		// This runs even after a test has disconnected, so a repeated disconnect must be harmless.
		handler.disconnect();
		// Application mode is static and would otherwise carry into the next test.
		ClientHandler.setApplicationMode(false);
		device.stop();
	}

	static GetRefRequest req(int xact, String address, short type)
	{
		return new GetRefRequest(xact, address, type, (short) 1);
	}

	GetRefResponse[] read(GetRefRequest... requests) throws Exception
	{
		// Reads only the first group, relying on ClientHandler putting the whole list in one.
		return handler.getRefs((UpdateRequest) handler.createRequests(requests).elementAt(0));
	}

	int write(String address, short type, Object values) throws Exception
	{
		return handler.setRef(new SetRefRequest(9, address, type, values)).getErrorCode();
	}

	@Test
	void connectsInAppletAndApplicationModeAndFailsWithNoDevice() throws Exception
	{
		handler.connect("localhost", false);
		ClientProcess applet = ClientProcess.getProcess();
		assertTrue(applet instanceof AppletProcess);
		ClientHandler second = new ClientHandler(server, null);
		second.connect("localhost", false);
		// In applet mode the two handlers share one ClientProcess, which is gone once both have
		// disconnected.
		assertSame(applet, ClientProcess.getProcess());
		assertEquals("plc.localhost.%MW10;INT", handler.getUtil().getLongAddress("%MW10", "INT"));
		second.disconnect();
		handler.disconnect();
		assertNull(ClientProcess.getProcess());

		ClientHandler.setApplicationMode(true);
		handler.connect("localhost", false);
		assertFalse(ClientProcess.getProcess() instanceof AppletProcess);
		assertEquals(42, ((short[]) handler.getRef(req(1, "%MW10", INT)).getValues())[0]);
		handler.disconnect();
		// An unresolvable host makes connect throw HMIException.
		assertThrows(HMIException.class, () -> new ClientHandler(server, null).connect("nodevice", false));
	}

	@Test
	void connectWithSymbolsFetchesTheTableOverFtp() throws Exception
	{
		// These system properties are the FTP login that GlobalConfig reads.
		System.setProperty("comm.ftp.user", "device");
		System.setProperty("comm.ftp.password", "plc-ftp");
		handler.connect("localhost", true);
		assertTrue(handler.isSymbolTableOK());
		assertEquals(new VerInfo("Line1", "1.2"), handler.getProgramInfo());
		handler.disconnect();

		System.setProperty("comm.ftp.password", "wrong");
		handler = new ClientHandler(server, null);
		// With a wrong password connect still returns, but the table is not judged OK.
		handler.connect("localhost", true);
		assertFalse(handler.isSymbolTableOK());
	}

	@Test
	void readsValuesOrTheirErrors() throws Exception
	{
		handler.connect("localhost", false);
		// Five requests go in one read; each response carries its own error code, in request
		// order, so failing addresses leave the others' values intact.
		GetRefResponse[] r = read(req(1, "%MW10", INT), req(2, "line1.tank.level", REAL), req(3, "line9.pump.speed", INT),
			req(4, "line1.tank.volume", INT), req(5, "line1.tank.spare", INT));
		assertEquals(0, r[0].getErrorCode());
		assertEquals(42, ((short[]) r[0].getValues())[0]);
		assertEquals(3.5f, ((float[]) r[1].getValues())[0]);
		assertEquals(104, r[2].getErrorCode());
		assertEquals(4, r[3].getErrorCode());
		assertEquals(109, r[4].getErrorCode());
		GetRefResponse one = handler.getRef(req(6, "line1.tank.level", REAL));
		assertEquals(0, one.getErrorCode());
		assertEquals(3.5f, ((float[]) one.getValues())[0]);
	}

	@Test
	void writesEachDataTypeAndReadsItBack() throws Exception
	{
		handler.connect("localhost", false);
		// Each row is a DT code and a value in the array type GetRefResponse gives it: UINT 65535
		// needs int[], UDINT 4294967295 needs long[], and STRING travels as bytes.
		Object[][] cases = { { (short) 1, new boolean[] { true } }, { (short) 2, new byte[] { -5 } },
			{ (short) 3, new short[] { -1 } }, { (short) 4, new short[] { -1234 } }, { (short) 5, new int[] { 65535 } },
			{ (short) 6, new int[] { -70000 } }, { (short) 7, new long[] { 4294967295L } }, { (short) 8, new float[] { 2.5f } },
			{ (short) 9, "abc".getBytes() }, { (short) 10, new long[] { 1700000000L } }, { (short) 14, new int[] { 20261217 } },
			{ (short) 15, new int[] { 3600 } }, { (short) 16, new long[] { 5000L } } };
		for (Object[] c : cases)
		{
			short type = (Short) c[0];
			assertEquals(0, write("%MW20", type, c[1]));
			GetRefResponse r = read(req(1, "%MW20", type))[0];
			assertEquals(0, r.getErrorCode());
			// Wrapping in Object[] makes deepToString print a primitive array's elements, so a
			// written and a read-back short[] {-1} both print [[-1]], and any element type
			// compares in one line.
			assertEquals(Arrays.deepToString(new Object[] { c[1] }), Arrays.deepToString(new Object[] { r.getValues() }), "type " + type);
		}
		assertEquals(0, write("line1.tank.level", REAL, new float[] { 4.25f }));
		assertEquals(4.25f, ((float[]) read(req(1, "line1.tank.level", REAL))[0].getValues())[0]);
		// A write to this name gives 2, where a read of it gives 104.
		assertEquals(2, write("line9.pump.speed", INT, new short[] { 1 }));
	}

	@Test
	void subscriptionsDeliverValuesAndChangesUntilUnsubscribed() throws Exception
	{
		handler.connect("localhost", false);
		GetRefResponse[] first = handler.subscribeList(new GetRefRequest[] { req(1, "%MW10", INT), req(2, "%MW10", INT), req(3, "%QX1", INT) });
		// A subscription's first responses carry 65539, while later deliveries carry 0 with the
		// value; %QX1 gets 104 at once.
		assertEquals(65539, first[0].getErrorCode());
		assertEquals(104, first[2].getErrorCode());
		assertEquals(65539, handler.subscribe(req(4, "line1.tank.level", REAL)).getErrorCode());
		server.await(1, 0, (short) 42);
		server.await(2, 0, (short) 42);
		server.await(4, 0, 3.5f);

		assertTrue(handler.unsubscribe(1));
		assertFalse(handler.unsubscribe(1));
		write("%MW10", INT, new short[] { 7 });
		server.await(2, 0, (short) 7);
		// Xact 2 on the same address still gets 7 after xact 1 is dropped.
		assertFalse(server.got(1, 0, (short) 7));

		// A repeated xact id replaces its transaction, so one unsubscribe stops it.
		handler.subscribe(req(2, "%MW10", INT));
		assertTrue(handler.unsubscribe(2));
		handler.subscribe(req(5, "%MW10", INT));
		write("%MW10", INT, new short[] { 8 });
		server.await(5, 0, (short) 8);
		assertFalse(server.got(2, 0, (short) 8));
	}

	@Test
	void nothingIsDeliveredWhileSuspended() throws Exception
	{
		handler.connect("localhost", false);
		handler.subscribe(req(1, "%MW10", INT));
		server.await(1, 0, (short) 42);
		handler.suspend();
		write("%MW10", INT, new short[] { 7 });
		Thread.sleep(300);
		assertFalse(server.got(1, 0, (short) 7));
		handler.resume();
		write("%MW10", INT, new short[] { 8 });
		server.await(1, 0, (short) 8);

		// Suspended by the server while a response is delivered, then disconnected.
		ClientHandler[] busy = new ClientHandler[1];
		// The server suspends the handler from inside valueChanged, on the delivering thread.
		busy[0] = new ClientHandler(response -> busy[0].suspend(), null);
		busy[0].connect("localhost", false);
		busy[0].subscribe(req(2, "%MW10", INT));
		Thread.sleep(300);
		// disconnect must still end within 5 s after that suspend.
		assertTimeoutPreemptively(Duration.ofSeconds(5), busy[0]::disconnect);
	}

	@Test
	void disconnectInvalidatesSubscriptionsAndAllowsANewConnect() throws Exception
	{
		handler.connect("localhost", false);
		handler.subscribe(req(1, "%MW10", INT));
		server.await(1, 0, (short) 42);
		handler.disconnect();
		// Disconnect delivers error 520 to the subscription.
		assertTrue(server.got(1, 520, null));
		assertNull(ClientProcess.getProcess());
		server.seen.clear();
		handler.connect("localhost", false);
		assertEquals(42, ((short[]) handler.getRef(req(2, "%MW10", INT)).getValues())[0]);
		// Subscription 1 delivers 42 again after the reconnect without being resubscribed.
		server.await(1, 0, (short) 42);
	}

	@Test
	void reconnectsWhenTheDeviceComesBack() throws Exception
	{
		handler.connect("localhost", false);
		handler.subscribe(req(1, "%MW10", INT));
		server.await(1, 0, (short) 42);
		device.stop();
		server.await(1, 520, null);
		server.seen.clear();
		device.start();
		// With the device back, the handler reconnects by itself and delivers 42 again.
		server.await(1, 0, (short) 42);

		// A disconnect while the driver retries ends the retries.
		device.stop();
		server.await(1, 520, null);
		handler.disconnect();
		device.start();
		Thread.sleep(6000);
		// After 6 s with the device back there is still no process, so the disconnect ended the
		// retries.
		assertNull(ClientProcess.getProcess());
	}

	@Test
	void addressUtilities() throws Exception
	{
		handler.connect("localhost", false);
		UtilInterface util = handler.getUtil();
		assertEquals("line1.tank.level", util.getLongAddress("line1.tank.level", "REAL"));
		assertTrue(util.isDirectAddress("%MW10"));
		// A bare name counts as direct, while a dotted one does not.
		assertTrue(util.isDirectAddress("level"));
		assertFalse(util.isDirectAddress("line1.tank.level"));
		assertArrayEquals(new String[] { "%MW9", "%MW10", "%MW11" }, util.getAddressSeries("%MW9", INT, 3));
		assertArrayEquals(new short[] { 4, 5, 3 }, util.getDataTypesFromAddress("%MW10"));
		// %MW10 gives the same codes as Parser's MW case, and %QX1 gives just 0.
		assertArrayEquals(new short[] { 0 }, util.getDataTypesFromAddress("%QX1"));
		assertEquals("line1.tank.level", util.normalizeAddress("line1.tank.level"));
	}
}
