/*
 * Runs one session against a local Device. It starts the device and connects a ClientHandler that
 * also fetches the symbol table, then prints whether the table is OK and which program runs. It
 * subscribes to a word and a named real, writes new values to both, reads both back, then
 * disconnects and stops the device. Example is its own server handler, so subscription responses
 * arrive through valueChanged.
 */
package example;

import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.ServerHandlerInterface;
import com.prinofen.factorycast.comm.SetRefRequest;
import com.prinofen.factorycast.comm.UpdateRequest;
import com.prinofen.factorycast.comm.xbf.ClientHandler;
import standin.Device;

import java.lang.reflect.Array;

/**
 * Plays the HMI server: starts the stand-in device, connects with the symbol table, subscribes,
 * writes, reads back and disconnects, printing each response.
 */
public class Example implements ServerHandlerInterface
{
	public void valueChanged(GetRefResponse response)
	{
		print("valueChanged", response);
	}

	/**
	 * Values are byte[] for BYTE and STRING, which are printed as text; any other array prints its
	 * first element through Array.get, which boxes primitives, so float[] {4.25f} prints 4.25.
	 */
	static void print(String how, GetRefResponse r)
	{
		Object values = r.getValues();
		System.out.println(how + ": xact " + r.getXactID() + ", error " + r.getErrorCode() + ", value "
			+ (values instanceof byte[] ? new String((byte[]) values) : Array.get(values, 0)));
	}

	public static void main(String[] args) throws Exception
	{
		Device device = new Device("localhost", "stubs/device.properties", "stubs/symbols.properties");
		device.start();
		ClientHandler handler = new ClientHandler(new Example(), null);
		handler.connect("localhost", true);
		System.out.println("Symbol table OK: " + handler.isSymbolTableOK() + ", program "
			+ (handler.getProgramInfo() == null ? "unknown" : handler.getProgramInfo().toDisplayString()));

		GetRefRequest word = new GetRefRequest(1, "%MW10", (short) 4, (short) 1);
		GetRefRequest level = new GetRefRequest(2, "line1.tank.level", (short) 8, (short) 1);
		handler.subscribeList(new GetRefRequest[] { word, level });
		Thread.sleep(500);

		System.out.println("setRef error " + handler.setRef(new SetRefRequest(3, "%MW10", (short) 4, new short[] { 7 })).getErrorCode());
		System.out.println("setRef error " + handler.setRef(new SetRefRequest(4, "line1.tank.level", (short) 8, new float[] { 4.25f })).getErrorCode());
		Thread.sleep(500);

		// Only the first UpdateRequest is read, since ClientHandler groups a whole list into one.
		GetRefResponse[] read = handler.getRefs((UpdateRequest) handler.createRequests(new GetRefRequest[] { word, level }).elementAt(0));
		for (int i = 0; i < read.length; i++)
			print("getRefs", read[i]);

		handler.disconnect();
		device.stop();
	}
}
