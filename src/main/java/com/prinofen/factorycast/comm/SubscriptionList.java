/*
 * A caller adds requests with add or addList, starts the poller with startProcessing, and ends it
 * with stopProcessing, optionally clearing the subscriptions. The requests table's monitor guards
 * both tables and the suspended check, so adding or removing waits for a poll in progress. A poll
 * compares each response with the last one kept for its id, and only differing ones reach the
 * queue, outside that lock.
 */
package com.prinofen.factorycast.comm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

/**
 * The polled subscriptions of a socket-based handler. The requests are kept by xact id; a thread
 * reads them all through the client every polling delay and hands to the queue each response whose
 * values or error code changed since the last one handed on for that id.
 */
public class SubscriptionList implements Runnable
{
	private static final int	DEFAULT_POLLING_DELAY	= 1000;

	private CommUpdateInterface	client;
	private UpdateQueue			queue;
	private Hashtable			requests		= new Hashtable();
	/**
	 * Maps a xact id to the last response returned or handed on; this is the baseline a poll
	 * compares against, and it is removed together with the request.
	 */
	private Hashtable			lastResponses	= new Hashtable();
	private int					pollingDelay	= DEFAULT_POLLING_DELAY;
	/**
	 * While set, each cycle skips reading, so the baselines keep their pre-suspend values and the
	 * first poll after resume compares against them.
	 */
	private boolean				suspended		= false;
	/**
	 * The running thread; run loops only while this field is that thread, so clearing it is the
	 * stop signal.
	 */
	private Thread				poller;

	SubscriptionList(CommUpdateInterface client, UpdateQueue queue)
	{
		this.client = client;
		this.queue = queue;
	}

	public void setPollingDelay(int delay)
	{
		pollingDelay = delay;
	}

	public int getPollingDelay()
	{
		return pollingDelay;
	}

	public synchronized void startProcessing()
	{
		if (poller == null)
		{
			poller = new Thread(this, "SubscriptionList");
			poller.start();
		}
	}

	/**
	 * Returns once the polling thread has ended; clear also removes every subscription.
	 */
	public void stopProcessing(boolean clear)
	{
		// The field is cleared under the lock before the interrupt, so the woken sleep finds its
		// loop condition false; join then waits for a cycle in progress, including its queue.add
		// calls.
		Thread tmp;
		synchronized(this)
		{
			tmp = poller;
			poller = null;
		}
		if (tmp != null)
		{
			tmp.interrupt();
			try
			{
				tmp.join();
			}
			catch (InterruptedException ex)
			{}
		}
		if (clear)
			removeAll();
	}

	public void suspendProcessing()
	{
		suspended = true;
	}

	public void resumeProcessing()
	{
		suspended = false;
	}

	public GetRefResponse add(GetRefRequest request) throws Exception
	{
		return addList(new GetRefRequest[] { request })[0];
	}

	/**
	 * Reads the requests once and keeps them; their responses are the ones returned.
	 */
	public GetRefResponse[] addList(GetRefRequest[] list) throws Exception
	{
		// The read runs before the lock is taken and its responses become baselines, so the poller
		// delivers only later changes: subscribing to a word holding 5 returns 5 and delivers
		// nothing until it changes.
		GetRefResponse[] responses = read(list);
		synchronized(requests)
		{
			for (int i = 0; i < list.length; i++)
				requests.put(new Integer(list[i].getXactID()), list[i]);
			for (int i = 0; i < responses.length; i++)
				lastResponses.put(new Integer(responses[i].getXactID()), responses[i]);
		}
		return responses;
	}

	public boolean remove(int xactID)
	{
		synchronized(requests)
		{
			lastResponses.remove(new Integer(xactID));
			return requests.remove(new Integer(xactID)) != null;
		}
	}

	public void removeAll()
	{
		synchronized(requests)
		{
			requests.clear();
			lastResponses.clear();
		}
	}

	private GetRefResponse[] read(GetRefRequest[] list) throws Exception
	{
		Vector responses = new Vector();
		for (Enumeration e = client.createRequests(list).elements(); e.hasMoreElements();)
		{
			GetRefResponse[] res = client.getRefs((UpdateRequest) e.nextElement());
			for (int i = 0; i < res.length; i++)
				responses.addElement(res[i]);
		}
		GetRefResponse[] res = new GetRefResponse[responses.size()];
		responses.copyInto(res);
		return res;
	}

	public void run()
	{
		while (poller == Thread.currentThread())
		{
			try
			{
				Thread.sleep(pollingDelay);
			}
			catch (InterruptedException ex)
			{
				continue;
			}
			GetRefResponse[] responses;
			synchronized(requests)
			{
				if (suspended || requests.isEmpty())
					continue;
				GetRefRequest[] list = new GetRefRequest[requests.size()];
				requests.values().toArray(list);
				try
				{
					responses = read(list);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					continue;
				}
				for (int i = 0; i < responses.length; i++)
				{
					Integer id = new Integer(responses[i].getXactID());
					GetRefResponse last = (GetRefResponse) lastResponses.get(id);
					// deepEquals compares primitive arrays by content: a last short[] {5} against
					// a new short[] {5}, both with error 0, drops the response; a short[] {6}
					// becomes the baseline and is delivered.
					if (last != null && last.getErrorCode() == responses[i].getErrorCode()
						&& Objects.deepEquals(last.getValues(), responses[i].getValues()))
						responses[i] = null;
					else
						lastResponses.put(id, responses[i]);
				}
			}
			for (int i = 0; i < responses.length; i++)
				if (responses[i] != null)
					queue.add(responses[i]);
		}
	}
}
