/*
 * Passes GetRefResponse objects from the threads that call add to one worker thread, which hands
 * each to the server's valueChanged in the order they were added. The queue lock guards the items
 * and the thread reference. SuspendControl holds the worker back without dropping queued items.
 * stop clears the thread reference, wakes the worker and waits for it; the worker then drains
 * whatever is left.
 */
package com.prinofen.factorycast.comm;

import java.util.Vector;

public class UpdateQueue implements Runnable
{
	private Vector					queue_		= new Vector(32, 32);
	private ServerHandlerInterface	server_;
	private SuspendControl			suspend		= new SuspendControl();
	private Thread					updateEngine_;

	public UpdateQueue(ServerHandlerInterface server)
	{
		server_ = server;
	}

	public void add(GetRefResponse obj)
	{
		synchronized(queue_)
		{
			// Items offered while suspended, before start or after stop are discarded, not
			// buffered.
			if (!suspend.isSuspended() && updateEngine_ != null)
			{
				queue_.addElement(obj);
				queue_.notify();
			}
		}
	}

	public void start()
	{
		if (updateEngine_ == null)
		{
			updateEngine_ = new Thread(this, "UpdateQueue");
			updateEngine_.start();
			suspend.resume();
		}
	}

	public void stop()
	{
		Thread tmp;
		synchronized(queue_)
		{
			tmp = updateEngine_;
			updateEngine_ = null;
			queue_.notify();
			// Resuming wakes a worker blocked in waitUntilResume so it can see the cleared thread
			// reference and leave its loop.
			suspend.resume();
		}
		if (tmp != null)
		{
			try
			{
				tmp.join();
			}
			catch (InterruptedException ex)
			{}
		}
	}

	public void suspendProcessing()
	{
		suspend.suspend();
	}

	public void resumeProcessing()
	{
		suspend.resume();
	}

	public void run()
	{
		GetRefResponse obj = null;

		while (updateEngine_ != null)
		{
			suspend.waitUntilResume();
			synchronized(queue_)
			{
				if (queue_.size() == 0)
				{
					try
					{
						// The reference is rechecked under the lock, so a stop that has already
						// notified cannot leave the worker waiting forever. The continue re-tests
						// the loop condition after every wake-up.
						if (updateEngine_ != null)
							queue_.wait();
						continue;
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}

				obj = (GetRefResponse) queue_.elementAt(0);
				queue_.removeElementAt(0);
			}

			server_.valueChanged(obj);
		}
		// After stop, the remaining items are still delivered, even while suspended.
		while (queue_.size() > 0)
		{
			obj = (GetRefResponse) queue_.elementAt(0);
			queue_.removeElementAt(0);
			server_.valueChanged(obj);
		}
	}

	private class SuspendControl
	{
		private boolean	fSuspend	= false;

		synchronized boolean isSuspended()
		{
			return fSuspend;
		}

		synchronized void suspend()
		{
			fSuspend = true;
		}

		synchronized void resume()
		{
			fSuspend = false;
			notify();
		}

		synchronized void waitUntilResume()
		{
			while (fSuspend)
				try
				{
					wait();
				}
				catch (Exception ex)
				{}
		}
	}
}
