package mx.com.elrorel.axphone.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mx.com.elrorel.axphone.util.Log;

/**
 * <p/>
 * Este BroadcastReceiver se encarga de la tarea de iniciar el servicio de manera automática
 * cuando haya ocurrido un evento de inicio, ya sea inicio de llave empotrada o de aplicación en
 * SD (si ésta se hubiera instalado en tal condición)
 * - Si la aplicación está montada en SD, procede cuando se termina el escaneo
 * - Si la aplicación está empotrada, procede con BOOT_COMPLETED.
 * <p/>
 *
 */
public class BootManager extends BroadcastReceiver
{
    //### INTERFAZ ###//
    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean startAction = false;
        
        // DEBUG
        Log.d("BootManager", null, "SourceDir: [%s]", context.getApplicationInfo().sourceDir);
        
        if(intent != null)
        {
        	// A boot start happens only when installed internally, and a scanner-finished start
        	// only when on SD. So each install location has exactly one trigger.
        	String action = intent.getAction();
	        // Si se completa el booteo, procede sólo si está instalada en /data.
	        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
	            startAction = !isInstalledInSD(context); // Empieza con "/data"
	        
	        // Si se termina de escanear, procede el inicio solo en caso de que la aplicación esté
	        // en la SD.
	        else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
	            startAction = isInstalledInSD(context);
        
        
	        if (startAction)
	        {
	            // Condicionamos el inicio al estado actual del servicio y a la configuración del usuario.
	            if (AxphoneService.getState() == AxphoneService.ServiceState.IDLE)
	            {
	                // Start is considered only from IDLE. A running, starting or FAILED service is
	                // left as it is.
	                ConfigurationManager.initialize(context);
	                if (ConfigurationManager.isAutoStartEnabled())
	                {
	                    // Si se cumple la condición, procede a iniciar el servicio.
	                    Intent service = new Intent(intent)
	                            .setClass(context, AxphoneService.class);
	                    // The copied intent keeps the broadcast action. onStartCommand dials only
	                    // for CALL_PRIVILEGED, so here it just starts the service.
	                    context.startService(service);
	                }
	            }
	        }
        }
    }
    
    //### MÉTODOS PROPIOS ###//
    private boolean isInstalledInSD(Context context)
    {
        // If sourceDir cannot be read, the app is treated as on SD. Boot-completed is then ignored
        // and start waits for the scanner.
        boolean result = true;
        try
        {
            result = !context.getApplicationInfo().sourceDir.startsWith("/data");
        } catch (Throwable e) {}
        return result;
    }
}
