/*
 * Calls one named method of a listener interface on every registered listener, on a background
 * thread, once for each argument set passed to dispatch(). The constructor finds the method by
 * reflection, and dispatch() checks each argument set against its parameter types before queuing
 * it. A single worker thread drains the queue in batches and ends when the queue is empty; the
 * next dispatch() starts a new one. Listeners are called in registration order, and argument sets
 * in dispatch order.
 */
package mx.com.elrorel.axphone.util;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class AsyncListenerDispatcher<TListener>
{
	/**
	 * Registered listeners, with no duplicates, guarded by mListenerMutex; it is copied before
	 * each round of callbacks, so a listener may add or remove listeners from inside a callback.
	 */
	private final ArrayList<TListener> mListeners;
	
	/**
	 * Argument arrays waiting for the worker, oldest first, guarded by mDispatcherMutex.
	 */
	private final Queue<Object[]> mPendings;
	
	private final Object mListenerMutex;
	
	private final Object mDispatcherMutex;
	
	private final Runnable mDispatcherRunnable;
	
	/**
	 * Non-null only while a worker runs; it is set and cleared only under mDispatcherMutex, which
	 * keeps at most one worker alive.
	 */
	private Thread mDispatcherThread;
	
	private final Method mCallbackMethod;
	
	private final Class<?> [] mCallbackParameters;
	
	public AsyncListenerDispatcher(Class<TListener> listenerType, String methodName)
	{
		mListeners = new ArrayList<TListener>();
		mPendings = new LinkedList<Object[]>();
		
		mListenerMutex = new Object();
		mDispatcherMutex = new Object();
		mDispatcherRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				keepDispatching();
			}
		};
		mDispatcherThread = null;
		
		Method[] methods = listenerType.getMethods();
		Method method = null;
		
		// The first public method with this name wins, so with overloads the chosen signature
		// depends on the order getMethods() returns.
		for (Method tmpMethod : methods)
		{
			if (tmpMethod.getName().equals(methodName))
			{
				method = tmpMethod;
				break;
			}
		}
		
		if (method == null)
		{
			String message = String.format("Couldn't find any method named [%s]",
				methodName);
			
			throw new IllegalArgumentException(message);
		}
		
		mCallbackMethod = method;
		mCallbackParameters = mCallbackMethod != null ?
			mCallbackMethod.getParameterTypes() :
			null;
	}
	
	public boolean addListener(TListener listener)
	{
		synchronized (mListenerMutex)
		{
			// Adding a listener already present returns false, so each listener still gets one
			// call per dispatched argument set.
			return !mListeners.contains(listener) ?
				mListeners.add(listener) :
				false;
		}
	}
	
	public boolean removeListener(TListener listener)
	{
		synchronized (mListenerMutex)
		{
			return mListeners.remove(listener);
		}
	}
	
	public void dispatch(Object... args)
	{
		// An explicit null array is ignored; a call with no arguments passes an empty array, which
		// only a zero-parameter method accepts.
		if (args == null)
		{
			return;
		}
		
		validateArguments(args);
		
		synchronized (mDispatcherMutex)
		{
			// The queue insert and the thread check share the lock the worker uses for its exit
			// test, so an item added while the worker exits is either drained by it or starts a
			// fresh thread.
			mPendings.add(args);
			
			if (mDispatcherThread == null)
			{
				mDispatcherThread = new Thread(mDispatcherRunnable);
				mDispatcherThread.start();
			}
		}
	}
	
	private void validateArguments(Object... args)
	{
		if (args.length != mCallbackParameters.length)
		{
			throw new IllegalArgumentException("Incorrect number of arguments.");
		}
		
		for (int i = 0; i < args.length; ++i)
		{
			Object argument = args[i];
			Class<?> parameterType= mCallbackParameters[i];
			
			if (argument == null)
			{
				if (parameterType.isPrimitive())
				{
					String message = String.format("Argument [%d: %s] cannot be null.", i, parameterType.getName());
					
					throw new IllegalArgumentException(message);
				}
			}
			else
			{
				Class<?> argumentType = argument.getClass();
				// A primitive parameter takes its wrapper: the boxed default of an int array's slot
				// is an Integer, so an int parameter accepts an Integer.
				Class<?> expectedType = parameterType.isPrimitive() ?
					Array.get(Array.newInstance(parameterType, 1), 0).getClass() :
					parameterType;
				
				// There is no widening: for a long parameter an Integer argument fails here,
				// because only Long is accepted.
				if (!expectedType.isInstance(argument))
				{
					String message = String.format(
						"Incorrect argument type, expecting [%s] and received [%s].",
						parameterType.getName(), argumentType.getName());
					
					throw new IllegalArgumentException(message);
				}
			}
		}
	}
	
	private void keepDispatching()
	{
		while (true)
		{
			Queue<Object []> pendings;
			
			synchronized (mDispatcherMutex)
			{
				// The thread field is cleared in the same locked step that finds the queue empty.
				if (mPendings.size() == 0)
				{
					mDispatcherThread = null;
					
					break;
				}
				
				// The whole backlog is taken at once, so callbacks run without the lock and
				// dispatch() never waits on a listener.
				pendings = new LinkedList<Object[]>(mPendings);
				mPendings.clear();
			}
			
			while (pendings.size() != 0)
			{
				Object[] pendingArgs = pendings.remove();
				
				doDispatch(pendingArgs);
			}
		}
	}
	
	private void doDispatch(Object[] args)
	{
		ArrayList<TListener> listeners;
		
		synchronized (mListenerMutex)
		{
			if (mListeners.size() == 0)
			{
				return;
			}
			
			listeners = new ArrayList<TListener>(mListeners);
		}
		

		for (TListener listener : listeners)
		{
			try
			{
				// An exception from a listener is logged and the loop goes on, so one failing
				// listener does not stop the others.
				mCallbackMethod.invoke(listener, args);
			}
			catch (Exception e)
			{
				String message = String.format("An error occurred while trying to execute %s.%s",
					mCallbackMethod.getDeclaringClass().getName(), mCallbackMethod.getName());
				
				Log.e("AsyncDispatcher", message, e);
			}
		}
	}
}
