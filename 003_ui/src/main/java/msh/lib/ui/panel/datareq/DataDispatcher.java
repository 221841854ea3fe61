package msh.lib.ui.panel.datareq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import msh.lib.base.dispatcher.iface.IDispatchListener;
import msh.lib.ui.panel.datareq.iface.IRequest;

/**
 * @brief Dispatches data requests and responses to the registered listeners.
 */
public class DataDispatcher
{
	/// Singleton instance.
	private static DataDispatcher instance;
	
	
	/// List of the registered response listeners.
	private final List<IDispatchListener> responseListeners = Collections.synchronizedList(new ArrayList<>());

	
	/// Buffer for the response listeners to allow changes during the iteration
	private final List<IDispatchListener> responseListenersBuffer = Collections.synchronizedList(new ArrayList<>());

	
	/// List of the registered request listeners.
	private final List<IDispatchListener> requestListeners = Collections.synchronizedList(new ArrayList<>());
	
	
	/// Buffer for the request listeners to allow changes during the iteration
	private final List<IDispatchListener> requestListenerBuffer = Collections.synchronizedList(new ArrayList<>());

	
	/// List of the registered senders.
	private final List<IDispatchListener> senders = Collections.synchronizedList(new ArrayList<>());
	
	
	/// Buffer for the senders to allow changes during the iteration
	private final List<IDispatchListener> sendersBuffer = Collections.synchronizedList(new ArrayList<>());
	
	
	/// Indicates that the response listener is currently iterating.
	boolean responseListenersIterating = false;

	
	/// Indicates that the receivers are currently iterating.
	boolean requestReceiversIterating = false;

	
	/// Indicates that the senders are currently iterating
	boolean sendersIterating = false;
	
	
	/// Gets the singleton instance
	public synchronized static DataDispatcher getInstance()
	{
		// Creation is lazy. The static synchronized method ensures only one instance is ever
		// built.
		if (instance == null)
			instance = new DataDispatcher();

		return instance;
	}

	
	/// Adds a response listener
	public synchronized void registerResponseListener(IDispatchListener responseListener)
	{
		// Methods are synchronized and therefore reentrant. A listener registering from inside its
		// own invoke lands in the buffer and is merged after the loop. It receives later
		// responses, not the current one.
		if (!responseListenersIterating)
			responseListeners.add(responseListener);
		else
			responseListenersBuffer.add(responseListener);
	}

	
	/// Removes the response listener
	public synchronized void unregisterResponseListener(IDispatchListener listener)
	{
		// Only the main list is touched here; the buffer is left unchanged.
		responseListeners.remove(listener);
	}
	
	
	/// Adds a request listener
	public synchronized void registerRequestListener(IDispatchListener requestListener)
	{
		if (requestReceiversIterating)
			requestListenerBuffer.add(requestListener);
		else
			requestListeners.add(requestListener);
	}

	
	/// Removes the request listener
	public synchronized void unregisterRequestListener(IDispatchListener requestListener)
	{
		requestListeners.remove(requestListener);
	}

	
	/// Adds a sender
	public synchronized void registerSender(IDispatchListener sender)
	{
		if (sendersIterating)
			sendersBuffer.add(sender);
		else
			senders.add(sender);
	}

	
	/// Removes the sender
	public synchronized void unregisterSender(IDispatchListener sender)
	{
		senders.remove(sender);
	}
	
	
	/// Sends a request to the listeners
	@SneakyThrows
	public synchronized void sendRequest(IRequest cmd)
	{
		if (cmd == null)
			return;

		// The flag must be set before the loop so that registrations made during dispatch go to
		// the buffer.
		requestReceiversIterating = true;
		try
		{
			for (IDispatchListener listener : new ArrayList<>(requestListeners))
			{
				if (!requestListeners.contains(listener))
					continue;
				// @SneakyThrows rethrows checked exceptions from invoke without declaring them.
				listener.invoke(cmd);
			}
		}
		finally
		{
			// This runs in finally, so the flag is reset and buffered listeners are merged even
			// when a listener throws. Listeners after the throwing one are skipped for this
			// request.
			requestReceiversIterating = false;

			if (!requestListenerBuffer.isEmpty())
			{
				// Merged listeners are appended after the existing ones, keeping registration
				// order.
				requestListeners.addAll(requestListenerBuffer);
				requestListenerBuffer.clear();
			}
		}
	}
	
	
	/// Sends a response to the listeners
	@SneakyThrows
	public synchronized void sendResponse(IRequest cmd)
	{
		if (cmd == null)
			return;

		responseListenersIterating = true;
		
		try
		{
			for (IDispatchListener listener : new ArrayList<>(responseListeners))
			{
				if (!responseListeners.contains(listener))
					continue;
				listener.invoke(cmd);
			}
		}
		finally
		{
			responseListenersIterating = false;

			if (!responseListenersBuffer.isEmpty())
			{
				responseListeners.addAll(responseListenersBuffer);
				responseListenersBuffer.clear();
			}
		}
	}

	
	/// Sends data of a request
	@SneakyThrows
	public synchronized void sendData(IRequest request)
	{
		if (request == null)
			return;

		sendersIterating = true;
		
		try
		{
			for (IDispatchListener listener : new ArrayList<>(senders))
			{
				if (!senders.contains(listener))
					continue;
				listener.invoke(request);
			}
		}
		finally
		{
			sendersIterating = false;

			if (!sendersBuffer.isEmpty())
			{
				senders.addAll(sendersBuffer);
				sendersBuffer.clear();
			}
		}
	}
}
