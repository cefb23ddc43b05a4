/*
 * Runs the app's foreground service. On creation it sets up the database, network and call
 * managers, starts a background contact sync, watches the phone contacts and posts an ongoing
 * notification, while a static ServiceState moves from STARTING to READY or FAILED. Call and
 * registration events from AxphoneManager arrive through two listener fields and decide which
 * activity comes forward and which notification type is shown. Missed calls build up in a list
 * that drives a second notification until dismissMissingCallNotification clears both.
 */
package mx.com.elrorel.axphone.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mx.com.elrorel.axphone.DuringCallActivity;
import mx.com.elrorel.axphone.IncomingCallActivity;
import mx.com.elrorel.axphone.MainActivity;
import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.SplashScreenActivity;
import mx.com.elrorel.axphone.VideoCallActivity;
import mx.com.elrorel.axphone.core.AxphoneCall.AxphoneCallState;
import mx.com.elrorel.axphone.data.ContactsDBHelper;
import mx.com.elrorel.axphone.data.DBHelper;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.ElrorelLineData.RegistrationState;
import mx.com.elrorel.axphone.data.types.ContactData;
import mx.com.elrorel.axphone.util.Log;

import org.linphone.core.LinphoneCallLog;

/**
 * A started, unbound service, since onBind returns null. Static members let activities and the
 * boot receiver read the state and reach the running instance without a binding.
 */
public class AxphoneService extends Service
{
	// Types related to events
	public interface OnServiceStateChangedListener
	{
		void onServiceStateChanged(ServiceState state);
	}
	
	// Types of service
	public enum ServiceState
	{
		/**
		 * IDLE is the value before the first start and after onDestroy finishes, and
		 * sendNotification posts nothing while the state is IDLE.
		 */
		IDLE,
		STARTING,
		READY,
		STOPPING,
		/**
		 * FAILED is set when onCreate throws, and stopSelf is called right after.
		 */
		FAILED
	}

	// Constantes de implementación
	private static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
	private static final String LOG_TAG = "AxphoneService";
	private static final String NOTIFICATION_TITLE = "ELROREL";
	/**
	 * Distinct IDs let the missed-call notification sit beside the ongoing one and be cancelled on
	 * its own.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final int MISSED_CALL_NOTIFICATION_ID = 2;
	
	/**
	 * A boolean extra placed on the SplashScreenActivity intent that the missed-call notification
	 * opens.
	 */
	public static final String EXTRA_MISSING_CALL = "MISSING_CALL";
		
	/**
	 * Set in onCreate and cleared in onDestroy. While it is null, dismissMissingCallNotification
	 * does nothing.
	 */
	private static AxphoneService sCurrentInstance = null;
	/**
	 * Read only once, in onCreate, where it becomes mStopNextActivity. onDestroy resets it to
	 * false, so each new start has to ask for it again.
	 */
	private static boolean sStartActivityOnServiceReady = false;
	// Service State
	private static ServiceState sState = ServiceState.IDLE;
	/**
	 * Also serves as the lock for sState, so a state change and its listener notifications happen
	 * as one step.
	 */
	private static final List<OnServiceStateChangedListener> sServiceStateChangedListeners = new ArrayList<OnServiceStateChangedListener>();
		
	/**
	 * Kept in a field so the same object that is registered with AxphoneManager stays reachable
	 * from the service.
	 */
	private final AxphoneManagerListener.OnCallStateChangedListener mCallStateChangedListener = new AxphoneManagerListener.OnCallStateChangedListener(){
		@Override
		public void onCallStateChanged(AxphoneCall call, AxphoneCallState state, AxphoneCallState previousState, String notifText)
		{
			AxphoneService.this.onCallStateChanged(call, state, previousState, notifText);
		}		
	};
	
	/**
	 * The notifText argument is dropped, and only the line and state are forwarded.
	 */
	private final AxphoneManagerListener.OnRegistrationStateChangedListener mRegistrationChangedListener = new AxphoneManagerListener.OnRegistrationStateChangedListener()
	{
		@Override
		public void onRegistrationStateChanged(ElrorelLineData line, RegistrationState state, String notifText)
		{
			AxphoneService.this.onRegistrationStateChanged(line, state);
		}		
	};
	
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	/**
	 * Holds the type most recently posted by sendNotification, and is null before the first post.
	 * onStartCommand reopens this type's activity when the intent carries no number.
	 */
	private NotificationType mCurrentNotificationType;
	private ContactsContentObserver mContactsObserver;
	/**
	 * While true, the next request to start MainActivity is swallowed once and the flag resets.
	 * Requests for other activities are never affected.
	 */
	private boolean mStopNextActivity = true;
	
	/**
	 * Holds calls missed since the last dismissal. Its size becomes the badge number and chooses
	 * between the single-caller and the list layouts.
	 */
	private ArrayList<AxphoneCall> mMissingCalls = new ArrayList<AxphoneCall>();
	

	/* Variables related to notifications */
	private enum NotificationType
	{
		/**
		 * Each type pairs an icon, a text resource, and the activity opened both from the
		 * notification and from onStartCommand.
		 */
		ONLINE(R.drawable.ic_online,R.string.notif_title_online,MainActivity.class),
		OFFLINE(R.drawable.ic_offline,R.string.notif_title_offline,MainActivity.class),
		OUTPUT_ONLY(R.drawable.ic_online,R.string.notif_title_outgoing_only,MainActivity.class),
		INCOMING_CALL(R.drawable.ic_online,R.string.notif_title_incoming_call,IncomingCallActivity.class),
		VOICE_CALL(R.drawable.ic_online,R.string.notif_title_during_call,DuringCallActivity.class),
		VIDEO_CALL(R.drawable.ic_online,R.string.notif_title_video_call,VideoCallActivity.class);
		
		public final int drawable, text;
		public final Class<? extends Activity> activityClass;

		private NotificationType(int drawable, int text, Class<? extends Activity> activityClass) {
			this.drawable = drawable;
			this.text = text;
			this.activityClass = activityClass;
		}
	}
		
	/* Métodos sincronizados */
	public static synchronized void addOnServiceStateChangedListener(OnServiceStateChangedListener listener)
	{
		// The class lock and the list lock are taken in the same order here as in getState and
		// onServiceStateChanged.
		synchronized (sServiceStateChangedListeners)
		{
			// Null listeners are ignored, so the notify loop never calls through a null reference.
			if (listener != null)
			{
				sServiceStateChangedListeners.add(listener);
			}
		}
	}
	
	public static synchronized void removeOnServiceStateChangedListener(OnServiceStateChangedListener listener)
	{
		synchronized (sServiceStateChangedListeners)
		{
			sServiceStateChangedListeners.remove(listener);
		}
	}
	
	public static synchronized ServiceState getState()
	{
		synchronized (sServiceStateChangedListeners)
		{
			return sState;
		}
	}

	/**
	 * Stores the new state, then calls every listener synchronously in the order they registered,
	 * on the caller's thread, with both locks held.
	 */
	private static synchronized void onServiceStateChanged(ServiceState state)
	{
		synchronized (sServiceStateChangedListeners)
		{
			// Seteo y notificación interno
			sState = state;
			Log.d(LOG_TAG, "ServiceState", "State changed: [%s]", state.toString());
			
			// Notificación a listeners
			for (OnServiceStateChangedListener listener : sServiceStateChangedListeners)
			{
				listener.onServiceStateChanged(state);
			}
		}
	}

	public static synchronized void setStartActivityOnServiceReady(boolean enabled)
	{
		sStartActivityOnServiceReady = enabled;
	}
	
	/**
	 * Static so that an activity can call it. Clearing the list makes the next missed call show a
	 * count of 1 again.
	 */
	public static void dismissMissingCallNotification()
	{
		if((sCurrentInstance != null) && (sCurrentInstance.mNotificationManager != null))
		{
			sCurrentInstance.mNotificationManager.cancel(MISSED_CALL_NOTIFICATION_ID);
			sCurrentInstance.mMissingCalls.clear();
		}
	}
	
	/*###### Callbacks de Servicio ######*/
	@Override
	public void onCreate() {
		// STARTING is published before anything that might throw, so listeners see the attempt
		// even when it ends in FAILED.
		onServiceStateChanged(ServiceState.STARTING);
		super.onCreate();
		
		sCurrentInstance = this;
		
		// Inicialización de componentes básicos.
		try
		{
			DBHelper.initialize(this);
			// The contact sync runs on its own thread, alongside the rest of onCreate, after
			// DBHelper has been initialized.
			Thread t = new Thread()
			{
				@Override
				public void run() {
					// Sincroniza los contactos Elrorel en segundo plano.
					AxphoneManager.getInstance().synchronizeElrorelContacts();
					super.run();
				}
			};
			t.start();
			
			
			// Inicialización de componentes importantes del servicio.
			NetworkManager.initialize(this);
			AxphoneManager.initialize(this);
			
			// Listeners
			AxphoneManager.getInstance().addOnCallStateChangedListener(mCallStateChangedListener);
			AxphoneManager.getInstance().addOnRegistrationStateChangedListener(mRegistrationChangedListener);
			
			// Lowest component: account authenticator. The account exists before the contacts
			// observer looks for it.
			AccountAuthenticatorService.createAccount(this);
			
			// Observador de contactos
			mContactsObserver = new ContactsContentObserver(this, new Handler());				
			// Calling onChange once by hand processes the current contacts right away.
			// Registration only reports later changes.
			mContactsObserver.onChange(true);
			// With notifyForDescendants set to false, only changes reported on exactly this URI
			// reach the observer.
			getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, mContactsObserver);
			
			// Notificaciones
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Starts with the offline icon. refreshNotification then sets the real icon, text and
			// tap target before the service goes foreground.
			mNotification = new Notification(R.drawable.ic_offline, "Elrorel en servicio", System.currentTimeMillis());
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			// Posting works here because the state is STARTING, not IDLE, and mNotification
			// already exists.
			refreshNotification();
			startForeground(NOTIFICATION_ID, mNotification);
			
			// Recibe el estado original de la red.
			mStopNextActivity = !sStartActivityOnServiceReady;
			// Gives the call manager the network reachability at start time, so it does not have
			// to wait for a later network event.
			AxphoneManager.getInstance().setNetworkReachable(NetworkManager.isNetworkReachable(this));
			
			// Service fully READY.
			onServiceStateChanged(ServiceState.READY);
		}
		catch (Exception e)
		{
			// Any exception during setup leads to FAILED followed by stopSelf, after which the
			// service's onDestroy takes it through STOPPING to IDLE.
			Log.e(LOG_TAG, "Creating", "An error occurred while trying to start service.", e);
			onServiceStateChanged(ServiceState.FAILED);
			stopSelf();
		}
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stays null unless the intent is CALL_PRIVILEGED with a tel: URI. For example, a plain
		// restart with a null intent leaves it null.
		String number = null;
		
		if(intent != null)
		{
			String action = intent.getAction();
			if(action != null)
			{
				if(action.equals(ACTION_CALL_PRIVILEGED))
				{
					Uri data = intent.getData();
					if(data != null)
					{
						if(data.getScheme() != null && data.getScheme().equals("tel"))
						{
							// The number after "tel:", decoded. For example,
							// "tel:%2B5551234" becomes "+5551234".
							number = data.getSchemeSpecificPart();
						}
					}
				}
			}
		}
		
		// "tel:" with nothing after it yields an empty string, so it falls through to reopening
		// the current activity.
		if(number != null && !number.isEmpty())
		{
			AxphoneManager.getInstance().startCall( new AxphoneCall.OutgoingCallParameters(number));
		}
		else if(mCurrentNotificationType != null)
		{
			// The incoming intent is reused, keeping its action and extras, and the helper sets
			// its class and flags. On the first start this can be the swallowed MainActivity
			// launch.
			startActivity(intent, mCurrentNotificationType.activityClass);
		}
		
		refreshNotification();
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	public void onDestroy()
	{
		// Cleared first, so a later start opens activities unless the flag is set again.
		sStartActivityOnServiceReady = false;
		onServiceStateChanged(ServiceState.STOPPING);
		super.onDestroy();
		sCurrentInstance = null;
		// Si no hay líneas registradas, entonces eliminamos la cuenta.
		if(AxphoneManager.getInstance().getElrorelLines().length == 0)
		{
			AccountAuthenticatorService.removeAccount(this);
		}
		
		// Comes after the line check above, which still needs the manager's lines.
		AxphoneManager.getInstance().destroy();
		stopForeground(true);
		if(mNotificationManager != null)
		{
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		
		if(mContactsObserver != null)
		{
			getContentResolver().unregisterContentObserver(mContactsObserver);
		}
		
		// IDLE is set last, after cleanup. From then on sendNotification returns without posting.
		onServiceStateChanged(ServiceState.IDLE);
	}

	/*###### Callbacks de AxphoneManager ######*/
	private void onCallStateChanged(AxphoneCall call, AxphoneCallState state, AxphoneCallState previousState, String notifText)
	{
		// Maps each call state to a notification type and an activity. States not listed here
		// change nothing.
		switch (state) {
		case OUTGOING_CALL:
			startActivity(DuringCallActivity.class);
			break;
		case INCOMING_CALL:
		case INCOMING_VIDEO_CALL:
			Log.i(LOG_TAG, "AxphoneCall_StateMachine", "AxphoneService INCOMING_CALL");
			sendNotification(NotificationType.INCOMING_CALL);
			startActivity(IncomingCallActivity.class);
			break;
		case CALL_RUNNING:
			Log.i(LOG_TAG, "AxphoneCall_StateMachine", "AxphoneService CALL_RUNNING");
			sendNotification(NotificationType.VOICE_CALL);
			
			// When video drops back to voice, only the notification changes and DuringCallActivity
			// is not relaunched.
			if(previousState == AxphoneCallState.VIDEO_CALL_RUNNING)
			{
				Log.i(LOG_TAG, "AxphoneCall_StateMachine", "Previous state was %s, so no action will be taken", previousState);
				//No hacemos nada, simplemente transicionamos a la llamada.
			}
			else
			{
				// Notificación de llamada iniciada.
				startActivity(DuringCallActivity.class);
			}

			break;
		case OUTGOING_VIDEO_REQUEST:
		case OUTGOING_VIDEO_CALL:
		case VIDEO_CALL_RUNNING:
			Log.i(LOG_TAG, "AxphoneCall_StateMachine", "AxphoneService %s", state);
			
			/*Solo si salimos e entrar nuevamente a la llamada de video se terminara la actividad, en los otros
			  escenarios no es necesario*/
			
			boolean previousWasVideo = previousState == AxphoneCallState.VIDEO_CALL_RUNNING;
			// Example: from CALL_RUNNING to OUTGOING_VIDEO_REQUEST shows VIDEO_CALL and opens
			// VideoCallActivity. From OUTGOING_VIDEO_CALL to VIDEO_CALL_RUNNING does nothing.
			previousWasVideo |= previousState == AxphoneCallState.OUTGOING_VIDEO_REQUEST;
			previousWasVideo |= previousState == AxphoneCallState.OUTGOING_VIDEO_CALL;
			if(previousWasVideo){
				Log.i(LOG_TAG, "AxphoneCall_StateMachine", "Previous state was %s, so no action will be taken", previousState);
				//No hacemos nada, simplemente transicionamos a la llamada.
			} else{
				sendNotification(NotificationType.VIDEO_CALL);
				startActivity(VideoCallActivity.class);
			}
			break;
		case CALL_END:
			Log.i(LOG_TAG, "AxphoneCall_StateMachine", "AxphoneService %s", state);
			// If another call is still active or pending, refreshNotification returns early and
			// the in-call notification stays.
			refreshNotification();
			manageMissingCallNotification(call);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Acts only when the call log status is Missed. The call is appended and the whole
	 * notification is rebuilt from the list, replacing any earlier one under the same ID.
	 */
	private void manageMissingCallNotification(AxphoneCall call)
	{
		LinphoneCallLog callLog = call.getLinphoneCall().getCallLog();
		LinphoneCallLog.CallStatus callStatus = callLog.getStatus();
		
		if(callStatus == LinphoneCallLog.CallStatus.Missed)
		{
			ElrorelLineData[] lines = AxphoneManager.getInstance().getElrorelLines();
			
			Intent intent = new Intent(this, SplashScreenActivity.class);
			intent.putExtra(EXTRA_MISSING_CALL, true);
			
			mMissingCalls.add(call);
			
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request, so the tap
			// always carries the current extra.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// Constructor de notificación.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_missing_call)
				.setNumber(mMissingCalls.size())
				.setContentIntent(pendingIntent);
				
			
			ContactsDBHelper helper = new ContactsDBHelper(this);
			
			// With exactly one line, entries omit the line. With any other count, each entry names
			// the line found from the call's local number.
			if(lines.length == 1)
			{
				if(mMissingCalls.size() == 1)
				{
					// La notificación debe contener solo una llamada perdida
					ContactData[] contacts = helper.getContactsByPhoneNumber(call.getRemotePhone());
					// Uses the first contact whose number matches, or the raw remote number when
					// there is none.
					String caller = (contacts.length != 0) ? contacts[0].getDisplayName() : call.getRemotePhone();
					
					builder.setContentTitle("Llamada Perdida")
						   .setContentText(caller);
				}
				else
				{
					// La notificación debe contener varias llamadas perdidas.
					int numArgument = mMissingCalls.size();
					String format = "%d Llamadas perdidas";
					// Example: with three missed calls the title is "3 Llamadas perdidas".
					// Locale.US keeps the digits ASCII.
					String title = String.format(Locale.US, format, numArgument);
					
					NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
					for (AxphoneCall axcall : mMissingCalls) 
					{
						// Formato "Nombre_Contacto"
						
						ContactData[] contacts = helper.getContactsByPhoneNumber(axcall.getRemotePhone());
						String caller = (contacts.length != 0) ? contacts[0].getDisplayName() : axcall.getRemotePhone();
						style.addLine(caller);
					}
					
					builder.setContentTitle( title )
						   .setContentText( "" )
						   .setStyle(style);
				}				
			}
			else
			{
				if(mMissingCalls.size() == 1)
				{
					// La notificación debe contener solo una llamada perdida
					ContactData[] contacts = helper.getContactsByPhoneNumber(call.getRemotePhone());
					String caller = (contacts.length != 0) ? contacts[0].getDisplayName() : call.getRemotePhone();
					
					ElrorelLineData targetLine = AxphoneManager.getInstance().getElrorelLineByPhoneNumber(call.getLocalPhone());
					
					String titleFormat = "Llamada Perdida (%s)";
					// Example: a line described as "Work" gives the title "Llamada Perdida
					// (Work)".
					String title = String.format(titleFormat, targetLine.getDescription());
					builder.setContentTitle(title)
						   .setContentText(caller);
				}
				else
				{
					// La notificación debe contener varias llamadas perdidas.
					int numArgument = mMissingCalls.size();
					String format = "%d Llamadas perdidas";
					String title = String.format(Locale.US, format, numArgument);
					
					NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
					for (AxphoneCall axcall : mMissingCalls) 
					{
						// Formato "Nombre_Contacto (Descripción_Línea)"
						ContactData[] contacts = helper.getContactsByPhoneNumber(axcall.getRemotePhone());
						
						ElrorelLineData targetLine = AxphoneManager.getInstance().getElrorelLineByPhoneNumber(axcall.getLocalPhone());
						String lineDescriptionFormat = "(%s)";
						String lineDescription = String.format(lineDescriptionFormat, targetLine.getDescription());
						
						String formatString = "%s %s";
						// Example: an unknown caller 5551234 on the line "Work" gives the row
						// "5551234 (Work)".
						String text = String.format(formatString, (contacts.length != 0) ? contacts[0].getDisplayName() : axcall.getRemotePhone(), lineDescription);
						style.addLine(text);
					}
					
					builder.setContentTitle( title )
						   .setContentText( "" )
						   .setStyle(style);
				}				
			}
			
			
			// Puede contener solo una o puede contener más.
			mNotificationManager.notify(MISSED_CALL_NOTIFICATION_ID, builder.build());
		}
	}
	
	/**
	 * During an active or pending call the call notification takes priority, so registration
	 * changes are ignored.
	 */
	private void onRegistrationStateChanged(ElrorelLineData line, RegistrationState state)
	{
		// Si estoy en una llamada o existe una llamada pendiente, el estado de registro no importa.
		if(AxphoneManager.getInstance().isInCall() || AxphoneManager.getInstance().isIncomingCallPending()) return;
		
		// Connected shows ONLINE at once. Any other state re-checks every line, since another line
		// may still be connected.
		if(state == RegistrationState.Connected)
		{
			sendNotification(NotificationType.ONLINE);
		}
		else
		{
			refreshNotification();
		}
	}
	
	/*###### Funcionalidad del servicio ######*/
	private void refreshNotification()
	{
		// Si en el AxphoneManager hay una llamada en curso o pendiente, la notificación no se modifica.
		if(AxphoneManager.getInstance().isInCall() || AxphoneManager.getInstance().isIncomingCallPending()) return;
		
		// Muestra el icono correcto según el estado general.
		ElrorelLineData[] elrorelLines = AxphoneManager.getInstance().getElrorelLines();
		
		// Se entera si alguna línea está registrada.
		for (ElrorelLineData elrorelLine : elrorelLines)
		{
			// The first pass lets any Connected line win over an OutgoingOnly one, whatever their
			// order. For example, [OutgoingOnly, Connected] gives ONLINE, and no lines at all give
			// OFFLINE.
			RegistrationState sipState = elrorelLine.getRegistrationState();
			
			if(sipState == RegistrationState.Connected)
			{
				sendNotification(NotificationType.ONLINE);
				return;
			}
		}
		
		for (ElrorelLineData elrorelLine : elrorelLines)
		{
			RegistrationState sipState = elrorelLine.getRegistrationState();
			
			if(sipState == RegistrationState.OutgoingOnly)
			{
				sendNotification(NotificationType.OUTPUT_ONLY);
				return;
			}
		}
		
		sendNotification(NotificationType.OFFLINE);
	}
		
	private void startActivity(Class<? extends Activity> activity)
	{
		startActivity(null, activity);
	}
	
	private void startActivity(Intent intent, Class<? extends Activity> activity)
	{
		// Si así se indicó al arrancar el servicio, se omite el primer inicio de la actividad principal.
		
		if( mStopNextActivity && (activity == MainActivity.class) )
		{
			// Uses up the one-time skip, so the next MainActivity request goes through.
			mStopNextActivity = false;
		}
		else
		{
			Log.i(LOG_TAG, "AxphoneCall_StateMachine", "Starting activity [%s]", activity.getSimpleName());
			// NEW_TASK is needed to start from a service context. SINGLE_TOP and REORDER_TO_FRONT
			// bring an existing instance forward instead of stacking a new one.
			int flags =  Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK;
			
			intent = (intent != null) ? intent : new Intent();
			intent.setClass(this, activity)
				.setFlags(flags);
			
			startActivity(intent);
		}
	}
	
	/**
	 * Synchronized on the instance, so concurrent callbacks cannot interleave edits to
	 * mNotification.
	 */
	private synchronized void sendNotification(NotificationType notification)
	{
		if( (getState() == ServiceState.IDLE) || (mNotification == null) ) return;
		
		// La notificación actual es ésta.
		mCurrentNotificationType = notification;

		// Estado de línea.
		mNotification.icon = notification.drawable;
		mNotification.when = System.currentTimeMillis();

		// Texto.
		String text = getString(notification.text);
		
		int flagsValue = Intent.FLAG_ACTIVITY_NEW_TASK;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			// On Honeycomb and later, CLEAR_TASK makes a tap open a fresh task rooted at the
			// type's activity.
			flagsValue |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
		}
		
		Intent notifIntent = new Intent(this, notification.activityClass).setFlags(flagsValue);
		PendingIntent pendingNotifIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
		
		mNotification.setLatestEventInfo(this, NOTIFICATION_TITLE, text, pendingNotifIntent);
		// Reusing NOTIFICATION_ID updates the foreground notification in place.
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
}
