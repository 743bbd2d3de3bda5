/*
 * Stand-in for the device (a PLC and the ORB server on it), which no registry serves. A caller
 * starts it in this JVM for a host name, and ClientProcess stand-ins for that host reach it. Its
 * file names its settings (names without a dot: PROTOCOL, FTP_USER, FTP_PASSWORD) and its
 * variables by long name, instance.object=value; an empty value has no quality yet. It sends
 * values to subscribers on a thread of its own, and serves its symbol table file over FTP on
 * port 21.
 */
package standin;

import com.transparentfactory.data.Data;
import com.transparentfactory.data.IData;
import com.transparentfactory.data.IMultiData;
import com.transparentfactory.framework.IHandler;
import com.transparentfactory.orb.BaseProxy;
import com.transparentfactory.orb.space.Subscriber;
import com.transparentfactory.orb.space.ValueListenerSupport;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Device
{
	private static final Map<String, Device>	RUNNING				= new HashMap<>();
	private static final String					CONNECTION_TOPIC	= "channel.channel";

	private final String			host;
	private final String			symbolFile;
	private final Properties		values		= new Properties();
	private final List<Subscriber>	subscribers	= new ArrayList<>();
	private ExecutorService			deliveries;
	private FakeFtpServer			ftp;

	public Device(String host, String deviceFile, String symbolFile) throws IOException
	{
		this.host = host;
		this.symbolFile = symbolFile;
		try (Reader in = new FileReader(deviceFile))
		{
			values.load(in);
		}
	}

	/**
	 * Serves the symbol table file as it is now, and lets processes for the host in.
	 */
	public synchronized void start() throws Exception
	{
		FileSystem files = new UnixFakeFileSystem();
		files.add(new FileEntry("/symbols.properties", Files.readString(Path.of(symbolFile))));
		ftp = new FakeFtpServer();
		ftp.setServerControlPort(21);
		ftp.addUserAccount(new UserAccount(values.getProperty("FTP_USER"), values.getProperty("FTP_PASSWORD"), "/"));
		ftp.setFileSystem(files);
		ftp.start();
		while (!ftp.isStarted() && !ftp.isShutdown())
			Thread.sleep(10);
		if (!ftp.isStarted())
			throw new IOException("FTP server cannot listen on port 21");
		deliveries = Executors.newSingleThreadExecutor();
		synchronized(RUNNING)
		{
			RUNNING.put(host, this);
		}
	}

	/**
	 * Sends Data "DISCONNECTED" on channel.channel to each process connected, and returns once it
	 * is delivered.
	 */
	public void stop() throws InterruptedException
	{
		synchronized(RUNNING)
		{
			RUNNING.remove(host);
		}
		synchronized(this)
		{
			Data disconnected = new Data();
			disconnected.setString("DISCONNECTED");
			for (Subscriber s : subscribers)
				if (Arrays.asList(s.topics).contains(CONNECTION_TOPIC))
					deliver(s, disconnected, CONNECTION_TOPIC, false);
			subscribers.clear();
			deliveries.shutdown();
			ftp.stop();
		}
		deliveries.awaitTermination(10, TimeUnit.SECONDS);
	}

	public static Device find(String host)
	{
		synchronized(RUNNING)
		{
			return RUNNING.get(host);
		}
	}

	/**
	 * A handler for the instance, or null when none of the variables names it.
	 */
	public IHandler getObject(String instance)
	{
		for (String name : values.stringPropertyNames())
			if (name.startsWith(instance + "."))
				return new Handler(instance);
		return null;
	}

	/**
	 * The subscriber gets the value of each of its topics that the device has.
	 */
	public synchronized void subscribe(Subscriber s)
	{
		if (deliveries.isShutdown())
			return;
		subscribers.add(s);
		for (String topic : s.topics)
			if (values.containsKey(topic))
				deliver(s, value(topic), topic, true);
	}

	public synchronized void unSubscribe(Subscriber s)
	{
		subscribers.remove(s);
	}

	public synchronized void disconnect(Object process)
	{
		subscribers.removeIf(s -> s.owner == process);
	}

	private synchronized void write(String name, String value)
	{
		values.setProperty(name, value);
		for (Subscriber s : subscribers)
			if (Arrays.asList(s.topics).contains(name))
				deliver(s, value(name), name, false);
	}

	private Data value(String name)
	{
		Data data = new Data();
		data.setString(values.getProperty(name));
		return data;
	}

	private void deliver(Subscriber s, Data data, String topic, boolean initial)
	{
		if (deliveries.isShutdown())
			return;
		deliveries.execute(() -> {
			if (initial && s.listener instanceof ValueListenerSupport)
				((ValueListenerSupport) s.listener).initValueChange(data, topic);
			else
				s.listener.notify(data, topic);
		});
	}

	/**
	 * An instance's variables; its structured data "Device" holds the device's settings.
	 */
	private class Handler extends BaseProxy implements IHandler
	{
		private final String	instance;

		Handler(String instance)
		{
			this.instance = instance;
		}

		public IData getDataValue(String name)
		{
			return values.containsKey(instance + "." + name) ? value(instance + "." + name) : null;
		}

		public Object getData(String name)
		{
			return "Device".equals(name) ? (IMultiData) key -> value(key) : null;
		}

		public String getTopic()
		{
			return instance;
		}

		public void setStringValue(String name, String value)
		{
			write(instance + "." + name, value);
		}
	}
}
