/*
 * Keeps track of which channel topics the client's transactions listen to, and turns channel value
 * changes into responses that go through an UpdateQueue to the server. txIds_ maps each xact id to
 * its Transaction, and subscriptions_ maps each topic to a Subscription that holds its
 * transactions; both tables are changed only while holding the subscriptions_ lock. Methods that
 * change the tables first drop the channel subscription and then subscribe again to the full topic
 * set. startProcessing must run before addList, which refuses to work without a channel.
 */
package com.prinofen.factorycast.comm.xbf;

import com.prinofen.dt.DT;
import com.prinofen.factorycast.comm.CommUpdateInterface;
import com.prinofen.factorycast.comm.GetRefRequest;
import com.prinofen.factorycast.comm.GetRefResponse;
import com.prinofen.factorycast.comm.ServerHandlerInterface;
import com.prinofen.factorycast.comm.UpdateQueue;
import com.prinofen.factorycast.comm.UpdateRequest;
import com.transparentfactory.data.IData;
import com.transparentfactory.orb.space.IChannel;
import com.transparentfactory.orb.space.ISubscriber;
import com.transparentfactory.orb.space.ValueListenerSupport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SubscriptionList
{
	private CommUpdateInterface		client;
	private ServerHandlerInterface	server;
	private Hashtable				txIds_;
	private Hashtable				subscriptions_;
	private HMIAdapter				hmiAdapter_;
	private UpdateQueue				updateQueue_;
	/**
	 * Holds the result of the latest addList call.
	 */
	private GetRefResponse[]		responses			= null;
	private ISubscriber				subscriber_;
	private Util					util_;
	private IChannel				channel_;

	private String					localhostName		= null;

	public void setlocalhostName(String hostName)
	{
		localhostName = hostName;
	}

	SubscriptionList(CommUpdateInterface client, ServerHandlerInterface server)
	{
		this.client = client;
		this.server = server;
		txIds_ = new Hashtable();
		subscriptions_ = new Hashtable();
		// The queue delivers to the same server but stays idle until startProcessing starts it.
		updateQueue_ = new UpdateQueue(server);
		hmiAdapter_ = new HMIAdapter();
	}

	public void setUtil(Util util)
	{
		util_ = util;
	}

	public void startProcessing(IChannel channel)
	{
		channel_ = channel;
		// The queue is started before subscribing because UpdateQueue.add drops values until the
		// queue is started.
		updateQueue_.start();
		subscribe();
	}

	public void stopProcessing(boolean clear)
	{
		unsubscribe();
		// Invalidation runs before the queue stops, so a bad response is queued for every
		// transaction and the stopping worker drains them all. With clear false the tables are
		// kept, and a later startProcessing subscribes to the same topics again.
		invalidateSubscriptions();

		synchronized(subscriptions_)
		{
			if (clear)
			{
				txIds_.clear();
				subscriptions_.clear();
			}
		}

		updateQueue_.stop();
	}

	public void suspendProcessing()
	{
		updateQueue_.suspendProcessing();
	}

	public void resumeProcessing()
	{
		updateQueue_.resumeProcessing();
	}

	public GetRefResponse add(GetRefRequest request) throws Exception
	{
		GetRefResponse[] responses = addList(new GetRefRequest[]
		{ request });
		// Returns null only when no response comes back for the single request.
		return (responses.length > 0 ? responses[0] : null);
	}

	/**
	 * Reads no values. Each response starts as a bad response with code 65539 and becomes code 104
	 * when a direct address fails the protocol parser. Real values arrive later through the queue.
	 */
	public GetRefResponse[] getFirstRefs(UpdateRequest updateRequest) throws Exception
	{
		GetRefRequest[] requests = updateRequest.getRequests();
		GetRefResponse[] responses = new GetRefResponse[requests.length];

		// try getting firsts refs for every request
		for (int i = 0; i < responses.length; i++)
		{
			String address = util_.normalizeAddress(requests[i].getAddress());
			// Default response
			responses[i] = util_.buildBadResponse(requests[i], 65539);

			// If the address is a direct address and it is invalid, then
			// return a BAD response saying the address is invalid
			if (util_.isDirectAddress(address) && !util_.IsValidAddress(address))
			{
				responses[i] = util_.buildBadResponse(requests[i], 104);
			}

		}
		return responses;
	}

	/**
	 * Throws HMIException until startProcessing has supplied a channel. The channel subscription
	 * is dropped before the tables change and rebuilt afterwards, so the subscriber covers every
	 * topic then present. A repeated xact id replaces the earlier transaction, in txIds_ and in
	 * its Subscription.
	 */
	public GetRefResponse[] addList(GetRefRequest[] requests) throws Exception
	{
		if (channel_ == null)
			throw new HMIException("HMI Channel is not available");

		// Only the first UpdateRequest built by the client is used for the immediate responses.
		UpdateRequest updateRequest = (UpdateRequest) client.createRequests(requests).elementAt(0);
		unsubscribe();
		synchronized(subscriptions_)
		{
			for (int i = 0; i < requests.length; i++)
			{
				GetRefRequest request = requests[i];
				Integer id = new Integer(request.getXactID());
				String topic = util_.getLongAddress(request.getAddress(), DT.toName(requests[i].getDatatype()));
				Transaction tx = new Transaction();
				tx.id = id;
				tx.request = request;
				// put returns the transaction it replaced, which must be detached from its old
				// Subscription; that topic is dropped once it has no transactions left.
				Transaction old = (Transaction) txIds_.put(id, tx);
				if (old != null && old.sc != null)
				{
					Subscription sc = old.sc;
					sc.removeTransaction(old);
					if (sc.isEmpty())
						removeSubscription(sc);
				}
				getSubscription(topic).addTransaction(tx);
			}
		}
		subscribe();

		responses = getFirstRefs(updateRequest);
		return responses;
	}

	/**
	 * Creates the Subscription for a topic on first use; the caller must hold the subscriptions_
	 * lock.
	 */
	private Subscription getSubscription(String topic)
	{
		Subscription sc = (Subscription) subscriptions_.get(topic);
		if (sc == null)
		{
			sc = new Subscription();
			sc.topic = topic;
			subscriptions_.put(topic, sc);
		}
		return sc;
	}

	private void removeSubscription(Subscription sc)
	{
		if (sc != null)
			subscriptions_.remove(sc.topic);
	}

	/**
	 * Topics are copied under the lock and the channel is called outside it. With no subscriptions
	 * an empty array is passed.
	 */
	private void subscribe()
	{
		String[] topics;
		synchronized(subscriptions_)
		{
			topics = new String[subscriptions_.size()];
			if (channel_ != null && topics.length > 0)
			{
				int i = 0;
				for (Enumeration e = subscriptions_.elements(); e.hasMoreElements();)
				{
					Subscription sc = (Subscription) e.nextElement();
					topics[i++] = sc.topic;
				}
			}
		}
		subscriber_ = channel_.subscribe(topics, hmiAdapter_);
	}

	/**
	 * Does nothing when no subscription is held. Clearing subscriber_ keeps a second call from
	 * unsubscribing twice.
	 */
	private void unsubscribe()
	{
		if (channel_ != null && subscriber_ != null)
		{
			channel_.unSubscribe(subscriber_);
			subscriber_ = null;
		}
	}

	public void invalidateSubscriptions()
	{
		hmiAdapter_.invalidateSubscriptions();
	}

	/**
	 * Fetches the current value for every transaction through the client, which must be a
	 * ClientHandler. A request that fails is printed and the others still run.
	 */
	public void refreshSubscriptions()
	{
		hmiAdapter_.refreshSubscriptions();
	}

	/**
	 * Returns false for an unknown id, but the channel subscription is still dropped and rebuilt.
	 */
	public boolean remove(int xactID)
	{
		Transaction tx = null;
		Integer id = new Integer(xactID);
		unsubscribe();
		synchronized(subscriptions_)
		{
			tx = (Transaction) txIds_.get(id);
			if (tx != null)
			{
				Subscription sc = tx.sc;
				if (sc != null)
				{
					sc.removeTransaction(tx);
					if (sc.isEmpty())
						removeSubscription(sc);
				}
				txIds_.remove(tx.id);
			}
		}
		subscribe();

		return tx != null;
	}

	public int getPollingDelay()
	{
		throw new RuntimeException("Method getPollingDelay() not yet implemented.");
	}

	public void setPollingDelay(int delay)
	{
		throw new RuntimeException("Method setPollingDelay() not yet implemented.");
	}

	/**
	 * One per topic; txs holds the transactions listening to it. Because Transaction equality is
	 * by id, addTransaction ignores a second transaction that has the same id.
	 */
	private class Subscription
	{
		String	topic;

		private Vector	txs	= new Vector();

		void addTransaction(Transaction tx)
		{
			if (!txs.contains(tx))
			{
				txs.addElement(tx);
				// The back link lets remove and addList reach the Subscription from the xact id
				// alone.
				tx.sc = this;
			}
		}

		void removeTransaction(Transaction tx)
		{
			txs.removeElement(tx);
			tx.sc = null;
		}

		boolean isEmpty()
		{
			return txs.isEmpty();
		}

		/**
		 * Returns a copy so callers can loop without holding the Vector.
		 */
		Transaction[] getTransactions()
		{
			Transaction[] trxList;
			synchronized (txs)
			{
				int size = txs.size();
				trxList = new Transaction[size];
				for (int i = 0; i < size; i++)
				{
					trxList[i] = (Transaction) txs.elementAt(i);
				}
			}
			return trxList;
		}
	}

	/**
	 * Equality and hash use only the xact id, so Vector.contains and removeElement match any
	 * transaction with the same id.
	 */
	private class Transaction
	{
		Integer			id;
		GetRefRequest	request;
		Subscription	sc;

		public int hashCode()
		{
			return id.hashCode();
		}

		public boolean equals(Object o)
		{
			if (super.equals(o))
				return true;

			boolean b = false;
			if (o instanceof Transaction)
			{
				Transaction tx = (Transaction) o;
				b = id.equals(tx.id);
			}
			return b;
		}

	}

	private class HMIAdapter extends ValueListenerSupport
	{
		/**
		 * Initial values are handled exactly like later changes.
		 */
		public void initValueChange(IData value, String topic)
		{
			valueChange(value, topic);
		}

		/**
		 * A topic with no Subscription, for example one just removed, is ignored. Otherwise one
		 * response is built from the same value for each transaction on the topic.
		 */
		public void valueChange(IData value, String topic)
		{
			synchronized(subscriptions_)
			{
				Subscription subscription = (Subscription) subscriptions_.get(topic);
				if (subscription != null)
				{
					Transaction[] transactions = subscription.getTransactions();
					for (int i = 0; i < transactions.length; i++)
					{
						GetRefRequest request = transactions[i].request;

						GetRefResponse response = util_.buildResponse(request, value);

						// Queued rather than delivered directly, so the server's valueChanged runs
						// on the queue thread and not while the subscriptions_ lock is held.
						updateQueue_.add(response);
					}
				}
			}
		}

		public void invalidateSubscriptions()
		{
			synchronized(subscriptions_)
			{
				for (Enumeration e = subscriptions_.elements(); e.hasMoreElements();)
				{
					Subscription subscription = (Subscription) e.nextElement();
					Transaction[] transactions = subscription.getTransactions();
					for (int i = 0; i < transactions.length; i++)
					{
						GetRefRequest request = transactions[i].request;
						GetRefResponse response = util_.buildBadResponse(request, 520);
						updateQueue_.add(response);
					}
				}
			}
		}

		public void refreshSubscriptions()
		{
			synchronized(subscriptions_)
			{
				for (Enumeration e = subscriptions_.elements(); e.hasMoreElements();)
				{
					Subscription subscription = (Subscription) e.nextElement();
					Transaction[] transactions = subscription.getTransactions();
					for (int i = 0; i < transactions.length; i++)
					{
						GetRefRequest request = transactions[i].request;
						try
						{
							GetRefResponse response = ((ClientHandler) client).getRef(request);
							updateQueue_.add(response);
						}
						catch (Exception ex)
						{
							ex.printStackTrace(System.err);
						}
					}
				}
			}
		}
	}
}
