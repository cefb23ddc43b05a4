/*
 * A Queue whose elements are passed one at a time to a single listener on a background thread. The
 * listener returns true to consume an element or false to keep it for a later pass. Nothing is
 * dispatched until the dispatcher is started, either through autoStart or through start(); once
 * started, add, addAll and offer start a worker when elements are waiting. Each pass takes a
 * snapshot of the queue and dispatches it outside the lock. It then puts back the elements that
 * were not consumed and waits mWaitTime milliseconds if any remain. The remaining Queue methods
 * delegate to the inner list under the same lock.
 */
package mx.com.elrorel.axphone.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class AsyncQueueDispatcher<T>
implements Queue<T>
{
	/**
	 * Returns true when the element is consumed; false keeps it queued for the next pass.
	 */
	public interface OnElementDispatchedListener<T>
	{
		boolean onElementDispatched(T element);
	}
	
	/**
	 * Milliseconds the worker waits between passes while unconsumed elements remain; 0 means it
	 * retries at once.
	 */
	private final long mWaitTime;
	
	private OnElementDispatchedListener<T> mOnDispatchElementListener;

	private final Object mListenerMutex;
	
	private final Queue<T> mQueue;
	
	private final Object mDispatcherMutex;
	
	private final Object mWaitMutex;
	
	/**
	 * Gate for the worker: no thread starts while it is false, and a running worker exits at its
	 * next check.
	 */
	private boolean mIsStarted;
	
	private Thread mDispatcherThread;
	
	private final Runnable mDispatcherRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			keepDispatching();
		}
	};
	
	public AsyncQueueDispatcher(boolean autoStart)
	{
		this(autoStart, 0);
	}
	
	public AsyncQueueDispatcher(boolean autoStart, Queue<T> queue)
	{
		this(autoStart, queue, 0);
	}
	
	public AsyncQueueDispatcher(boolean autoStart, long waitTime)
	{
		this(autoStart, null, waitTime);
	}
	
	public AsyncQueueDispatcher(boolean autoStart, Queue<T> queue, long waitTime)
	{
		mWaitMutex = new Object();
		mDispatcherThread = null;
		mListenerMutex = new Object();
		mDispatcherMutex = new Object();
		mIsStarted = autoStart;
		// A given queue is copied, so later changes to it don't reach this dispatcher.
		mQueue = queue == null ? new LinkedList<T>() : new LinkedList<T>(queue);
		mWaitTime = waitTime;
	}
	
	public void setOnDispatchElementListener(OnElementDispatchedListener<T> listener)
	{
		mOnDispatchElementListener = listener;
	}
	
	public void start()
	{
		mIsStarted = true;
		
		synchronized (mDispatcherMutex)
		{
			// A worker starts only if elements are already waiting; otherwise the next add, addAll
			// or offer starts it.
			if (mQueue.size() != 0 && mDispatcherThread == null)
			{
				mDispatcherThread = new Thread(mDispatcherRunnable);
				mDispatcherThread.start();
			}	
		}
	}
	
	/**
	 * The running loop exits at its next check of mIsStarted, and clears mDispatcherThread itself
	 * then, so a start() before that keeps the same worker. Queued elements are kept for a later
	 * start().
	 */
	public void stop()
	{
		synchronized (mDispatcherMutex)
		{
			mIsStarted = false;
		}
	}
	
	public boolean isStarted()
	{
		return mIsStarted;
	}
	
	@Override
	public boolean add(T object)
	{
		// Null is refused before the lock is taken, and the queue is left unchanged.
		if (object == null)
		{
			return false;
		}
		
		boolean isAdded;
		
		synchronized (mDispatcherMutex)
		{
			isAdded = mQueue.add(object);
			tryStartThread();
		}
		
		return isAdded;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection)
	{
		synchronized (mDispatcherMutex)
		{
			boolean isAdded = mQueue.addAll(collection);
			tryStartThread();
			
			return isAdded;
		}
	}

	@Override
	public void clear()
	{
		synchronized (mDispatcherMutex)
		{
			mQueue.clear();
		}
	}

	@Override
	public boolean contains(Object object)
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.contains(object);
		}
	}

	@Override
	public boolean containsAll(Collection<?> collection)
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.containsAll(collection);
		}
	}

	@Override
	public boolean isEmpty()
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.isEmpty();
		}
	}

	@Override
	public Iterator<T> iterator()
	{
		synchronized (mDispatcherMutex)
		{
			// The iterator runs over a copy, so its remove() changes only the copy and the queue
			// is not locked while iterating.
			return new LinkedList<T>(mQueue).iterator();
		}
	}

	@Override
	public boolean remove(Object object)
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.remove(object);
		}
	}

	@Override
	public boolean removeAll(Collection<?> collection)
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.removeAll(collection);
		}
	}

	@Override
	public boolean retainAll(Collection<?> collection)
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.retainAll(collection);
		}
	}

	@Override
	public int size()
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.size();
		}
	}

	@Override
	public Object[] toArray()
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.toArray();
		}
	}

	@Override
	public <T> T[] toArray(T [] array)
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.toArray(array);
		}
	}

	@Override
	public T element()
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.element();
		}
	}

	@Override
	public boolean offer(T object)
	{
		synchronized (mDispatcherMutex)
		{
			boolean isAdded = mQueue.offer(object);
			tryStartThread();
			
			return isAdded;
		}
	}

	@Override
	public T peek()
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.peek();
		}
	}

	@Override
	public T poll()
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.poll();
		}
	}

	@Override
	public T remove()
	{
		synchronized (mDispatcherMutex)
		{
			return mQueue.remove();
		}
	}
	
	private void tryStartThread()
	{
		// Callers hold mDispatcherMutex, so this check cannot race with the worker clearing
		// mDispatcherThread on exit.
		if (mDispatcherThread == null && mIsStarted && mQueue.size() != 0)
		{
			mDispatcherThread = new Thread(mDispatcherRunnable);
			mDispatcherThread.start();
		}
	}
	
	private void keepDispatching()
	{
		while (true)
		{
			Queue<T> pendings;
			
			synchronized (mDispatcherMutex)
			{
				// The exit check and the clearing of mDispatcherThread happen under one lock, so a
				// concurrent add either sees a live worker that will pick it up or starts a new
				// one.
				if (!mIsStarted || mQueue.size() == 0)
				{
					mDispatcherThread = null;
					
					break;
				}
				
				// Elements in the pass leave mQueue while it runs, so size(), contains() and
				// remove() don't see them until the unconsumed ones are put back.
				pendings = new LinkedList<T>(mQueue);
				mQueue.clear();
			}
						
			Iterator<T> iterator = pendings.iterator();
			
			while (iterator.hasNext())
			{
				T element = iterator.next();
				
				if (doDispatchElement(element))
				{
					iterator.remove();
				}
			}
			
			int count;
			
			synchronized (mDispatcherMutex)
			{
				// Unconsumed elements go back after anything added during the pass: with queue [A,
				// B], B kept and C added meanwhile, the result is [C, B].
				mQueue.addAll(pendings);
				count = mQueue.size();
			}
			
			// With nothing left, the loop comes round and exits; with elements left and a zero
			// wait, it retries immediately.
			if (count != 0 && mWaitTime != 0)
			{
				synchronized (mWaitMutex)
				{
					try
					{
						mWaitMutex.wait(mWaitTime);
					}
					catch (Exception ex) { }
				}
			}
		}
	}
	
	private boolean doDispatchElement(T element)
	{
		OnElementDispatchedListener<T> listener;
		
		synchronized (mListenerMutex)
		{
			// With no listener set, every element is kept.
			if (mOnDispatchElementListener == null)
			{
				return false;
			}
			
			listener = mOnDispatchElementListener;
		}
		
		// The listener runs with no lock held, so it may add elements to this queue from inside
		// the callback.
		return listener.onElementDispatched(element);
	}
}
